package com.garromex.app.companion.data

/** Where a dex flag block lives in the save. */
enum class DexFlagBlock {
    /**
     * Reordering these constants changes each one's ordinal.
     */
    SAVE_BLOCK_1,
    SAVE_BLOCK_2,
    FIXED
}
