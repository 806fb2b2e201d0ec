package com.garromex.app

import okio.Path

/** Reports whether a clip's path differs from the last one seen. */
class SteadyClipNotice {
    private var last: Path? = null

    fun changed(clip: Path?): Boolean {
        // A null clip before any non-null one counts as unchanged.
        if (clip == last) return false
        last = clip
        return true
    }

    fun forget() {
        last = null
    }
}
