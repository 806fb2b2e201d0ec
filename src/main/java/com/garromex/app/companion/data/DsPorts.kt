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

/** True when ([code], [rev]) is a built-in port of one of [kinds]. */
fun portIs(code: String, rev: Int, vararg kinds: GameKind): Boolean = DsPorts.of(code, rev)?.kind in kinds

/** Platinum: its retail code (CPU*) or a built-in Platinum port. */
fun isPlatinum(code: String, rev: Int): Boolean = code.startsWith("CPU") || portIs(code, rev, GameKind.PLATINUM)

/** HeartGold or SoulSilver: their retail codes (IPK*, IPG*) or a built-in port of either. */
fun isHgss(code: String, rev: Int): Boolean =
    code.startsWith("IPK") || code.startsWith("IPG") || portIs(code, rev, GameKind.HEARTGOLD, GameKind.SOULSILVER)

/** Diamond or Pearl, by their retail codes (ADA*, APA*). */
fun isDiamondPearl(code: String): Boolean = code.startsWith("ADA") || code.startsWith("APA")
