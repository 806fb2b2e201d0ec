package com.garromex.app.companion.ui.theme

import okio.Path

/** Platform hook that opens animated images. */
interface AnimatedPictureHost {
    /**
     * A null result means nothing was opened. Callers must close any non-null picture.
     */
    fun open(
        file: Path,
        maxSide: Int,
        onFrame: () -> Unit,
    ): AnimatedPicture?
}
