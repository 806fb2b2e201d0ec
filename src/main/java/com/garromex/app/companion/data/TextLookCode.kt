package com.garromex.app.companion.data

/** Code fingerprints used by [TextLook]. */
object TextLookCode {

    /** Fingerprint of the stock dialogue-frame routine. */
    val DIALOGUE_FRAME = CodeSig(
        0, "F0B557464E464546",
        length = 456, crc = 4146762017)
    /** Fingerprint of the custom dialogue-frame routine. */
    val DIALOGUE_FRAME_CUSTOM = CodeSig(
        0, "F0B557464E464546",
        length = 580, crc = 2371082659)
}
