/*
 * Collects game-engine addresses, constants and id sets for a flight feature, with optional rider,
 * palette, follower and surf data, and flattens them into one array of 32-bit words. Optional
 * fields default to 0, which the function lists treat as absent. `functions` and `surfFunctions`
 * return only addresses that are set. `words` builds a fixed 72-word layout in which each value's
 * meaning is its position, so the order of fields must stay stable.
 */
package com.garromex.app.companion.data

data class FlightFns(
    // engine globals
    val objectEvents: Long, val playerAvatar: Long, val sprites: Long, val vmap: Long,
    val connectionFlags: Long, val saveBlock1Ptr: Long, val saveBlock2Ptr: Long, val main: Long,
    val cb2Overworld: Long, val lockByte: Long, val paletteFade: Long,
    // engine functions and constants
    val lockControls: Long, val unlockControls: Long, val createSprite: Long, val destroySprite: Long,
    val startSpriteAnim: Long, val birdTemplate: Long, val behaviorAt: Long, val collisionAt: Long,
    val elevationAt: Long, val objectAt: Long, val playSe: Long,
    val seFly: Int, val seFailure: Int, val walkFast: Int, val walkFaster: Int,
    val spriteOffset: Long, val walkCurrent: Int, val walkSlide: Int, val mapHeader: Long,
    val drawMetatileAt: Long,
    // geometry + no-fly data
    val landOk: Set<Int>, val mapGroups: Long, val mapGroupSizes: List<Int>,
    val healLocations: Long, val healLocationSize: Int, val healLocationCount: Int, val noFly: List<Int>,
    val codeCrcs: List<Long>,
    // rider sprite data
    val riderTemplate: Long = 0, val riderGfx: Long = 0, val spriteDummy: Long = 0,
    val riderAnim: Int = 0, val scratch: Long = 0,
    // optional view, palette and follower fields
    val drawView: Long = 0, val saveBlockStatic: Boolean = false,
    val spriteOffsetY: Long = 0, val mapGroupsXor: Long = 0,
    val birdPalette: Long = 0, val birdPaletteTag: Int = 0,
    val objSpriteId: Int = 0, val saveBlock1PosOff: Int = 0,
    val followerRemove: Long = 0, val followerUpdate: Long = 0,
    val mapGridUndefined: Int = 0,
    // surf vehicle (all default 0)
    val setAvatarTransition: Long = 0, val flagGet: Long = 0, val surfBadgeFlag: Int = 0,
    val partyHasSurf: Long = 0, val musicChangeTo: Long = 0, val musicDefault: Long = 0,
    val musicCanOverride: Long = 0, val musSurf: Int = 0, val waterOk: Set<Int> = emptySet(),
    val surfCrcs: List<Long> = emptyList(),
) {
    /** The non-zero surf function addresses. */
    val surfFunctions: List<Long> get() =
        listOf(setAvatarTransition, flagGet, partyHasSurf, musicChangeTo, musicDefault, musicCanOverride)
            .filter { it != 0L }

    /** The core functions plus the optional ones that are non-zero. */
    val functions: List<Long> get() {
        val core = listOf(lockControls, unlockControls, createSprite, destroySprite, startSpriteAnim,
            behaviorAt, collisionAt, elevationAt, objectAt, playSe, drawMetatileAt)
        // These default to 0 when not supplied, so filtering drops the unset ones while the 11
        // core addresses are always returned.
        val optional = listOf(riderTemplate, riderGfx, drawView, birdPalette, followerRemove, followerUpdate)
        return core + optional.filter { it != 0L }
    }

    /** Packs the first four no-fly ids (padded with 0xFFFF) into two words. */
    private fun noFlyWords(): List<Int> {
        // Pads with 0xFFFF and truncates, so the result always has exactly four entries whatever
        // the size of noFly, including when it is empty.
        val m = (noFly.take(4) + List(4) { 0xFFFF }).take(4)
        // Each word holds two ids, with the lower-indexed one in the low 16 bits: noFly [5, 9]
        // gives 0x00090005 and then 0xFFFFFFFF, which is -1 as an Int.
        return listOf((m[0] or (m[1] shl 16)), (m[3] shl 16) or m[2])
    }

    /** Flat word layout: fields, no-fly words, land bitmask, surf words, water bitmask. */
    fun words(vehicle: FlightVehicle = FlightVehicle.BIRD, water: Boolean = false): IntArray {
        // 8 words × 32 bits give one bit per id from 0 to 255.
        val land = IntArray(8)
        // Id e sets bit e % 32 of word e / 32, so 37 sets bit 5 of word 1; ids outside 0..255 are
        // silently skipped.
        for (e in landOk) if (e in 0..255) land[e / 32] = land[e / 32] or (1 shl (e % 32))
        val waterBits = IntArray(8)
        if (water) for (e in waterOk) if (e in 0..255) waterBits[e / 32] = waterBits[e / 32] or (1 shl (e % 32))
        // When water is false, eight zeros take the place of the surf words so the array length
        // does not depend on the vehicle.
        val surfWords = if (water) listOf(setAvatarTransition, flagGet, surfBadgeFlag.toLong(),
            partyHasSurf, musicChangeTo, musicDefault, musicCanOverride, musSurf.toLong())
                .map { it.toInt() } else List(8) { 0 }
        // The 46 entries end with the vehicle id, and toInt keeps only the low 32 bits of each
        // Long.
        val meta = listOf(
            objectEvents, playerAvatar, sprites, vmap, connectionFlags, saveBlock2Ptr, main,
            cb2Overworld, lockByte, paletteFade, lockControls, unlockControls, createSprite, destroySprite,
            startSpriteAnim, birdTemplate, behaviorAt, collisionAt, elevationAt, objectAt, playSe,
            seFly.toLong(), seFailure.toLong(), walkFast.toLong(), walkFaster.toLong(), spriteOffset,
            walkCurrent.toLong(), walkSlide.toLong(), mapHeader, mapGroups, drawMetatileAt,
            riderTemplate, riderGfx, spriteDummy, riderAnim.toLong(), scratch, drawView,
            spriteOffsetY, mapGroupsXor, birdPalette, birdPaletteTag.toLong(), objSpriteId.toLong(),
            followerRemove, followerUpdate, mapGridUndefined.toLong(), vehicle.id.toLong(),
        ).map { it.toInt() }
        // Yields 46 + 2 + 8 + 8 + 8 = 72 words in a fixed order.
        return (meta + noFlyWords() + land.toList() + surfWords + waterBits.toList()).toIntArray()
    }
}
