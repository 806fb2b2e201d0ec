package com.garromex.app.companion.coop

/** The co-op message codec: a big-endian 16-bit type followed by the payload bytes. */
object CoopWire {
    /** Transport-internal message types. */
    const val HELLO = 0x0001
    const val PAIR_ACCEPT = 0x0002
    const val PAIR_DENY = 0x0003
    const val BYE = 0x0004

    /** First application-defined message type. */
    const val FIRST_APP_TYPE = 0x0100

    /** Largest frame in bytes. */
    const val MAX_FRAME = 65_536

    /** Largest payload a message can carry: two type bytes live inside the frame. */
    const val MAX_PAYLOAD = MAX_FRAME - 2

    /** Build one message frame from a type and payload bytes. */
    fun encode(type: Int, payload: ByteArray): ByteArray {
        // Type 0 is refused here, and decode also treats it as invalid.
        require(type in 1..0xFFFF) { "message type out of range: $type" }
        require(payload.size <= MAX_PAYLOAD) { "payload too large: ${payload.size}" }
        // The frame is payload plus 2. At MAX_PAYLOAD (65534) it is exactly MAX_FRAME (65536).
        val frame = ByteArray(2 + payload.size)
        // Big-endian: type 0x0102 becomes bytes 0x01, 0x02.
        frame[0] = (type shr 8).toByte()
        frame[1] = type.toByte()
        payload.copyInto(frame, 2)
        return frame
    }

    /** Split one frame into its message; null when it is shorter than the header,
     *  longer than [MAX_FRAME], or carries type 0. The payload is a copy. */
    fun decode(frame: ByteArray): CoopMessage? {
        if (frame.size < 2 || frame.size > MAX_FRAME) return null
        val type = ((frame[0].toInt() and 0xFF) shl 8) or (frame[1].toInt() and 0xFF)
        if (type == 0) return null
        // The payload is copied, so the caller may reuse or change the frame afterwards.
        val payload = frame.copyOfRange(2, frame.size)
        return CoopMessage(type, payload)
    }
}
