package com.garromex.app.companion.data.coop

import kotlin.math.abs

/** Finds the story fight that can be joined from the tile a partner stands on. */
object CoopStorySpots {
    /** Offset between spot tile coordinates and story event coordinates. */
    const val MAP_OFFSET = 7

    /** The story event a Battle tap at [spot] would start, or null. */
    fun at(
        spot: CoopJoinRules.Spot?,
        events: List<StoryEvent> = COOP_STORY_EVENTS,
    ): StoryEvent? {
        spot ?: return null
        // Spot tiles sit MAP_OFFSET above event coordinates, so tile (17,12) matches event (10,5).
        val sx = spot.tileX - MAP_OFFSET
        val sy = spot.tileY - MAP_OFFSET
        return events.firstOrNull {
            it.trainerId() != 0 && it.mapGroup == spot.mapGroup && it.mapNum == spot.mapNum &&
                when (it.kind) {
                    StoryKind.COORD -> it.x == sx && it.y == sy
                    // Object events match only from an orthogonally adjacent tile, never the same
                    // tile or a diagonal.
                    StoryKind.OBJECT -> abs(it.x - sx) + abs(it.y - sy) == 1
                    StoryKind.FRAME -> false // frame events never match a spot
                }
        }
    }

    /**
     * Events with zero or several trainers give 0, which at() and storyAt() treat as no fight.
     */
    fun StoryEvent.trainerId(): Int = trainers.singleOrNull() ?: 0

    /** The story fight for [event] with its beaten state, or NONE. */
    fun storyAt(
        event: StoryEvent?,
        beaten: (Int) -> Boolean,
    ): CoopJoinRules.StoryAt {
        val id = event?.trainerId() ?: 0
        return if (event == null || id == 0) {
            CoopJoinRules.StoryAt.NONE
        } else {
            CoopJoinRules.StoryAt(event.id, id, beaten(id))
        }
    }

    /**
     * Whether the trainer's flag (1280 + id) is set in the save block found through the pointer at
     * 0x03005d8c (flags at +0x1270). Out-of-range ids, unreadable memory or a bad pointer count as beaten.
     */
    fun trainerBeaten(
        trainerId: Int,
        read: (addr: Long, length: Int) -> ByteArray?,
    ): Boolean {
        if (trainerId !in 1 until 855) return true
        val ptr = read(0x3005d8cL, 4) ?: return true
        // Little-endian 32-bit value built from four unsigned bytes.
        val sb1 =
            (ptr[0].toLong() and 255L) or
                    (ptr[1].toLong() and 255L shl 8) or
                    (ptr[2].toLong() and 255L shl 16) or
                    (ptr[3].toLong() and 255L shl 24)
        // A pointer outside 0x02000000..0x0203FFFF is treated as bad rather than read through.
        if (sb1 !in 0x02000000L..0x0203FFFFL) return true
        val flag = 1280 + trainerId
        // Flag 1285 is bit 5 of byte 160 past the flags start.
        val byte = read(sb1 + 0x1270 + flag / 8, 1) ?: return true
        return ((byte[0].toInt() shr (flag % 8)) and 1) == 1
    }
}
