package com.garromex.app.companion.ui

/** Default content type for the level-up move list: every entry gets none. */
internal object DexMovesNoKey : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every entry gets the same null result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
