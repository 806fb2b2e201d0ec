/*
 * Describes a Pokémon read from a save through one interface, so trade and display code need not
 * know the save's generation or layout.
 */
package com.garromex.app.companion.data.save

/** A Pokémon as read from a save, whichever generation the save belongs to. */
interface SaveMon {
    val species: Int
    val game: SaveGameData
    val personality: Long
    val otTid: Int
    val otSid: Int
    val otName: String?
    val level: Int
    /**
     * TradeBack prints this only when it reads as text, and otherwise falls back to the species
     * name or "#" plus the species number.
     */
    val nickname: String?
    val heldItem: Int
    val gender: Gen3Gender?
    val pp: IntArray
    val ppBonuses: Int
    val exp: Long
    val nature: Int
    val ability: Int
    val abilityNum: Int
    val ivs: IntArray
    val evs: IntArray
    val metLevel: Int
    val metGameLabel: String?
    val isEgg: Boolean
    val isBadEgg: Boolean
    /**
     * TradeBack.freeSlot treats a box slot as free to receive a traded Pokémon when this is true.
     */
    val isEmpty: Boolean
    val isShiny: Boolean
    val moves: IntArray
    val friendship: Int
    val pokerus: Int
}
