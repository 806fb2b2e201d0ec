package com.garromex.app.game

/** Where a pass's output lands. [Source] multiplies the source by a whole number; the rest name a
 * position in the chain. */
sealed class PictureScale {
    /**
     * Both axes multiply by scale, so 2 turns 160x144 into 320x288.
     */
    data class Source(val scale: Int) : PictureScale()
    /** The frame scaled by whole numbers, each axis on its own. */
    data object Whole : PictureScale()
    /** The unlit view size. */
    data object View : PictureScale()
}
