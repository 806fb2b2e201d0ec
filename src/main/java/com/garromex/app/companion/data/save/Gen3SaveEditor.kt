package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.MAIL_ITEMS
import com.garromex.app.companion.i18n.tr

/**
 * A live editor for one Gen 3 save.
 *
 * Edits land on copies of the save's three blocks, and [build] hands those
 * copies back to [file] to be written out.
 */
class Gen3SaveEditor(
    val file: Gen3SaveFile,
) : MonSaveEditor, TrainerBagEditor {

    companion object {
        /** Offset of the mail byte in a party record; 0xFF means no mail. */
        private const val MAIL_BYTE = 85
        const val NATIONAL_DEX_COUNT = 386
    }

    /**
     * This editor starts from the file's bytes, without this editor's edits.
     */
    override fun fresh(): MonSaveEditor = Gen3SaveEditor(file)

    /**
     * The block order must match restore.
     */
    override fun snapshot(): EditorSnapshot =
        EditorSnapshot(listOf(saveBlock2.copyOf(), saveBlock1.copyOf(), storage.copyOf()))

    override fun restore(snapshot: EditorSnapshot) {
        // The zip order has to match the list built in snapshot: save block 2, save block 1, then
        // storage. Swapping either list copies one block's bytes over another.
        for ((src, dst) in snapshot.parts.zip(listOf(saveBlock2, saveBlock1, storage))) src.copyInto(dst)
    }

    private val f: Gen3SaveFormat get() = file.format
    private val rules: Gen3Rules get() = file.rules

    /**
     * The message is built only when the edit is refused.
     */
    private fun refuseIf(condition: Boolean, why: () -> String) {
        if (condition) throw SaveEditRefused(why())
    }

    private fun refuse(why: String): Nothing = throw SaveEditRefused(why)

    override fun build(): ByteArray = file.withBlocks(saveBlock2, saveBlock1, storage)

    override fun canWrite(text: String): Boolean = Gen3Names.encodable(text)

    override fun nicknameMax(at: MonRef): Int = 10

    override fun holdable(): List<Int> = rules.holdable()

    override fun learnable(at: MonRef): Set<Int> {
        val (mon, level) = data.mon(at) ?: return emptySet()
        return rules.learnable(mon.species, level)
    }

    // The same bytes as `file` until an edit lands, which is how `changed` knows.
    private val saveBlock2 = file.saveBlock2.copyOf()
    private val saveBlock1 = file.saveBlock1.copyOf()
    private val storage = file.storage.copyOf()

    override val data: Gen3SaveData
        get() = Gen3SaveData(file.format, saveBlock2, saveBlock1, storage, file.rules)

    override val changed: Boolean
        get() = !saveBlock2.contentEquals(file.saveBlock2) ||
            !saveBlock1.contentEquals(file.saveBlock1) ||
            !storage.contentEquals(file.storage)

    // ===== the PC ==============================================================

    /** Swap two PC slots, copying the encrypted records as they are. */
    fun move(from: BoxSlot, to: BoxSlot) {
        // Moving a slot onto itself changes nothing.
        if (from == to) return
        val moving = data.mon(from)
        val displaced = data.mon(to)
        require(!moving.isEmpty && !moving.isBadEgg) { "nothing movable at $from" }
        require(displaced.isEmpty || !displaced.isBadEgg) { "a Bad Egg sits at $to" }
        val a = Gen3SaveData.recordOff(from)
        val b = Gen3SaveData.recordOff(to)
        val held = storage.copyOfRange(a, a + 80)
        // This copies the record at b over the one at a. The temporary taken just above keeps a's
        // bytes so they can land at b. When b was empty, a becomes empty.
        storage.copyInto(storage, a, b, b + 80)
        held.copyInto(storage, b, 0, 80)
    }

    /** The slot's 80-byte record, still encrypted. */
    fun record(at: BoxSlot): ByteArray {
        val off = Gen3SaveData.recordOff(at)
        return storage.copyOfRange(off, off + 80)
    }

    /**
     * Write a raw record into a slot. All-zero bytes empty the slot; anything
     * else has to read back as a Pokemon with a good checksum.
     */
    fun putRecord(at: BoxSlot, bytes: ByteArray) {
        require(bytes.size == 80)
        // An all-zero record is an empty slot and is written without the checksum check.
        if (bytes.any { it != 0.toByte() }) {
            val mon = Gen3BoxMon.read(bytes, 0, rules)
            require(mon.checksumOk && !mon.isEmpty) { "not a readable record" }
        }
        bytes.copyInto(storage, Gen3SaveData.recordOff(at))
    }

    // ===== flags and variables =================================================

    fun flag(id: Int): Boolean {
        // Bits are packed low bit first. Flag 19 is bit 3 of byte 2.
        val byte = saveBlock1[f.flagsOff + id / 8].toInt() and 0xFF
        return (byte shr (id % 8)) and 1 == 1
    }

    private fun setFlag(id: Int) {
        val off = f.flagsOff + id / 8
        saveBlock1[off] = (saveBlock1[off].toInt() or (1 shl (id % 8))).toByte()
    }

    /**
     * Variables start at id 0x4000, two bytes each, so 0x4002 sits at varsOff + 4.
     */
    fun variable(id: Int): Int = saveBlock1.u16(f.varsOff + (id - 0x4000) * 2)

    /** Whether the National Dex is unlocked; always true where the format has no magic byte for it. */
    val nationalDex: Boolean
        get() = f.nationalMagicOff < 0 ||
            ((saveBlock2[f.nationalMagicOff].toInt() and 0xFF) == f.nationalMagic &&
                variable(f.nationalVar) == f.nationalVarValue &&
                flag(f.nationalFlag))

    /**
     * Unlock the National Dex on Ruby / Sapphire: the magic byte, the variable,
     * the flag, and the two Pokedex bytes beside them.
     */
    fun enableNationalDex() {
        require(f == Gen3SaveFormat.RUBY_SAPPHIRE) { "only Ruby / Sapphire get the National Dex from a trade" }
        saveBlock2[f.nationalMagicOff] = f.nationalMagic.toByte()
        saveBlock1.putU16(f.varsOff + (f.nationalVar - 0x4000) * 2, f.nationalVarValue)
        setFlag(f.nationalFlag)
        saveBlock2[f.pokedexOff + 1] = 1
        saveBlock2[f.pokedexOff] = 0
    }

    // ===== the Dex =============================================================

    /**
     * One bit per National number. An offset below 0 means the format has no
     * such array, and its bit reads as set.
     */
    private fun dexBit(base: ByteArray, off: Int, national: Int): Boolean =
        off < 0 || (base[off + (national - 1) / 8].toInt() shr ((national - 1) % 8)) and 1 == 1

    /**
     * National 1 is bit 0 of byte 0, and national 9 is bit 0 of byte 1. Formats without the array
     * skip the write.
     */
    private fun setDexBit(base: ByteArray, off: Int, national: Int) {
        if (off < 0) return
        val idx = off + (national - 1) / 8
        base[idx] = (base[idx].toInt() or (1 shl ((national - 1) % 8))).toByte()
    }

    /**
     * Without a save block 1 offset, owned sits at 0x10 and seen at 0x44 in the Pokedex section.
     * That leaves 0x34 bytes, or 416 bits, enough for 386 numbers.
     */
    private val ownedOff: Int get() = if (f.dexOwnedSb1Off >= 0) f.dexOwnedSb1Off else f.pokedexOff + 0x10
    private val seenOff: Int get() = if (f.dexSeenSb1Off >= 0) f.dexSeenSb1Off else f.pokedexOff + 0x44

    /**
     * Formats that give an offset in save block 1 keep the owned and seen arrays
     * there; the rest keep them in the Pokedex section of save block 2.
     */
    private val ownedBlock: ByteArray get() = if (f.dexOwnedSb1Off >= 0) saveBlock1 else saveBlock2
    private val seenBlock: ByteArray get() = if (f.dexSeenSb1Off >= 0) saveBlock1 else saveBlock2

    /**
     * Whether the save lists this species as seen and owned.
     *
     * It checks the owned array and all three seen arrays.
     */
    fun caught(species: Int): Boolean {
        // A species with no National number, or one out of range, is never caught.
        val n = rules.nationalDex(species)?.takeIf { it in 1..rules.nationalCount } ?: return false
        // A seen array the format lacks has offset below 0 and reads as set, so it never blocks a
        // catch.
        return dexBit(ownedBlock, ownedOff, n) && dexBit(seenBlock, seenOff, n) &&
            dexBit(saveBlock1, f.seen1Off, n) && dexBit(saveBlock1, f.seen2Off, n)
    }

    /**
     * List a species as seen, and as caught if it was not already. A first
     * catch of Unown or Spinda also stores its personality in the Pokedex.
     */
    fun markCaught(species: Int, personality: Long) {
        val n = rules.nationalDex(species)?.takeIf { it in 1..rules.nationalCount } ?: return
        // This is read before any seen bit is set. A species that is owned but missing a seen bit
        // therefore still counts as a first catch and gets its personality stored again.
        val first = !caught(species)
        setDexBit(seenBlock, seenOff, n)
        setDexBit(saveBlock1, f.seen1Off, n)
        setDexBit(saveBlock1, f.seen2Off, n)
        if (first) {
            setDexBit(ownedBlock, ownedOff, n)
            when (species) {
                // This is written only on a first catch, so later catches keep the stored
                // personality.
                201 -> saveBlock2.putU32(f.pokedexOff + 0x04, personality) // Unown
                308 -> saveBlock2.putU32(f.pokedexOff + 0x08, personality) // Spinda
            }
        }
    }

    // ===== money and coins =====================================================

    /** The key the money and coins are stored under, on the games that key them. */
    private val key16: Int get() = if (f.encryptionKeyOff >= 0) saveBlock2.u16(f.encryptionKeyOff) else 0

    /**
     * 0 to 999,999, the same bound as maxMoney.
     */
    private fun setMoneyTo(amount: Long) {
        if (amount !in 0 until 1_000_000L)
            throw IllegalArgumentException("money $amount")
        // Money uses the full 32-bit key while coins and bag counts use only its low 16 bits.
        // Where the format has no key, xor with 0 stores the plain amount.
        val key = if (f.encryptionKeyOff >= 0) saveBlock2.u32(f.encryptionKeyOff) else 0L
        saveBlock1.putU32(f.moneyOff, amount xor key)
    }

    fun setCoins(amount: Int) {
        if (amount !in 0..9999) throw IllegalArgumentException("coins $amount")
        saveBlock1.putU16(f.coinsOff, amount xor key16)
    }

    // ===== the bag =============================================================

    /**
     * Set a stack's count, or empty the slot.
     *
     * Emptying is refused for key items and for HMs.
     */
    fun setQuantity(pocket: BagPocket, index: Int, quantity: Int) {
        val contents = data.pocket(pocket).toMutableList()
        require(index in contents.indices) { "no stack $index in $pocket" }
        val item = contents[index].item
        if (quantity == 0) {
            // The key pocket and HMs can't be emptied, only other stacks.
            require(pocket != BagPocket.KEY && !rules.isHm(item)) { "item $item stays" }
            contents.removeAt(index)
        } else {
            requireLegal(pocket, item, quantity)
            contents[index] = ItemStack(item, quantity)
        }
        writePocket(pocket, contents)
    }

    /** Add a stack of something the pocket did not have. */
    fun addItem(pocket: BagPocket, item: Int, quantity: Int) {
        requireLegal(pocket, item, quantity)
        val contents = data.pocket(pocket)
        require(contents.none { it.item == item }) { "$item is in the bag already" }
        require(contents.size < f.pocket(pocket).slots) { "$pocket is full" }
        writePocket(pocket, contents + ItemStack(item, quantity))
    }

    private fun requireLegal(pocket: BagPocket, item: Int, quantity: Int) {
        require(pocket != BagPocket.KEY) { "key items aren't edited" }
        require(rules.pocketOf(item) == pocket) { "item $item doesn't go in $pocket in ${f.label}" }
        // The cap depends on the pocket, the item and whether it is an HM.
        require(quantity in 1..f.stackMax(pocket, item, rules::isHm)) { "$quantity of item $item" }
    }

    /** Rewrite a pocket from a list, clearing every slot past its end. */
    private fun writePocket(pocket: BagPocket, contents: List<ItemStack>) {
        val place = f.pocket(pocket)
        // TMs/HMs and berries are kept sorted by item number.
        val ordered = if (pocket == BagPocket.TMHM || pocket == BagPocket.BERRIES)
            contents.sortedBy { it.item } else contents
        require(ordered.size <= place.slots)
        // Every slot in the pocket is written, so stacks removed from the list are cleared on
        // disk.
        for (i in 0 until place.slots) {
            val stack = ordered.getOrNull(i)
            saveBlock1.putU16(place.off + i * 4, stack?.item ?: 0)
            // A filled slot's count is stored xor the 16-bit key. A cleared slot gets a raw 0 for
            // both item and count.
            saveBlock1.putU16(place.off + i * 4 + 2, if (stack == null) 0 else stack.quantity xor key16)
        }
    }

    // ===== the party ===========================================================

    /** The party count byte. */
    private val partyCount: Int get() = saveBlock1[f.partyCountOff].toInt() and 0xFF

    /** How many party Pokemon other than the one at [except] can still battle. */
    fun aliveExcept(except: Int): Int =
        data.party.withIndex().count { (i, mon) -> i != except && mon.alive }

    /**
     * Write a box record into a party slot.
     *
     * [keep] supplies the party-only tail (status, level, stats) to keep; without
     * it the tail is cleared and the Pokemon gets full HP.
     */
    private fun writePartyMon(index: Int, record: ByteArray, keep: ByteArray? = null) {
        val off = partyOff(index)
        record.copyInto(saveBlock1, off, 0, 80)
        if (keep != null) {
            keep.copyInto(saveBlock1, off + 80, 80, 100)
            // This is set after the tail copy, so any mail byte in the kept tail is dropped.
            saveBlock1[off + MAIL_BYTE] = 0xFF.toByte()
            refreshPartyStats(off)
        } else {
            // A cleared tail also clears the HP, and the refresh below sets it to the new maximum.
            for (i in 80 until 100) saveBlock1[off + i] = 0
            saveBlock1[off + MAIL_BYTE] = 0xFF.toByte()
            refreshPartyStats(off, true)
        }
    }

    /**
     * Party records are 100 bytes each, so slot 2 starts at partyOff + 200.
     */
    private fun partyOff(slot: Int): Int = f.partyOff + slot * 100

    /** One slot's 100-byte party record, or null past the end of the party. */
    fun partyRecord(index: Int): ByteArray? =
        if (index < partyCount) partyBytes(index)
        else null

    /**
     * Close a gap by copying the slots above down one, then clear the last slot
     * and lower the count.
     */
    private fun removeFromParty(slot: Int) {
        val last = partyCount - 1
        for (i in slot until last)
            // Slots are copied upward from the gap, so each source is read before it is
            // overwritten.
            saveBlock1.copyInto(saveBlock1, partyOff(i), partyOff(i + 1), partyOff(i + 1) + 100)
        val off = partyOff(last)
        for (i in 0 until 100) saveBlock1[off + i] = 0
        saveBlock1[off + MAIL_BYTE] = 0xFF.toByte()
        // The count drops by one only after the old last slot is cleared and its mail byte set to
        // 0xFF.
        saveBlock1[f.partyCountOff] = last.toByte()
    }

    /**
     * Move a Pokemon between any two places in the party and the PC.
     *
     * A move that would leave the party with nothing able to battle is refused,
     * as is sending a Pokemon holding mail to the PC.
     */
    override fun move(from: MonRef, to: MonRef) {
        if (from == to) return
        when {
            from is MonRef.Pc && to is MonRef.Pc -> move(from.at, to.at)
            from is MonRef.Party && to is MonRef.Party -> {
                val count = partyCount
                refuseIf(from.index >= count) { "nothing there" }
                // A target past the end of the party is clamped to the last filled slot, so the
                // move becomes a swap with that slot.
                val swap = to.index.coerceAtMost(count - 1)
                if (swap == from.index) return
                val a = partyBytes(from.index)
                partyBytes(swap).copyInto(saveBlock1, partyOff(from.index))
                a.copyInto(saveBlock1, partyOff(swap))
            }
            // Out of the party: the PC Pokemon there, if any, takes its place.
            from is MonRef.Party && to is MonRef.Pc -> {
                val mon = data.party.getOrNull(from.index)
                    ?: throw IllegalArgumentException("nothing there")
                refuseIf(rules.isMail(mon.mon.heldItem)) { tr("A Pokémon holding mail can't go in the PC") }
                refuseIf(!mon.mon.checksumOk) { "a Bad Egg can't go in the PC" }
                val escort = data.mon(to.at)
                refuseIf(!escort.isEmpty && escort.isBadEgg) { "a Bad Egg sits there" }
                // With an empty or egg escort, the party loses a battler and gains none. It must
                // keep at least one other Pokemon able to battle.
                refuseIf((escort.isEmpty || escort.isEgg) && aliveExcept(from.index) == 0) {
                    tr("That's your last Pokémon able to battle")
                }
                // Only the first 80 bytes go to the PC, so status, level and stats are left
                // behind.
                val bytes = partyBytes(from.index).copyOf(80)  // the box part only
                // The leaving Pokemon's bytes are copied out above before its party slot is
                // rewritten or closed, and the PC slot is written last.
                if (escort.isEmpty) removeFromParty(from.index) else writePartyMon(from.index, escort.encode())
                putRecord(to.at, bytes)
            }
            from is MonRef.Pc && to is MonRef.Party -> {
                val mon = data.mon(from.at)
                refuseIf(mon.isEmpty || mon.isBadEgg) { "nothing movable there" }
                val count = partyCount
                // Any index at or past the count appends to the end of the party rather than
                // leaving a hole.
                if (to.index >= count) {
                    refuseIf(count >= 6) { tr("Your party is full") }
                    writePartyMon(count, mon.encode())
                    saveBlock1[f.partyCountOff] = (count + 1).toByte()
                    putRecord(from.at, ByteArray(80))
                } else {
                    val displaced = data.party[to.index]
                    refuseIf(rules.isMail(displaced.mon.heldItem)) { tr("A Pokémon holding mail can't go in the PC") }
                    refuseIf(!displaced.mon.checksumOk) { "a Bad Egg can't go in the PC" }
                    refuseIf(mon.isEgg && aliveExcept(to.index) == 0) { tr("That's your last Pokémon able to battle") }
                    // The leaving record is taken before writePartyMon overwrites that slot.
                    val leaving = partyBytes(to.index).copyOf(80)
                    writePartyMon(to.index, mon.encode())
                    putRecord(from.at, leaving)
                }
            }
        }
    }

    /** The box Pokemon at a place, or null where there isn't one. */
    override fun monAt(at: MonRef): Gen3BoxMon? = when (at) {
        is MonRef.Party -> data.party.getOrNull(at.index)?.mon
        is MonRef.Pc -> data.mon(at.at).takeUnless { it.isEmpty }
    }

    private fun partyBytes(slot: Int): ByteArray =
        saveBlock1.copyOfRange(partyOff(slot), partyOff(slot) + 100)

    // ===== records in and out ==================================================

    /**
     * Put a raw record down at a place. In the party, [partyMon] is the party
     * record whose tail is kept; without it the Pokemon gets fresh stats.
     */
    fun putIncoming(at: MonRef, record: ByteArray, partyMon: ByteArray? = null) {
        when (at) {
            is MonRef.Pc -> putRecord(at.at, record)
            is MonRef.Party -> {
                val count = partyCount
                if (at.index >= count) {
                    refuseIf(count >= 6) { tr("Your party is full") }
                    writePartyMon(count, record, partyMon)
                    saveBlock1[f.partyCountOff] = (count + 1).toByte()
                } else {
                    writePartyMon(at.index, record, partyMon)
                }
            }
        }
    }

    /** Take a Pokemon out without putting one in her place. */
    fun takeOut(at: MonRef) {
        when (at) {
            is MonRef.Pc -> putRecord(at.at, ByteArray(80))
            is MonRef.Party -> removeFromParty(at.index)
        }
    }

    // ===== the rest of the Pokemon =============================================

    /**
     * The level the Pokemon had in the save as it was loaded, found by
     * personality and OT ID; its current level where it isn't found.
     */
    override fun levelAsRead(at: MonRef): Int {
        // An empty place reports level 1.
        val mon = monAt(at) ?: return 1
        // This is built from the file's own blocks, not the working copies, so edits made in this
        // editor never move the level floor.
        val original = Gen3SaveData(f, file.saveBlock2, file.saveBlock1, file.storage, file.rules)
        val asRead = original.party
            .firstOrNull { it.mon.personality == mon.personality && it.mon.otId == mon.otId }?.mon
            ?: original.boxes.asSequence().flatMap { it.mons }
                .firstOrNull { !it.isEmpty && it.personality == mon.personality && it.otId == mon.otId }
        return asRead?.level ?: mon.level
    }

    override fun setLevel(at: MonRef, level: Int) {
        val (mon, _) = editable(at)
        // The level can rise but never drop below the loaded one. It is stored as the experience
        // for that level.
        require(level in levelAsRead(at)..100) { "level $level" }
        put(at, mon.withChanges(exp = rules.expForLevel(mon.species, level)))
    }

    override fun setIvs(at: MonRef, ivs: IntArray) {
        val (mon, _) = editable(at)
        require(ivs.size == 6 && ivs.all { it in 0..31 }) { "IVs ${ivs.toList()}" }
        put(at, mon.withChanges(ivs = ivs))
    }

    override fun setEvs(at: MonRef, evs: IntArray) {
        val (mon, _) = editable(at)
        // Each EV is at most 255, and the total at most 510, so 255 + 255 is the limit.
        require(evs.size == 6 && evs.all { it in 0..255 } && evs.sum() <= 510) { "EVs ${evs.toList()}" }
        put(at, mon.withChanges(evs = evs))
    }

    override fun setFriendship(at: MonRef, value: Int) {
        val (mon, _) = editable(at)
        require(value in 0..255) { "friendship $value" }
        put(at, mon.withChanges(friendship = value))
    }

    private fun editable(at: MonRef): Pair<Gen3BoxMon, Int> {
        val (mon, level) = requireNotNull(data.mon(at)) { "nothing at $at" }
        require(!mon.isBadEgg && !mon.isEgg) { "eggs and Bad Eggs aren't edited" }
        return mon to level
    }

    private fun put(at: MonRef, bytes: ByteArray) {
        // recordAt refuses a party index past the party's end.
        val off = recordAt(at)
        bytes.copyInto(if (at is MonRef.Party) saveBlock1 else storage, off)
        // PC records have no stats, so only the party recomputes them after the write.
        if (at is MonRef.Party) refreshPartyStats(off)
    }

    /** Where a place's record starts: in save block 1 for the party, in storage for the PC. */
    private fun recordAt(at: MonRef): Int = when (at) {
        is MonRef.Party -> {
            require(at.index in 0 until data.partyCount) { "no party Pokémon ${at.index}" }
            partyOff(at.index)
        }
        is MonRef.Pc -> Gen3SaveData.recordOff(at.at)
    }

    /**
     * Recompute a party Pokemon's level and stats from its record, carrying its
     * HP over to the new maximum.
     */
    private fun refreshPartyStats(off: Int, fullHp: Boolean = false) {
        val mon = Gen3BoxMon.read(saveBlock1, off, rules)
        // An unreadable record is left alone, and so is an egg unless it is
        // being given full HP.
        if (!mon.checksumOk || (mon.isEgg && !fullHp)) return
        // The level from experience is kept within 1 to 100 before stats are computed.
        val level = mon.level.coerceIn(1, 100)
        val stats = rules.stats(mon, level)
        // The party tail holds the level at 0x54, current HP at 0x56 and six stats from 0x58, max
        // HP first. 0x58 plus 6 × 2 ends exactly at byte 100.
        val maxOff = off + 0x58
        val oldMax = saveBlock1.u16(maxOff)
        val oldNow = saveBlock1.u16(off + 0x56)
        // Worked example: a Pokemon at 30/40 HP whose new maximum is 45 keeps its 10 missing HP
        // and shows 35/45. The result is held between 1 and the new maximum, so a drop in maximum
        // never faints it.
        val hp = when {
            // Shedinja has 1 HP, or 0 if it had fainted.
            mon.species == rules.shedinja ->
                if (oldNow == 0 && oldMax != 0 && !fullHp) 0 else 1
            // Full HP when asked, and for a record that had no stats yet.
            fullHp || (oldNow == 0 && oldMax == 0) -> stats[0]
            // A fainted Pokemon stays fainted.
            oldNow == 0 -> 0
            // Otherwise it keeps the HP it was missing, against the new maximum.
            else -> (oldNow + stats[0] - oldMax).coerceIn(1, stats[0])
        }
        saveBlock1[off + 0x54] = level.toByte()
        saveBlock1.putU16(off + 0x56, hp)
        for (i in 0 until 6) saveBlock1.putU16(maxOff + i * 2, stats[i])
    }

    /**
     * Rename a Pokemon. Only its own trainer's Pokemon are renamed, and never a
     * Japanese one.
     */
    override fun setNickname(at: MonRef, name: String) {
        val (mon, _) = editable(at)
        require(isOwn(mon)) { "only its OT renames it" }
        require(mon.language != 1) { "a Japanese Pokémon's name isn't edited" }
        // The nickname is at most 10 characters and is encoded into 10 bytes.
        require(name.isNotBlank() && name.length <= 10 && Gen3Names.encodable(name)) { "name $name" }
        put(at, mon.withChanges(nickname = Gen3Names.encode(name, 10)))
    }

    /** Whether the save's trainer is this Pokemon's OT: same IDs and the same name. */
    override fun isOwn(mon: SaveMon): Boolean {
        val data = data
        // A name runs up to its 0xFF terminator.
        fun name(bytes: ByteArray): List<Byte> = bytes.takeWhile { it != 0xFF.toByte() }
        // Both the trainer ID and the secret ID have to match before the name is checked.
        if (mon.otTid != data.trainerId || mon.otSid != data.secretId) return false
        val otName = (mon as? Gen3BoxMon)?.otNameBytes ?: return false
        // Only the first 7 bytes of the trainer name are compared.
        return name(otName) == name(data.trainerNameBytes.copyOf(7))
    }

    /**
     * Find a personality that gives the Pokemon what is asked for, or refuse, for
     * the request that no Pokemon can carry.
     */
    override fun reroll(at: MonRef, nature: Int?, shiny: Boolean?, gender: Gen3Gender?, abilityNum: Int?) {
        val (mon, _) = editable(at)
        // Natures run 0 to 24.
        nature?.let { require(it in 0 until 25) { "nature $it" } }
        abilityNum?.let {
            require(it in rules.abilities(mon.species).indices) { "ability $it" }
        }
        // A null result means no personality meets every request, and the edit is refused.
        val pid = Gen3Personality.find(mon, nature, shiny, gender, abilityNum)
            ?: refuse(tr("No Pokémon like that can exist"))
        // Two abilities means the species' first two entries differ.
        val twoAbilities = rules.abilities(mon.species).take(2).distinct().size == 2
        val ability = abilityNum ?: mon.abilityNum
        // The ability actually stored. Without a personality-driven ability, the request stands.
        // Otherwise the found personality decides, unless the hidden ability is asked for.
        val asked = when {
            !rules.abilityFromPersonality -> ability
            // The hidden ability is kept by its own bit, not the personality.
            rules.hiddenAbilityBit && ability == 2 -> 2
            // With two abilities, the personality's low bit picks one.
            twoAbilities -> (pid and 1L).toInt()
            rules.hiddenAbilityBit -> 0
            else -> mon.abilityNum
        }
        // The ability is written first, then the record is read back so that withPersonality works
        // on bytes that already carry it.
        put(at, Gen3BoxMon.read(mon.withChanges(abilityNum = asked), 0, rules).withPersonality(pid))
    }

    // ===== boxes ================================================================

    override fun renameBox(box: Int, name: String) {
        require(box in 0 until f.boxes)
        require(name.isNotBlank() && name.length <= 8 && Gen3Names.encodable(name)) { "box name $name" }
        // Each box name takes 9 bytes, and a name of up to 8 characters is encoded into that
        // space.
        Gen3Names.encode(name, 9).copyInto(
            storage,
            Gen3SaveData.boxNamesOff(f.boxes) + box * 9,
        )
    }

    /**
     * Reorder a box in place: eggs after the others, Bad Eggs after those, and
     * the empty slots at the end.
     */
    override fun sortBox(box: Int, by: BoxSort, name: (SaveMon) -> String) {
        // A box has 30 slots.
        val slots = (0 until 30).map { BoxSlot(box, it) }
        // The raw encrypted records are kept with their decoded view, so sorting moves bytes
        // without re-encoding.
        val before = slots.map { record(it) to data.mon(it) }
        val live = before.filter { !it.second.isEmpty }
        // Bad Eggs aren't sorted; they follow the sorted Pokemon.
        val (sortable, walled) = live.partition { !it.second.isBadEgg }
        val sorted = when (by) {
            // False sorts before true, so eggs go last. Species without a National number sort as
            // 999, after the rest.
            BoxSort.DEX -> sortable.sortedWith(compareBy(
                { it.second.isEgg }, { rules.nationalDex(it.second.species) ?: 999 },
                { -it.second.level }))
            BoxSort.NAME -> sortable.sortedWith(compareBy(
                { it.second.isEgg }, { name(it.second) }))
            BoxSort.LEVEL -> sortable.sortedWith(compareBy(
                { it.second.isEgg }, { -it.second.level },
                { rules.nationalDex(it.second.species) ?: 999 }))
        } + walled
        // Slots past the sorted list are zeroed, which packs the empty slots at the end.
        slots.forEachIndexed { i, slot ->
            (sorted.getOrNull(i)?.first ?: ByteArray(80))
                .copyInto(storage, Gen3SaveData.recordOff(slot))
        }
    }

    /** Let a Pokemon go. Eggs and Bad Eggs are refused. */
    override fun release(at: BoxSlot) {
        val mon = data.mon(at)
        require(!mon.isEmpty && !mon.isBadEgg) { "nothing to release at $at" }
        // An egg stays, and the slot is emptied only for a Pokemon that has hatched.
        refuseIf(mon.isEgg) { tr("An egg can't be released") }
        putRecord(at, ByteArray(80))
    }

    // ===== the Pokedex =========================================================

    /** Every species with a National number, only the regional ones when asked. */
    fun allSpecies(regionalOnly: Boolean): List<Int> =
        (1 until rules.eggSpecies).filter {
            // This covers species below the egg species that have a National number in range.
            val n = rules.nationalDex(it)
            n != null && n in 1..rules.nationalCount && (!regionalOnly || rules.inRegionalDex(it))
        }

    /** Seen, and caught too when [caught] is set. */
    fun markDex(species: Iterable<Int>, caught: Boolean) {
        for (s in species) {
            val n = rules.nationalDex(s)?.takeIf { it in 1..rules.nationalCount } ?: continue
            setDexBit(seenBlock, seenOff, n)
            setDexBit(saveBlock1, f.seen1Off, n)
            setDexBit(saveBlock1, f.seen2Off, n)
            // The owned bit is set only when missing, and seen is always set.
            if (caught && !dexBit(ownedBlock, ownedOff, n)) setDexBit(ownedBlock, ownedOff, n)
        }
    }

    /** List every Pokemon in the party and the PC as caught. */
    override fun registerOwned() {
        // Empty slots, eggs and Bad Eggs are skipped, and the rest go through markCaught.
        for (mon in data.party.map { it.mon } + data.boxes.flatMap { it.mons }) {
            if (!mon.isEmpty && !mon.isEgg && !mon.isBadEgg)
                markCaught(mon.species, mon.personality)
        }
    }

    /** Mark every species, only the regional ones while the National Dex is locked. */
    override fun markAllDex(caught: Boolean) = markDex(allSpecies(!nationalDex), caught)

    override var money: Long get() = data.money
        set(value) = setMoneyTo(value)

    override val playTime: String get() = data.playTime

    /**
     * These are eight consecutive flags from the format's badge flag. There is no count where the
     * format has none.
     */
    override val badges: Pair<Int, Int>?
        get() = Gen3WebSheet.badgeFlag(file.format)?.let { flag ->
            val data = data
            (0 until 8).count { data.flag(it + flag) } to 8
        }

    override val pockets: List<SavePocket>
        get() {
            val data = data
            return POCKETS.map { (kind, pocket) ->
                SavePocket(kind, file.format.pocket(pocket).slots, data.pocket(pocket))
            }
        }

    /** Which bag pocket a pocket kind is on Gen 3. */
    private fun bagPocket(kind: PocketKind): BagPocket =
        POCKETS.firstOrNull { it.first == kind }?.second
            ?: throw IllegalArgumentException("no $kind pocket in Gen 3")

    private val POCKETS: List<Pair<PocketKind, BagPocket>> =
        ALL_POCKETS.filter { (_, pocket) -> file.format.pockets.any { it.pocket == pocket } }

    override val canWriteNames: Boolean get() = true

    override val canEditItems: Boolean get() = true

    override fun stackMax(kind: PocketKind, item: Int): Int =
        file.format.stackMax(bagPocket(kind), item, rules::isHm)

    /** Key items and HMs keep the count they have. */
    override fun fixedStack(kind: PocketKind, item: Int): Boolean =
        kind == PocketKind.KEY || (kind == PocketKind.TMHM && rules.isHm(item))

    /**
     * Key items can't be added, so the list is empty.
     */
    override fun addable(kind: PocketKind): List<Int> =
        if (kind == PocketKind.KEY) emptyList() else rules.bagItems(bagPocket(kind))

    override val maxMoney: Long get() = 999_999L

    override fun tmMove(item: Int): Int? = rules.tmHmMove(item)

    override val dex: DexSummary
        get() = data.dexCounts.let {
            DexSummary(
                if (file.format.kanto) "KANTO" else "HOENN",
                it.regionalSeen,
                it.regionalCaught,
                it.seen,
                it.caught,
                nationalDex,
            )
        }

    // ===== trainer items =======================================================

    override val boxNameMax: Int get() = 8

    override fun setQuantity(kind: PocketKind, index: Int, quantity: Int) =
        setQuantity(bagPocket(kind), index, quantity)

    override fun addItem(kind: PocketKind, item: Int, quantity: Int) =
        addItem(bagPocket(kind), item, quantity)

    // ===== distributions =========================================================

    /** Give an event's key item and set the flags that go with it. */
    fun giveEvent(event: Gen3Event) {
        require(f in event.formats) { "${event.name} isn't in ${f.label}" }
        // An event is given only while it is still available on this save.
        refuseIf(eventState(event) != Gen3Event.State.AVAILABLE) { tr("This save has that already") }
        val pocket = data.pocket(BagPocket.KEY)
        refuseIf(pocket.size >= f.pocket(BagPocket.KEY).slots) { tr("The key items pocket is full") }
        // The key pocket isn't sorted, so the event item goes after the existing stacks.
        writePocket(BagPocket.KEY, pocket + ItemStack(event.item, 1))
        // Flags are set only after the item has been placed.
        for (flag in event.setFlags(f)) setFlag(flag)
    }

    /** What this save makes of [event], for drawing its row. */
    fun eventState(event: Gen3Event): Gen3Event.State = event.state(f, data)

    // ===== the Pokemon's bag =====================================================

    /** Give or take a held item; a Pokemon holding mail keeps it. */
    override fun setHeldItem(at: MonRef, item: Int) {
        val (mon, _) = editable(at)
        require(item == 0 || item == mon.heldItem || item in rules.holdable()) { "item $item can't be held" }
        // An item can't be given or taken while the current one is mail.
        require(mon.heldItem !in MAIL_ITEMS) {
            "mail stays with its letter"
        }
        put(at, mon.withChanges(heldItem = item))
    }

    /**
     * Set the moves. A move the Pokemon already knew keeps its PP and PP Ups;
     * a new one starts at its base PP.
     */
    override fun setMoves(at: MonRef, moves: List<Int>) {
        val (mon, level) = editable(at)
        // One to four moves, all distinct, each a valid move number.
        require(moves.size in 1..4 && moves.all { it in 1..rules.lastMove } && moves.toSet().size == moves.size) { "moves $moves" }
        val current = mon.moves
        // The learnset is looked up only when a requested move isn't already known.
        val kept = lazy { rules.learnable(mon.species, level) }
        moves.forEach { require(it in current || it in kept.value) { "a move ${mon.species} can't learn" } }
        // Unused move slots stay 0, with 0 PP and no PP Ups.
        val newMoves = IntArray(4)
        val newPp = IntArray(4)
        var bonus = 0
        moves.forEachIndexed { i, m ->
            newMoves[i] = m
            val old = current.indexOf(m)
            if (old >= 0) {
                newPp[i] = mon.pp[old]
                // PP Ups take two bits per move slot. A move moving from slot 2 to slot 0 carries
                // (bonuses shr 4) and 3 into bits 0–1.
                bonus = bonus or (((mon.ppBonuses shr (old * 2)) and 3) shl (i * 2))
            } else newPp[i] = rules.basePp(m)
        }
        put(at, mon.withChanges(moves = newMoves, pp = newPp, ppBonuses = bonus))
    }
}
