/*
 * Implements CoopBattleField on top of four injected callbacks: a memory reader, the player's
 * position, the partner's presence update and a held story id. Spots turn fine coordinates into
 * tiles. Party and foe data come from 100-byte records read at fixed addresses, and a trainer
 * title joins a decoded class name to a decoded trainer name.
 */
package com.garromex.app

import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.data.coop.CoopJoinRules
import com.garromex.app.companion.data.coop.CoopStory
import com.garromex.app.companion.data.coop.CoopStorySpots
import com.garromex.app.companion.data.coop.PresenceUpdate
import com.garromex.app.companion.data.save.Gen3BoxMon

class EmeraldBattleField(
    private val read: (addr: Long, len: Int) -> ByteArray?,
    private val position: () -> IntArray?,
    private val partner: () -> PresenceUpdate?,
    private val heldStory: () -> Int?
) : CoopBattleField {
    /**
     * Returns null when there is no position, the array is shorter than five, or its first entry
     * is zero; a fine x of 40 becomes tile 2.
     */
    override fun mySpot(): CoopJoinRules.Spot? {
        val pos = position() ?: return null
        // pos[0] marks a valid position; pos[3] and pos[4] are fine coordinates (16 per tile).
        if (pos.size < 5 || pos[0] == 0x00) return null
        return CoopJoinRules.Spot(pos[1], pos[2], pos[3] / 16, pos[4] / 16)
    }

    /**
     * A partner update whose valid flag is false counts as no spot.
     */
    override fun partnerSpot(): CoopJoinRules.Spot? = partner()?.takeIf { it.valid }
        ?.let { CoopJoinRules.Spot(it.mapGroup, it.mapNum, it.fineX / 16, it.fineY / 16) }

    /**
     * Masking with 0xFF keeps the byte unsigned, so 0xFF reads as 255 rather than -1.
     */
    fun partySize(): Int? =
        read(0x020244E9L, 1)?.firstOrNull()?.toInt()?.and(0xFF)

    override fun hostParty(): List<ByteArray> {
        // The count is capped at 6, so a raw 9 still reads only 600 bytes; a short buffer gives an
        // empty list.
        val count = (partySize() ?: return emptyList()).coerceAtMost(6)
        if (count == 0) return emptyList()
        val all = read(0x020244ECL, count * 100) ?: return emptyList()
        if (all.size < count * 100) return emptyList()
        return List(count) { all.copyOfRange(it * 100, it * 100 + 100) }
    }

    override fun foeSpecies(): Int {
        // The first 100-byte record of the enemy party is the lead foe.
        val mon = read(0x02024744L, 100) ?: return 0
        // A parse failure gives species 0, the same as a failed read.
        return runCatching { Gen3BoxMon.read(mon, 0).species }.getOrDefault(0)
    }

    override fun trainerTitle(trainerId: Int): String? {
        if (trainerId !in 1..854) return null
        // Each trainer record is 40 bytes at base plus id times 40; a short read returns null.
        val rec = read(0x08310030L + trainerId * 40L, 40)?.takeIf { it.size == 40 } ?: return null
        val trainerClass = rec[1].toInt() and 0xFF
        // A class index of 66 or more, or a failed class read, leaves the class name empty, so the
        // title is just the name.
        val className = if (trainerClass < 66) {
            read(0x0830FCD4L + trainerClass * 13L, 13)?.let { Gen3Text.decode(it) }.orEmpty()
        } else ""
        val name = Gen3Text.decode(rec, 4, 12)
        val title = "$className $name".replace("♂", "").replace("♀", "").trim()
        // Null if the name is blank or decoding produced the replacement character.
        return title.takeIf { name.isNotBlank() && '\uFFFD' !in it }
    }

    override fun storyAt(): CoopJoinRules.StoryAt {
        // A held story overrides the spot lookup.
        val held = heldStory()
        // A held id of 0 counts as none and falls back to the spot lookup.
        val event = if (held != null && held != 0) CoopStory.byId(held) else CoopStorySpots.at(mySpot())
        return CoopStorySpots.storyAt(event) { flag ->
            CoopStorySpots.trainerBeaten(flag) { addr, len ->
                read(addr, len)?.takeIf { it.size == len }
            }
        }
    }
}
