package com.garromex.app.companion.coop

/** An IP address, four raw bytes or sixteen, and a port. [CoopEndpoint] is the same thing plus
 *  a scope id, required on link-local IPv6 and zero everywhere else.
 */
class CoopAddress(ip: ByteArray, val port: Int) {
    /**
     * The array is copied in here and copied out by ip, so a caller's array can never change this
     * address or its hash.
     */
    private val raw = ip.copyOf()
    init {
        require(raw.size == 4 || raw.size == 16) { "bad address" }
        require(port in 1..65535) { "bad port" }
    }
    val ip: ByteArray get() = raw.copyOf()
    override fun equals(other: Any?) =
        other is CoopAddress && port == other.port && raw.contentEquals(other.raw)
    override fun hashCode() = 31 * raw.contentHashCode() + port
    /**
     * IPv6 prints eight hex groups without leading zeros or :: compression: bytes 0x0a, 0x01 give
     * a01.
     */
    override fun toString(): String = (when (raw.size) {
        // Bytes are signed, so masking with 0xff turns -1 into 255.
        4 -> raw.joinToString(".") { it.toInt().and(0xff).toString() }
        else -> raw.toList().chunked(2)
            .joinToString(":") { ((it[0].toInt().and(0xff) shl 8) or it[1].toInt().and(0xff)).toString(16) }
    }) + " port $port"
}
