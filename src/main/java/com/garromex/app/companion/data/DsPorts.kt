package com.garromex.app.companion.data

/**
 * The Nintendo DS ports the companion reads: the built-in [NDS_PORTS] and
 * the port of the active game kit, if any.
 */
object DsPorts {
    /** Every built-in port. */
    val all: List<NdsPort> get() = NDS_PORTS

    /** The port a loaded game kit describes; set while a kit's DS game runs. */
    @Volatile
    var kit: NdsPort? = null

    /** Startup game codes of the built-in ports. */
    val codes: Set<String> by lazy { NDS_PORTS.map { it.code }.toSet() }

    /** The port for this game code and revision, or null. */
    fun of(code: String?, revision: Int?): NdsPort? =
        NDS_PORTS.firstOrNull { it.code == code && it.revision == revision }

    /** The first port with this game code, any revision. */
    fun byCode(code: String?): NdsPort? = NDS_PORTS.firstOrNull { it.code == code }
}
