package com.garromex.app.companion.data

data class PcFns(
    val setupScript: Long, val special: Int, val specials: Long, val pcFn: Long,
    val codeCrcs: List<Long>,
    val script: Long = 0x0203FFF4L,
    val fieldLockFlag: Long = 0L,
    val requireFreeScratch: Boolean = false,
    val nativeMenu: NativePcMenu? = null,
    // Set where the game's own PC screens are opened.
    val nativeUi: Boolean = false,
)
