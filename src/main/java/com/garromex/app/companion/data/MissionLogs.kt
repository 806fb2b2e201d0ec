/*
 * Parses mission tables from game memory through a MemoryReader and combines them with a
 * MissionSave into a MissionLog. rom() reads the table head, looks up a cached parse and otherwise
 * picks one of three parsers by table.layout: the quest menu (1), flag-driven tables (2) or the
 * 16-byte record pointer table (any other value). read() then derives each mission's state by the
 * same layout, from quest bits, flags or save variables. For the default layout it may also run
 * the story function through ThumbEval. Both the roms cache and the last-log fields under LOCK
 * persist across calls.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.FlaggedFeatures

/**
 * Reads mission logs from game memory. The mission table's ROM contents
 * (records, item lists and stage-text pointers) are cached by table address
 * and the hash of the table header.
 */
object MissionLogs {

    /**
     * Has no storage of its own, so reading or setting it reads or changes
     * FlaggedFeatures.missions.
     */
    var enabled: Boolean get() = FlaggedFeatures.missions; set(v) { FlaggedFeatures.missions = v }
    private val roms = LockedMap<Long, Rom>()

    /** The raw record table. */
    fun records(reader: MemoryReader, table: MissionTable): List<MissionRecord> =
        rom(reader, table)?.records ?: emptyList()

    /** The raw item list of record [index]. Empty when it has none. */
    fun items(reader: MemoryReader, table: MissionTable, index: Int): List<MissionItem> =
        rom(reader, table)?.items?.get(index) ?: emptyList()

    /**
     * Span is the bytes per head entry: 28 for the quest menu, recordStride for flag tables, and 4
     * for the pointer table. Any read or parse failure returns null, which callers turn into empty
     * lists or a null log. Failures are not cached, so the next call tries again.
     */
    private fun rom(reader: MemoryReader, table: MissionTable): Rom? {
        val span = when (table.layout) {
            1 -> QUEST_RECORD
            2 -> table.recordStride
            else -> 4
        }
        val head = try {
            reader.readCoreMemory(table.table, table.maxCount * span)
        } catch (_: Throwable) {
            return null
        }
        // The upper 32 bits hold the head's content hash and the lower 32 bits hold the table
        // address. For example, a table at 0x08123456 whose head hashes to 0x1234 gets the key
        // 0x0000123408123456. If the head bytes change, the key changes, so the old parse is not
        // reused.
        val key = (head.contentHashCode().toLong() shl 32) or (table.table and 0xFFFFFFFFL)
        roms[key]?.let { return it }
        val r = try {
            when (table.layout) {
                1 -> readQuestMenu(reader, table, head)
                // This parser ignores head and reads its own tables, including moreTables.
                2 -> readFlagQuests(reader, table)
                else -> readRom(reader, table, head)
            }
        } catch (_: Throwable) {
            return null
        }
        // Only successful parses reach the cache.
        roms[key] = r
        return r
    }

    private class Rom(
        val records: List<MissionRecord>,
        val items: Map<Int, List<MissionItem>>,
        /** Stage-text pointers per record index. */
        val stages: Map<Int, List<Long>>,
    )

    /** The pointer table of 16-byte mission records, with the item lists of
     *  kind 4 records and the stage-text pointers of kind 1 records. */
    private fun readRom(reader: MemoryReader, table: MissionTable, head: ByteArray): Rom {
        val records = mutableListOf<MissionRecord>()
        val items = HashMap<Int, List<MissionItem>>()
        val stages = HashMap<Int, List<Long>>()
        for (i in 0 until table.maxCount) {
            // The head holds little-endian record pointers. The first pointer outside ROM ends the
            // list, so records are indexed from 0 with no gaps.
            val recPtr = u32le(head, i * 4)
            if (!Gfx.inRom(recPtr)) break
            val r = reader.readCoreMemory(recPtr, 16)
            val rec = MissionRecord(
                i, u32le(r, 0), u16le(r, 4), r[6].toInt() and 0xFF,
                r[7].toInt() and 0xFF, r[8].toInt() and 0xFF, r[9].toInt() and 0xFF,
                r[10].toInt() and 0xFF, r[11].toInt() and 0xFF, u32le(r, 12))
            records += rec
            when (rec.kind) {
                4 -> if (Gfx.inRom(rec.data)) {
                    val out = mutableListOf<MissionItem>()
                    // An item list starts 4 bytes past rec.data and uses 16-byte entries: a u32 at
                    // 0, a key pointer at 4, u16s at 8, 10 and 12, and two boolean bytes at 14 and
                    // 15. Each entry is read separately. The list stops at 64 entries or at the
                    // first key pointer outside ROM.
                    var p = rec.data + 4
                    while (out.size < MAX_ITEMS) {
                        val e = reader.readCoreMemory(p, 16)
                        val keyPtr = u32le(e, 4)
                        if (!Gfx.inRom(keyPtr)) break
                        out += MissionItem(u32le(e, 0), keyPtr,
                            u16le(e, 8), u16le(e, 10), u16le(e, 12),
                            e[14] != 0.toByte(), e[15] != 0.toByte())
                        p += 16
                    }
                    items[i] = out
                }
                1 -> if (Gfx.inRom(rec.data)) {
                    // One read for the whole pointer table, capped at 64 stages;
                    // it ends at the first pointer outside ROM.
                    val nStages = (rec.doneAt + 1).coerceAtMost(MAX_ITEMS)
                    val bytes = reader.readCoreMemory(rec.data, nStages * 4)
                    val all = (0 until bytes.size / 4).map { u32le(bytes, it * 4) }
                    stages[i] = all.takeWhile { Gfx.inRom(it) }
                }
            }
        }
        return Rom(records, items, stages)
    }

    /** Flag-driven quest tables: the main table plus [MissionTable.moreTables],
     *  each record tagged with the index of its table as category. */
    private fun readFlagQuests(reader: MemoryReader, table: MissionTable): Rom {
        val out = mutableListOf<MissionRecord>()
        // Pairs the main table with maxCount, then each extra table with its count. zip drops any
        // unpaired entries when the two lists differ in length. The main table is part 0.
        val addrs = listOf(table.table to table.maxCount) + table.moreTables.zip(table.moreCounts)
        addrs.forEachIndexed { part, (addr, maxCount) ->
            val bytes = reader.readCoreMemory(addr, table.recordStride * maxCount)
            for (i in 0 until maxCount) {
                val r = i * table.recordStride
                val name = u32le(bytes, r + table.nameOff)
                if (!Gfx.inRom(name)) break // end of table
                // The index is out.size, so indices run on across tables. If table 0 yields 3
                // records, the first record of table 1 gets index 3.
                out += MissionRecord(out.size, name, -1, 0, 0, 0, 0, 0, 0, u32le(bytes, r + table.textOff),
                    unlockFlag = u16le(bytes, r + table.unlockOff),
                    doneFlag = u16le(bytes, r + table.doneOff),
                    category = part)
            }
        }
        return Rom(out, emptyMap(), emptyMap())
    }

    /** The quest-menu table: a flat array of 28-byte records, each pointing to
     *  a block of 24-byte sub-records. */
    private fun readQuestMenu(reader: MemoryReader, table: MissionTable, head: ByteArray): Rom {
        val out = mutableListOf<MissionRecord>()
        val items = HashMap<Int, List<MissionItem>>()
        for (i in 0 until table.maxCount) {
            val rec = i * QUEST_RECORD
            // Each 28-byte record comes straight from head: a name pointer at 0, u32s at 4, 8 and
            // 12, a u16 at 16, a sub-record pointer at 20 and a count byte at 24.
            val name = u32le(head, rec)
            if (!Gfx.inRom(name)) break                 // end of table
            val info = u32le(head, rec + 20)
            val count = head[rec + 24].toInt() and 0xFF
            out += MissionRecord(i, name, -1, 0, 0, 0, u16le(head, rec + 16), 0, 0,
                u32le(head, rec + 4), u32le(head, rec + 12),
                u32le(head, rec + 8), info, count)
            if (count > 0 && Gfx.inRom(info)) {
                // The count is capped at 64 and all sub-records are read in one block. A count of
                // 3 reads 72 bytes. Each sub-record takes u32s at 0, 4, 8 and 12 and a u16 at 16.
                val bytes = reader.readCoreMemory(info, count.coerceAtMost(MAX_ITEMS) * SUB_RECORD)
                items[i] = (0 until bytes.size / SUB_RECORD).map { e ->
                    val r = e * SUB_RECORD
                    MissionItem(u32le(bytes, r + 4), u32le(bytes, r + 8), u32le(bytes, r).toInt(),
                        u16le(bytes, r + 16), 0, false, false, u32le(bytes, r + 12))
                }
            }
        }
        return Rom(out, items, emptyMap())
    }

    /** The mission log for [save]. `null` when the table is unreadable or has
     *  no records. Returns the cached log while the table and save are unchanged. */
    fun read(reader: MemoryReader, table: MissionTable, save: MissionSave,
             nationalOf: (Int) -> Int): MissionLog? {
        val rom = rom(reader, table) ?: return null
        if (rom.records.isEmpty()) return null
        // Only the cache check holds LOCK; the log is built outside it. Concurrent calls may each
        // build a log, and the last one to store wins. The table is compared with == and the save
        // with sameAs.
        synchronized(LOCK) {
            if (lastTable == table && lastSave?.sameAs(save) == true)
                lastLog?.let { return it }
        }
        val missions = mutableListOf<Mission>()
        // The done flag is checked first, so a record with its done flag set is DONE even when its
        // unlock flag is clear. Records with neither flag set are left out.
        if (table.layout == 2) {
            for (r in rom.records) {
                val state = when {
                    save.flag(r.doneFlag) -> MissionState.DONE
                    save.flag(r.unlockFlag) -> MissionState.ACTIVE
                    else -> continue
                }
                missions += Mission(r.index, state, 0, r.data, null, null,
                    category = r.category)
            }
            val log = MissionLog(null, null, missions, save.names, table)
            synchronized(LOCK) { lastSave = save; lastTable = table; lastLog = log }
            return log
        }
        if (table.layout == 1) {
            for (r in rom.records) {
                // Bit 0 decides whether the quest appears at all. The higher bits are tested from
                // 3 down. With bits 0, 1 and 2 set, the state is REWARD.
                if (!save.questBit(r.index, 0)) continue
                val state = when {
                    save.questBit(r.index, 3) -> MissionState.DONE
                    save.questBit(r.index, 2) -> MissionState.REWARD
                    save.questBit(r.index, 1) -> MissionState.ACTIVE
                    else -> MissionState.INACTIVE
                }
                val subDone = rom.items[r.index].orEmpty().map { save.subDone(it.key) }
                // The done text is used only for DONE quests whose done-text pointer lies in ROM;
                // otherwise r.data is used.
                val text = if (state == MissionState.DONE && Gfx.inRom(r.doneText)) r.doneText else r.data
                missions += Mission(r.index, state, 0, text, null, null, subDone)
            }
            val log = MissionLog(null, null, missions, save.names, table)
            synchronized(LOCK) { lastSave = save; lastTable = table; lastLog = log }
            return log
        }
        // Progress is the save variable named by the record, and stateAt returning null skips the
        // record. If several story records match, the last one wins. The story line is computed
        // only when a story record matched.
        var story: Mission? = null
        for (r in rom.records) {
            val progress = save.variable(r.variable)
            val stateAt = r.stateAt(progress) ?: continue
            val m = mission(reader, r, progress, stateAt, save, rom, nationalOf)
            if (r.isStory) story = m else missions += m
        }
        val line = if (story != null) story(reader, table, save) else null
        val log = MissionLog(story, line, missions, save.names, table)
        synchronized(LOCK) { lastSave = save; lastTable = table; lastLog = log }
        return log
    }

    /**
     * Kind 1 picks the stage text at progress, clamped to the last stage: with 4 stages, progress
     * 7 uses stage 3, and with no stages the text is 0. Kinds 2 and 3 read a 12-byte block with a
     * stat or variable id at 0, a goal at 4 and a text pointer at 8. Their remainder is goal minus
     * the current value, floored at 0, so goal 10 against value 13 gives 0. Kind 2 passes the
     * remainder in the sixth argument and kind 3 in the fifth.
     */
    private fun mission(reader: MemoryReader, rec: MissionRecord, progress: Int, state: MissionState,
                        save: MissionSave, rom: Rom, nationalOf: (Int) -> Int): Mission =
        when (rec.kind) {
            1 -> {
                val stages = rom.stages[rec.index].orEmpty()
                Mission(rec.index, state, progress,
                    stages.getOrNull(progress.coerceAtMost(stages.size - 1)) ?: 0L, null, null)
            }
            2 -> {
                val b = reader.readCoreMemory(rec.data, 12)
                val goal = u32le(b, 4)
                Mission(rec.index, state, progress, u32le(b, 8), goal,
                    (goal - save.stat(u32le(b, 0).toInt())).coerceAtLeast(0L))
            }
            3 -> {
                val b = reader.readCoreMemory(rec.data, 12)
                val goal = u32le(b, 4)
                Mission(rec.index, state, progress, u32le(b, 8),
                    (goal - save.variable(u16le(b, 0))).coerceAtLeast(0L), null)
            }
            4 -> {
                // An item counts as done when its species is caught, mapped through nationalOf, or
                // else when its flag is set. The remainder is the number of items not done.
                val done = rom.items[rec.index].orEmpty().map {
                    if (it.keyIsSpecies) save.caught(nationalOf(it.key)) else save.flag(it.key)
                }
                Mission(rec.index, state, progress, u32le(reader.readCoreMemory(rec.data, 4), 0), null,
                    done.count { !it }.toLong(), done)
            }
            5 -> Mission(rec.index, state, progress, 0L, null, null)
            else -> Mission(rec.index, state, progress, rec.data, null, null)
        }

    /** The active story line, computed by running the game's story function
     *  [MissionTable.storyFn] with the save's variables and flags. */
    fun story(reader: MemoryReader, table: MissionTable, save: MissionSave): StoryLine? {
        // Hooks the variable and flag getters at their addresses with bit 0 cleared, the
        // Thumb-mode bit. Each hook takes the low 16 bits of the first argument.
        val thumb = ThumbEval(reader, mapOf(
            (table.varGet and 1L.inv()) to { a -> save.variable(a[0] and 0xFFFF) },
            (table.flagGet and 1L.inv()) to { a -> if (save.flag(a[0] and 0xFFFF)) 1 else 0 },
        ))
        // Scratch addresses for the function's three out-parameters.
        val slot = 0x0F000000L
        // The function receives three out-pointers. A failed call returns null.
        thumb.call(table.storyFn, *intArrayOf(slot.toInt(), (slot + 4).toInt(), (slot + 8).toInt()))
            ?: return null
        // The text pointer comes from the third slot and the note byte from the first, with -1
        // when that byte is unreadable.
        val text = (thumb.read32(slot + 8) ?: return null).toLong() and 0xFFFFFFFFL
        val note = thumb.read8(slot) ?: -1
        if (!Gfx.inRom(text)) return null
        return StoryLine(text, note)
    }

    /**
     * LOCK guards the three last-log fields together, so a reader never sees a save paired with
     * another table's log.
     */
    private val LOCK = Any()
    private var lastSave: MissionSave? = null
    private var lastTable: MissionTable? = null
    private var lastLog: MissionLog? = null

    /** Cap on the items and stages read per record. */
    private const val MAX_ITEMS = 64

    /** Quest-menu record and sub-record sizes. */
    private const val QUEST_RECORD = 28
    private const val SUB_RECORD = 24
}
