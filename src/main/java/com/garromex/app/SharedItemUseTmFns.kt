package com.garromex.app

import com.garromex.app.companion.data.TmFns

/**
 * Returns the activity's current TM functions on every call, never a stored copy.
 */
private class SharedItemUseTmFns(private val receiver: GarroMexActivity) : () -> TmFns {
    override fun invoke(): TmFns {
        return receiver.tmFns()
    }
}
