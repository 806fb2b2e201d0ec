package com.garromex.app.companion.data

/**
 * The Nintendo DS ports the companion reads: the built-in [NDS_PORTS] and
 * the port of the active game kit, if any, with their game layouts.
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

    /** The Gen 4 layout of a port: its game's US layout moved to the port's pointers. */
    fun gen4Config(port: NdsPort): Gen4Config? {
        val base = when (port.kind) {
            GameKind.PLATINUM -> GEN4_PLATINUM_US
            GameKind.HEARTGOLD -> GEN4_HEARTGOLD_US
            GameKind.SOULSILVER -> GEN4_SOULSILVER_US
            else -> return null
        }
        return base.copy(
            saveDataPtr = port.save,
            battle = base.battle?.copy(fieldSystemPtr = port.system, battleTemplate = port.battle),
            townMap = base.townMap?.copy(fieldSystemPtr = port.system),
        )
    }

    /** The Gen 5 layout of a port: its game's layout moved to the port's pointers. */
    fun gen5Config(port: NdsPort): Gen5Config? {
        val base = when (port.kind) {
            GameKind.BLACK -> GEN5_BLACK
            GameKind.WHITE -> GEN5_WHITE
            GameKind.BLACK2 -> GEN5_BLACK2
            GameKind.WHITE2 -> GEN5_WHITE2
            else -> return null
        }
        return base.copy(
            saveControlPtr = port.save,
            gameSystemPtr = port.system,
            battle = base.battle?.copy(gameSystemPtr = port.system),
        )
    }
}
