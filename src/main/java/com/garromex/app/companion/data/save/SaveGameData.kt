package com.garromex.app.companion.data.save

/**
 * The per-game tables a save editor needs: species base stats, abilities,
 * national dex, gender ratios, growth curves, per-move PP, name tables,
 * and a few fixed species ids.
 */
interface SaveGameData {
    val shedinja: Int  // species id
    val unown: Int     // species id
    val wurmpleLine: IntRange // species ids of the Wurmple line
    /** Whether the active ability is picked from the personality value. */
    val abilityFromPersonality: Boolean get() = true

    fun baseStats(species: Int): IntArray

    /** The species' ability ids. */
    fun abilities(species: Int): List<Int>

    fun abilityName(ability: Int): String

    /** Base PP for this move at 0 PP-Ups. */
    fun basePp(move: Int): Int

    /** PP with [ups] PP-Ups applied: +20% of the base PP per PP-Up. */
    fun ppWithBonus(move: Int, ups: Int): Int {
        val b = basePp(move)
        // Integer math floors: base 35 with 3 ups gives 35 + 2100/100 = 56, base 5 with 1 up gives
        // 6.
        return b + b * 20 * ups / 100
    }

    /** 255 = genderless; 0 and 254 are single-gender. */
    fun genderRatio(species: Int): Int

    /** Whether [species] can be either gender. */
    fun hasBothGenders(species: Int): Boolean = genderRatio(species) !in setOf(0, 254, 255)

    fun expForLevel(species: Int, level: Int): Long

    fun nationalDex(species: Int): Int?

    fun speciesName(species: Int): String?

    fun itemName(item: Int): String?

    /** Whether [item] is a mail item. */
    fun isMail(item: Int): Boolean

    /** The move-name table. */
    fun moveName(move: Int): String?

    /** Stats at [level] from base stats, IVs, EVs and nature (HP is 1 for Shedinja;
     *  the nature raises one stat by 10% and lowers another by 10%). */
    fun stats(species: Int, level: Int, ivs: IntArray, evs: IntArray, nature: Int): IntArray {
        val b = baseStats(species)
        val s = IntArray(6)
        // Worked example: base 45, IV 31, EV 0, level 50 gives (90 + 31) * 50 / 100 + 50 + 10 =
        // 120.
        s[0] = if (species == shedinja) 1
            else ((b[0] * 2 + ivs[0] + evs[0] / 4) * level / 100) + level + 10
        for (i in 1..5) {
            var v = ((b[i] * 2 + ivs[i] + evs[i] / 4) * level / 100) + 5
            // nature / 5 picks the raised stat and nature % 5 the lowered one, both counted from
            // Attack. Equal means neutral, e.g. nature 3 raises s[1] and lowers s[4].
            val plus = nature / 5; val minus = nature % 5
            // The 10% applies after the +5 and floors, e.g. 100 becomes 110 or 90.
            if (plus != minus) { if (i - 1 == plus) v = v * 110 / 100 else if (i - 1 == minus) v = v * 90 / 100 }
            s[i] = v
        }
        return s
    }

    /** Stats of [mon] at [level]; forwards its IVs, EVs and nature to the overload above. */
    fun stats(mon: SaveMon, level: Int): IntArray =
        stats(mon.species, level, mon.ivs, mon.evs, mon.nature)

    /** Highest level (1..100) whose exp threshold [exp] reaches. */
    fun levelFor(species: Int, exp: Long): Int {
        var lv = 1
        // Linear scan from level 1. Exp below the level-2 threshold stays 1, and exp past level
        // 100 caps at 100.
        while (lv < 100 && exp >= expForLevel(species, lv + 1)) lv++
        return lv
    }
}
