package com.garromex.app.companion.data

/** One requirement of an evolution; an [EvoLink] fires when all of its requirements hold. */
sealed class EvoReq {
    /** Gaining a level (a level-up trigger with no minimum of its own). */
    object LevelUp : EvoReq()
    /** Reaching [level]. */
    data class Level(val level: Int) : EvoReq()
    object Friendship : EvoReq()
    data class Time(val time: EvoTime) : EvoReq()
    object Trade : EvoReq()
    /** Traded for the species [species]. */
    data class TradeFor(val species: Int) : EvoReq()
    data class UseItem(val item: Int) : EvoReq()
    data class Hold(val item: Int) : EvoReq()
    data class KnowsMove(val move: Int) : EvoReq()
    data class KnowsMoveType(val type: Int) : EvoReq()
    data class SpeciesInParty(val species: Int) : EvoReq()
    /** [female] true for female only, false for male only. */
    data class Gender(val female: Boolean) : EvoReq()
    /** Attack compared with Defense: 1 higher, 0 equal, -1 lower (as compareTo gives it). */
    data class Stats(val cmp: Int) : EvoReq()
    data class Beauty(val beauty: Int) : EvoReq()
    data class Weather(val weather: Int) : EvoReq()
    data class Steps(val steps: Int) : EvoReq()
    data class Crits(val crits: Int) : EvoReq()
    data class Recoil(val damage: Int) : EvoReq()
    /** Holding [count] (up to [max]) of an item in the bag. */
    data class BagCount(val count: Int, val max: Int) : EvoReq()
    object DarkInParty : EvoReq()
    object SpareSlot : EvoReq()
    object SomePlace : EvoReq()
    object Random : EvoReq()
    object Special : EvoReq()
}
