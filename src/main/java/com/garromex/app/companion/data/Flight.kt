/*
 * Decides whether in-game flight may be offered and interprets its outcome. The matchers read 32
 * bytes at each routine address through the caller's reader and compare their CRC32 with the
 * recorded value. Mismatched list lengths fail, while empty lists pass. flightAllowed gates by
 * game kind and detected FlightFns.
 */
package com.garromex.app.companion.data

/** FireRed-based hacks whose detected flight routines are accepted. */
private val FIRERED_HACK_FLIGHTS: List<FlightFns> by lazy {
    // A null flight is never in this list, so non-retail FireRed needs one of these sets.
    listOf(FLIGHT_ULTRA_VIOLET, FLIGHT_GHOST_GREY, FLIGHT_LETS_GO, FLIGHT_ROCKET_EDITION, FLIGHT_ASH_GRAY)
}

/** True when the first 32 bytes of every flight function match the recorded CRC. */
fun flightCodeMatches(f: FlightFns, read: (Long, Int) -> ByteArray): Boolean =
    f.functions.size == f.codeCrcs.size && f.functions.zip(f.codeCrcs).all { (fn, crc) ->
        crc32(read(fn, 32)) == crc
    }

/** The Surf path: required pointers and water tables must be present and the Surf function CRCs must match. */
fun flightSurfMatches(f: FlightFns, read: (Long, Int) -> ByteArray): Boolean =
    f.setAvatarTransition != 0L && f.flagGet != 0L && f.partyHasSurf != 0L &&
        f.waterOk.isNotEmpty() && f.surfFunctions.size == f.surfCrcs.size &&
        f.surfFunctions.zip(f.surfCrcs).all { (fn, crc) ->
            crc32(read(fn, 32)) == crc
        }

/** Detection gate: whether flight may be used for this game kind and detected flight routine set. */
fun flightAllowed(kind: GameKind?, retail: Boolean, flight: FlightFns? = null): Boolean = when (kind) {
    // Retail FireRed passes even when no flight set was detected.
    GameKind.FIRERED -> if (!retail) flight in FIRERED_HACK_FLIGHTS else true
    // Retail Emerald passes with null flight; hacks need one of three listed sets.
    GameKind.EMERALD -> retail || flight == FLIGHT_EMERALD_LEGACY ||
        flight == FLIGHT_EMERALD_KAIZO || flight == FLIGHT_ROYAL_SAPPHIRE
    // These kinds accept any detected set but reject null; a null or unlisted kind falls to false.
    GameKind.RADICAL_RED, GameKind.UNBOUND, GameKind.GLAZED, GameKind.ORANGE_ISLANDS, GameKind.ODYSSEY,
    GameKind.GAIA, GameKind.AMETHYST, GameKind.SWORD_SHIELD, GameKind.GS_CHRONICLES, GameKind.IMPERIUM,
    GameKind.LAZARUS, GameKind.HEART_AND_SOUL, GameKind.EMERALD_SEAGLASS, GameKind.TMT2, GameKind.ROWE,
    GameKind.MARIOMON, GameKind.QUETZAL, GameKind.SOULGOLD -> flight != null
    else -> false
}

/** Map a flight return code to a user-facing result. */
fun flightResult(code: Int): FlyResult = when (code) {
    // For example, -3 gives NOT_NOW, while -1 or 5 gives FAILED.
    0 -> FlyResult.OK
    -2, -3, -4 -> FlyResult.NOT_NOW
    else -> FlyResult.FAILED
}
