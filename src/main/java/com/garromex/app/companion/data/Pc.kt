package com.garromex.app.companion.data

/**
 * The CRC list is compared in order. Without a native menu it must hold the setup script CRC and
 * then the PC function CRC.
 */
val PC_RUBY = PcFns(0x80655D8L, 0x3c, 0x814B1B4L, 0x8096121L, listOf(3157673868L, 1656837028L))
val PC_SAPPHIRE = PcFns(0x80655DCL, 0x3c, 0x814B1B4L, 0x8096121L, listOf(3157673868L, 2811250360L))
val PC_EMERALD_LEGACY = PcFns(0x809A294L, 0x3f, 0x81E1168L, 0x80CACA1L, listOf(4013332666L, 1005036292L))

// Hacks whose native config still leaves the RAM PC menu script area free.
private val PC_MENU_HACKS: List<NativeConfig> by lazy { listOf(NATIVE_ROYAL_SAPPHIRE) }

/**
 * Checks, by CRC32 of the code at each entry point, that [pc] fits the
 * running ROM.  Without a native menu the PC special's table entry must
 * also point at [PcFns.pcFn].
 */
fun pcCodeMatches(
    pc: PcFns,
    read: (Long, Int) -> ByteArray,
): Boolean {
    // CRC32 of the first 32 bytes of a (Thumb) function.
    fun crc(function: Long) = crc32(read(function and 1L.inv(), 32))
    val native = pc.nativeMenu
    if (native != null) {
        // List equality is order-sensitive, so codeCrcs must follow this order. Each address has
        // bit 0 cleared before the 32 bytes are read.
        val crcs =
            listOf(pc.pcFn, native.fieldCallback2, native.mapAllowed, native.unlocked).map { function ->
                crc(function)
            }
        return crcs == pc.codeCrcs
    }
    // Each table entry is 4 bytes, so special 0x3c sits 240 bytes past specials.
    val bytes = read(pc.specials + pc.special * 4L, 4)
    // Little-endian pointer from the specials table.
    val script = (0..3).fold(0L) { acc, i -> acc or ((bytes[i].toLong() and 0xffL) shl (i * 8)) }
    // The pointer must equal pcFn exactly, including its low bit.
    return script == pc.pcFn && listOf(crc(pc.setupScript), crc(pc.pcFn)) == pc.codeCrcs
}

private fun pcMenuScript(
    pc: PcFns,
    call: GameCalls,
): ByteArray? {
    if (!pcMenuRamFree) return null
    val program =
        PcMenuScript.forGame(pc) { address, length -> call.read(address, length) }
            ?: return null
    // Only reuse RAM that already holds this script or is still all zero.
    val current = call.read(0x203FD00L, program.size)
    // If neither condition holds this returns null, and openPc falls back to the 7-byte script.
    return program.takeIf { current.contentEquals(it) || current.all { b -> b.toInt() == 0 } }
}

private val pcMenuRamFree: Boolean
    get() =
        activeGame.let { game ->
            if (game != GameKind.FIRERED && game != GameKind.EMERALD) return@let false
            if (runningFireRedHack != null || runningEmeraldHack != null || emeraldLegacy) {
                // This is an identity check against the listed native configs.
                return@let PC_MENU_HACKS.any { it === activeNativeConfig }
            }
            true
        }

/** Opens the PC from the field, if the game is in a state that allows it. */
fun openPc(
    fns: FieldItemFns,
    busy: Boolean,
    g: GameCalls,
): ItemUseResult {
    val pc = fns.pc ?: return ItemUseResult.FAILED
    // Any exception from read, write or call ends up as FAILED.
    return runCatching {
        // The ROM check runs before the busy check, so a mismatched ROM reports FAILED even while
        // busy.
        if (!fieldItemCodeMatches(fns, g::read) || !pcCodeMatches(pc, g::read)) {
            return ItemUseResult.FAILED
        }
        if (busy) return ItemUseResult.NOT_NOW
        val native = pc.nativeMenu
        // The native menu opens only while the field callback is active and the battle flag bit
        // with value 2 is clear.
        if (native != null &&
            (u32le(g.read(native.callback2Address, 4), 0) != native.fieldCallback2 ||
                (g.read(native.battleFlagAddress, 1).single().toInt() and 2) != 0)
        ) {
            return ItemUseResult.NOT_NOW
        }
        // With no lock-flag address, control state comes from fieldControlsLocked; if that address
        // is zero too, it cannot be checked and the answer is NOT_NOW.
        if (pc.fieldLockFlag != 0L) {
            // A short read counts as locked.
            val flag = g.read(pc.fieldLockFlag, 1).singleOrNull()
            if (flag == null || flag.toInt() != 0) return ItemUseResult.NOT_NOW
        } else if (fns.fieldControlsLocked == 0L || g.call(fns.fieldControlsLocked) != 0L) {
            return ItemUseResult.NOT_NOW
        }
        if (native != null) {
            // The mask turns the signed byte into the range 0..255.
            val mapType = g.read(native.mapTypeAddress, 1).single().toInt() and 0xff
            if (g.call(native.mapAllowed, mapType) > 0L && g.call(native.unlocked) > 0L) {
                // A negative call result is treated as failure.
                return if (g.call(pc.pcFn) < 0L) ItemUseResult.FAILED else ItemUseResult.USED
            }
            return ItemUseResult.NOT_NOW
        }
        val menu = pcMenuScript(pc, g)
        if (menu != null) {
            if (!g.write(0x203FD00L, menu)) return ItemUseResult.FAILED
            return if (g.call(pc.setupScript, 0x203FD00) < 0L) ItemUseResult.FAILED else ItemUseResult.USED
        }
        // A small field script that runs the PC special.
        val script = byteArrayOf(105, 37, pc.special.toByte(), (pc.special shr 8).toByte(), 39, 107, 2)
        if (pc.requireFreeScratch) {
            val current = g.read(pc.script, 7)
            // Overwrite only an identical script or 7 zero bytes; a short read counts as occupied.
            if (!current.contentEquals(script) && (current.size != 7 || current.any { it.toInt() != 0 })) {
                return ItemUseResult.NOT_NOW
            }
        }
        if (!g.write(pc.script, script)) return ItemUseResult.FAILED
        if (g.call(pc.setupScript, pc.script.toInt()) < 0L) ItemUseResult.FAILED else ItemUseResult.USED
    }.getOrDefault(ItemUseResult.FAILED)
}
