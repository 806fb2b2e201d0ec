package com.garromex.app.companion.coop

/** A peer's id: 64 lowercase hex characters. */
@JvmInline
value class CoopPeerId(val hex: String) {

    init {
        // Only lowercase is accepted, so two ids for the same bytes always compare equal as
        // strings.
        require(hex.length == 64 && hex.all { it in '0'..'9' || it in 'a'..'f' }) {
            "peer id: 64 lowercase hex characters"
        }
    }

    override fun toString(): String = hex

    /**
     * This is the inverse of `of`: two hex characters per byte, 64 characters giving 32 bytes.
     */
    fun bytes(): ByteArray = ByteArray(32) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    companion object {
        /** From the 32 raw bytes of the id. */
        fun of(bytes: ByteArray): CoopPeerId {
            require(bytes.size == 32) { "peer id: 32 bytes, got ${bytes.size}" }
            return CoopPeerId(bytes.toHex())
        }
    }
}
