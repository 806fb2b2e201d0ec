/*
 * Reads the mission-related save state from emulator memory for one MissionTable. It locates save
 * blocks 1 and 2, returns null unless both lie in the 0x02000000–0x03FFFFFF range, and reads the
 * encryption key. It then reads only the fields that the table's layout uses and passes them to
 * MissionSave, with empty arrays and a zero key for unused fields.
 */
package com.garromex.app.companion.data

private const val GAME_STAT_COUNT = 64
private const val CAUGHT_BYTES = 125
private const val LOW_VAR_COUNT = 256
private const val LOW_FLAG_BYTES = 288
private const val SUB_BIT_BYTES = 32
private const val NAME_BYTES = 8   // player and rival names are eight bytes

/** The save data layouts [readMissionSave] knows how to read. */
const val LAYOUT_UNBOUND = 0
const val LAYOUT_QUEST_MENU = 1
const val LAYOUT_FLAG_QUESTS = 2

fun readMissionSave(c: MemoryReader, cfg: NativeConfig, t: MissionTable): MissionSave? {
    val sb1 = saveBlock1(c, cfg); val sb2 = saveBlock2(c, cfg)
    val ramOk = sb1 in 0x02000000L until 0x04000000L && sb2 in 0x02000000L until 0x04000000L
    if (!ramOk) return null
    // A negative offset means there is no key, so 0 is used. Otherwise the key is the
    // little-endian 32-bit word at that offset in save block 2.
    val key = if (cfg.encryptionKeyOff < 0) 0L else u32le(c.readCoreMemory(sb2 + cfg.encryptionKeyOff, 4), 0)
    // Names map from name slot (1 = player, 6 = rival) to text; blank names are dropped.
    if (t.layout == LAYOUT_FLAG_QUESTS) {
        val low = c.readCoreMemory(sb1 + t.lowFlagsOff, LOW_FLAG_BYTES)
        // The flag count is rounded up to whole bytes: 20 flags take (20+7)/8 = 3 bytes.
        val flags = c.readCoreMemory(t.flagsAddr, (t.flagsCount + 7) / 8)
        val names = mapOf(
            1 to Gen3Text.decode(c.readCoreMemory(sb2, NAME_BYTES)),
        ).filterValues { it.isNotBlank() }
        return MissionSave(t, low,
            ByteArray(0), flags, ByteArray(0), ByteArray(0), 0, ByteArray(0), names)
    }
    if (t.layout == LAYOUT_QUEST_MENU) {
        val names = mapOf(
            1 to Gen3Text.decode(c.readCoreMemory(sb2, NAME_BYTES)),
        ).filterValues { it.isNotBlank() }
        // Each record takes five bits, counted from save block 2. For example, 10 records need 50
        // bits, which is (50+7)/8 = 7 bytes.
        val quest = c.readCoreMemory(t.questBitsOff + sb2, (t.maxCount * 5 + 7) / 8)
        val sub = c.readCoreMemory(sb2 + t.subBitsOff, SUB_BIT_BYTES)
        return MissionSave(t, ByteArray(0), ByteArray(0), ByteArray(0), ByteArray(0),
            ByteArray(0), 0, ByteArray(0), names, quest, sub)
    }
    val low = c.readCoreMemory(sb1 + t.lowFlagsOff, LOW_FLAG_BYTES)

    // Each var is two bytes, so the 256 low vars take 512 bytes.
    val vars = c.readCoreMemory(sb1 + t.lowVarsOff, LOW_VAR_COUNT * 2)
    val flags = c.readCoreMemory(t.flagsAddr, (t.flagsCount + 7) / 8)
    val vmem = c.readCoreMemory(t.varsAddr, t.varsCount * 2)
    val stats = c.readCoreMemory(sb1 + t.gameStatsOff, GAME_STAT_COUNT * 4)
    val caught = c.readCoreMemory(sb1 + t.caughtOff, CAUGHT_BYTES)
    val names = mapOf(
        1 to Gen3Text.decode(c.readCoreMemory(sb2, NAME_BYTES)),
        6 to Gen3Text.decode(c.readCoreMemory(sb1 + t.rivalNameOff, NAME_BYTES)),
    ).filterValues { it.isNotBlank() }
    return MissionSave(t, low, vars, flags, vmem, stats, key, caught, names)
}
