package com.garromex.app.companion.data.save

import kotlin.random.Random

/**
 * Gen 3 personality value helpers: gender, Unown letter, Wurmple branch and
 * shininess, plus a search for a personality that matches a mon's record.
 */
object Gen3Personality {

    fun unownLetter(personality: Long): Int =
        (((personality and 0x3L) or
                ((personality and 0x3000000L) shr 18) or
                ((personality and 0x30000L) shr 12) or
                ((personality and 0x300L) shr 6)) % 28).toInt()

    fun wurmpleSilcoon(personality: Long): Boolean =
        ((personality shr 16) and 0xFFFF) % 10 < 5

    fun gender(species: Int, personality: Long): Gen3Gender {
        val ratio = Gen3Species.genderRatio(species)
        return when {
            ratio == 0 -> Gen3Gender.MALE
            ratio == 254 -> Gen3Gender.FEMALE
            ratio == 255 -> Gen3Gender.GENDERLESS
            (personality and 0xFF) < ratio -> Gen3Gender.FEMALE
            else -> Gen3Gender.MALE
        }
    }

    /**
     * Returns the mon's current personality when it already fits and nothing is
     * overridden; otherwise searches random personalities for one that fits.
     */
    fun find(
        mon: SaveMon,
        nature: Int? = null,
        shiny: Boolean? = null,
        gender: Gen3Gender? = null,
        abilityNum: Int? = null,
        random: Random = Random.Default,
    ): Long? {
        val game = mon.game
        val species = mon.species
        val wantNature = nature ?: mon.nature
        val wantShiny = shiny ?: mon.isShiny
        val wantGender = gender ?: mon.gender
        // A different gender is only reachable when the species has both
        if (wantGender != genderOf(game, species, mon.personality) &&
            !game.hasBothGenders(species)
        ) return null

        val abilityBits = game.abilityFromPersonality &&
            game.abilities(species).take(2).distinct().size == 2
        val wantAbility = abilityNum ?: mon.abilityNum
        val otId = ((mon.otSid.toLong() shl 16) or mon.otTid.toLong())
        val wantUnownLetter = unownLetter(mon.personality)
        val wantWurmpleSilcoon = wurmpleSilcoon(mon.personality)

        fun ok(p: Long) = p % 25 == wantNature.toLong() &&
            isShiny(p, otId) == wantShiny &&
            genderOf(game, species, p) == wantGender &&
            (!abilityBits || wantAbility > 1 || (p and 1).toInt() == wantAbility) &&
            (species != game.unown || unownLetter(p) == wantUnownLetter) &&
            (species !in game.wurmpleLine || wurmpleSilcoon(p) == wantWurmpleSilcoon)

        if (ok(mon.personality)) {
            if (nature == null && shiny == null && gender == null && abilityNum == null) {
                return mon.personality
            }
        }
        val otLow = (otId xor (otId shr 16)) and 0xFFFF

        // For a shiny target the high half is derived from the low half and the
        // trainer id so that the shiny check passes.
        repeat(4_000_000) {
            val low = random.nextInt(0x10000).toLong()
            val high = if (wantShiny) (otLow xor low xor random.nextInt(8).toLong()) and 0xFFFF
                else random.nextInt(0x10000).toLong()
            val p = (high shl 16) or low
            if (ok(p)) return p
        }
        return null
    }

    private fun genderOf(s: SaveGameData, species: Int, p: Long): Gen3Gender {
        val ratio = s.genderRatio(species)
        return when {
            ratio == 0 -> Gen3Gender.MALE
            ratio == 254 -> Gen3Gender.FEMALE
            ratio == 255 -> Gen3Gender.GENDERLESS
            (p and 0xFF) < ratio -> Gen3Gender.FEMALE
            else -> Gen3Gender.MALE
        }
    }

    fun isShiny(p: Long, otId: Long): Boolean {
        val trainer = (otId xor (otId shr 16)) and 0xFFFF
        val value = (p and 0xFFFF) xor trainer xor (p shr 16)
        return value and 0xFFFF < 8
    }
}
