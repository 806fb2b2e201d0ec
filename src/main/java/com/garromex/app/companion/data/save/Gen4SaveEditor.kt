/*
 * Edits a Gen 4 save by changing private copies of its general and PC blocks, so nothing reaches
 * the file until `build` writes both copies back through `file.withBlocks`. Every read goes
 * through `data`, which wraps the current copies in a new `Gen4SaveData`. The bag, money, badges
 * and dex are read and written as raw little fields at `Gen4Layout` offsets in the general copy. A
 * mon edit follows one path: `editable` reads and vets the mon, `withChanges` builds a new
 * 136-byte record, and `put` stores it in the PC or rebuilds its encrypted party block. `snapshot`
 * and `restore` copy both blocks in the fixed order general then PC.
 */
package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen4Text
import com.garromex.app.companion.i18n.tr

/**
 * Editable Gen 4 save: bag, money, dex and Pokémon, edited in copies of the general and
 * PC blocks that [build] writes back into the file.
 */
class Gen4SaveEditor(
    val file: Gen4SaveFile,
    val game: Gen4GameData,
) : MonSaveEditor, TrainerBagEditor {

    /**
     * Read through `file` on each use, so every offset below comes from the file's own layout.
     */
    private val l: Gen4Layout get() = file.layout
    /**
     * Working copy of the general block; all bag, money, dex and party edits land here.
     */
    private val general: ByteArray = file.general.copyOf()
    /**
     * Working copy of the PC block; box records and box names are edited here.
     */
    private val pc: ByteArray = file.pc.copyOf()

    /**
     * Language codes 1 and 8 get a 5-character limit unless the game has an origin record; every
     * other case, including a null mon, gets 10.
     */
    override fun nicknameMax(at: MonRef): Int =
        if (game.originRecord || monAt(at)?.language !in setOf(1, 8)) 10 else 5

    override fun canWrite(text: String): Boolean = Gen4Text.encode(text) != null

    private fun refuseIf(condition: Boolean, why: () -> String) {
        if (condition) throw SaveEditRefused(why())
    }

    /**
     * Built fresh on each access, so it always reflects edits made so far, and a value held across
     * an edit goes stale.
     */
    override val data: Gen4SaveData get() = Gen4SaveData(game, general, pc, l)
    /**
     * Compares the copies with the file's blocks, so an edit that is later undone by hand counts
     * as unchanged.
     */
    override val changed: Boolean get() = !general.contentEquals(file.general) || !pc.contentEquals(file.pc)
    /**
     * Starts again from the unedited file blocks, dropping every edit held here.
     */
    override fun fresh(): MonSaveEditor = Gen4SaveEditor(file, game)

    override fun snapshot() = EditorSnapshot(listOf(general.copyOf(), pc.copyOf()))

    override fun restore(snapshot: EditorSnapshot) {
        // Relies on the snapshot listing general before PC, the order `snapshot` writes them in.
        snapshot.parts.zip(listOf(general, pc)).forEach { (saved, live) -> saved.copyInto(live) }
    }

    override fun build(): ByteArray = file.withBlocks(general, pc)

    override val canWriteNames: Boolean get() = true
    override val boxNameMax: Int get() = 8

    /**
     * Eleven 16-bit cells, so at most ten codes fit before the terminator.
     */
    fun nameCodesFor(name: String): ByteArray = nameCodes(name, 11)

    /** A name as `chars` 16-bit character codes, ended by 0xFFFF. */
    private fun nameCodes(name: String, chars: Int): ByteArray {
        // A null from `Gen4Text.encode` means the text has no character codes and is rejected.
        val codes = Gen4Text.encode(name) ?: throw IllegalArgumentException("can't write \"$name\"")
        // Strictly less, so the 0xFFFF terminator always has a cell; with 11 cells a 10-code name
        // fills 20 bytes and the terminator the last 2.
        require(codes.size < chars) { "too long" }
        // Cells after the terminator stay zero.
        return ByteArray(chars * 2).apply {
            codes.forEachIndexed { i, v -> putU16(this, i * 2, v) }
            putU16(this, codes.size * 2, 0xFFFF)
        }
    }

    override fun renameBox(box: Int, name: String) {
        // A box name takes 20 cells, 40 bytes, so box 3's name starts 120 bytes past `boxNames`.
        require(box in 0 until l.boxCount)
        require(name.isNotBlank() && name.length <= boxNameMax) { "box name $name" }
        // Writes 40 bytes, which also clears any old, longer name.
        nameCodes(name, 20).copyInto(pc, l.boxNames + box * 40)
    }

    override fun setNickname(at: MonRef, name: String) {
        // The level from `editable` isn't needed here.
        val (mon, _) = editable(at)
        require(isOwn(mon)) { "only its OT renames it" }
        require(name.isNotBlank() && name.length <= nicknameMax(at)) { "name $name" }
        // The nicknamed flag is cleared when the new name matches the species name, so typing the
        // species name back removes the nickname.
        val g = name != game.speciesName(mon.species)
        put(at, mon.withChanges(nickname = nameCodes(name, 11), nicknamed = g))
    }

    override val canEditItems: Boolean get() = true
    /**
     * HMs are capped at one and TM pocket stacks at 99; every other stack is capped at 999.
     */
    override fun stackMax(kind: PocketKind, item: Int): Int =
        if (item in HMS) 1 else if (kind == PocketKind.TMHM) 99 else 999

    /** Key items and HMs keep their stacks as they are. */
    override fun fixedStack(kind: PocketKind, item: Int) =
        kind == PocketKind.KEY || item in HMS

    /** Every item that files into the pocket, HMs and unnamed items left out. */
    override fun addable(kind: PocketKind): List<Int> {
        // The key pocket has nothing to offer.
        if (kind == PocketKind.KEY) return emptyList()
        // Item 0 is the empty slot, so the search starts at 1.
        return (1 until game.itemCount).filter {
            game.fieldPocket(it) == kind.ordinal && it !in HMS && game.itemName(it) != null
        }
    }

    override fun tmMove(item: Int) = game.tmMove(item)

    // Each pocket's slots follow the previous pocket's, four bytes a slot.
    private val pocketOffsets: IntArray = run {
        // Example: with the bag at offset B and a first pocket of 165 slots, the second pocket
        // starts at B + 660.
        var offset = l.bag
        // `also` yields the running offset before adding this pocket's size, so each entry is its
        // pocket's start.
        IntArray(l.pocketSizes.size) { i -> offset.also { offset += l.pocketSizes[i] * 4 } }
    }

    /**
     * Each slot is read as [item id, quantity]; edits change these arrays and only `writeSlots`
     * stores them.
     */
    private fun slots(p: Int): MutableList<IntArray> =
        MutableList(l.pocketSizes[p]) { i ->
            val off = pocketOffsets[p] + i * 4
            intArrayOf(u16(general, off), u16(general, off + 2))
        }

    /**
     * Writes back every slot in order, empty ones too, so a packed or sorted list replaces the
     * pocket.
     */
    private fun writeSlots(p: Int, s: List<IntArray>) = s.forEachIndexed { i, slot ->
        val off = pocketOffsets[p] + i * 4; putU16(general, off, slot[0]); putU16(general, off + 2, slot[1])
    }

    /**
     * Moves emptied slots (quantity 0) to the back and keeps the filled ones in order. Example:
     * [empty, A, B] becomes [A, empty, B], then [A, B, empty].
     */
    private fun compact(s: MutableList<IntArray>) {
        val n = s.size
        for (i in 0 until n - 1) for (j in i + 1 until n)
            if (s[i][1] == 0) { val t = s[i]; s[i] = s[j]; s[j] = t }
    }

    /**
     * Packs filled slots to the front in rising item id, with empty slots last.
     */
    private fun sort(s: MutableList<IntArray>) {
        val n = s.size
        for (i in 0 until n - 1) for (j in i + 1 until n)
            if (s[i][1] == 0 || (s[j][1] != 0 && s[i][0] > s[j][0])) { val t = s[i]; s[i] = s[j]; s[j] = t }
    }

    /**
     * Collects filled stacks from every pocket but key items and mail, without HMs or duplicates,
     * as the items a mon may be given.
     */
    override fun holdable(): List<Int> =
        // Key items and mail aren't offered to hold.
        (POCKET_ORDER.indices).filter {
            // Indexes of POCKET_ORDER are the save's pocket numbers, so `slots(it)` reads that
            // pocket.
            POCKET_ORDER[it] != FIELD_KEY_ITEMS && POCKET_ORDER[it] != FIELD_MAIL
        }.flatMap { slots(it).filter { s -> s[0] != 0 && s[1] > 0 }.map { s -> s[0] } }
            .filter { it !in HMS }.distinct()

    /**
     * Removes one item from its own pocket; false when the item files into no pocket or no stack
     * holds it.
     */
    private fun takeOne(item: Int): Boolean {
        val p = pocketOf(item) ?: return false
        val s = slots(p)
        val slot = s.firstOrNull { it[0] == item && it[1] >= 1 } ?: return false
        // A stack that reaches zero becomes an empty slot, which `compact` then packs to the back.
        if (--slot[1] == 0) slot[0] = 0
        compact(s); writeSlots(p, s); return true
    }

    /**
     * Maps the item's field pocket id to its place in POCKET_ORDER; null when the item has no
     * field pocket or the id isn't listed.
     */
    private fun pocketOf(item: Int): Int? =
        game.fieldPocket(item)?.let { POCKET_ORDER.indexOf(it) }?.takeIf { it >= 0 }

    /**
     * Adds one item to its pocket's existing stack or, failing that, to the first fully empty
     * slot.
     */
    private fun addOne(item: Int): Boolean {
        val p = pocketOf(item) ?: return false
        // Same caps as `stackMax`, except that HMs get no cap of their own here.
        val max = if (POCKET_ORDER[p] == FIELD_TMHMS) 99 else 999
        val s = slots(p)
        // Only a slot with both id and quantity zero counts as free here.
        val slot = s.firstOrNull { it[0] == item } ?: s.firstOrNull { it[0] == 0 && it[1] == 0 }
        // False when the pocket is full or the stack is already at its cap, for example 99 of a
        // TM.
        if (slot == null || slot[1] + 1 > max) return false
        slot[0] = item; slot[1]++
        if (POCKET_ORDER[p] == FIELD_TMHMS || POCKET_ORDER[p] == FIELD_BERRIES) sort(s)
        // Other pockets keep the order they had, the new item going where the free slot was.
        writeSlots(p, s); return true
    }

    /**
     * A 32-bit field 0x14 bytes into the trainer data.
     */
    override var money: Long
        get() = u32(general, l.trainer + 0x14)
        set(value) { require(value in 0..MAX_MONEY) { "money $value" }; putU32(general, l.trainer + 0x14, value) }
    /**
     * Setting `money` outside 0..MAX_MONEY fails the `require`.
     */
    override val maxMoney: Long get() = MAX_MONEY

    /**
     * Counts the set bits in one byte of the trainer data, one bit per badge.
     */
    private fun badgeBits(i: Int) = Integer.bitCount(general[l.trainer + i].toInt() and 0xFF)
    /**
     * The JOHTO layout adds a second badge byte at 0x1F and reports out of 16; any other region
     * reads only 0x1A, out of 8.
     */
    override val badges: Pair<Int, Int>
        get() {
            // HG/SS keep their sixteen badges in two bytes.
            return if (l.region == "JOHTO") Pair(badgeBits(0x1A) + badgeBits(0x1F), 16)
            else Pair(badgeBits(0x1A), 8)
        }
    /**
     * No play time is read from this save.
     */
    override val playTime: String? get() = null

    /**
     * -1 when the pocket kind has no place in POCKET_ORDER.
     */
    private fun structPocket(kind: PocketKind): Int = POCKET_ORDER.indexOf(kind.ordinal)

    /**
     * Lists only pocket kinds the save has, each with its slot count and its filled stacks in slot
     * order.
     */
    override val pockets: List<SavePocket>
        get() = PocketKind.entries.filter { structPocket(it) >= 0 }.map { kind ->
            val p = structPocket(kind)
            val size = l.pocketSizes[p]
            val items = slots(p).filter { it[0] != 0 && it[1] > 0 }.map { ItemStack(it[0], it[1]) }
            SavePocket(kind, size, items)
        }

    override fun setQuantity(kind: PocketKind, index: Int, quantity: Int) {
        // The pocket's place in the save's slot order, not the kind's ordinal.
        val p = structPocket(kind)
        val s = slots(p)
        val filled = s.filter { it[0] != 0 && it[1] > 0 }
        // `index` counts filled stacks only, matching `pockets`. Example: with slots [A, empty,
        // B], index 1 is B.
        require(index >= 0 && index < filled.size) { "no stack $index in $kind" }
        // `filled` holds the same arrays as `s`, so changing the slot changes `s`.
        val slot = filled[index]
        if (quantity == 0) {
            require(!fixedStack(kind, slot[0])) { "item ${slot[0]} stays" }
            slot[0] = 0; slot[1] = 0
            // Packing keeps filled stacks contiguous, so later indexes stay in step with
            // `pockets`.
            compact(s)
        } else {
            // Fixed stacks (key items, HMs) never change quantity.
            require(!fixedStack(kind, slot[0]) && quantity in 1..stackMax(kind, slot[0])) {
                "$quantity of item ${slot[0]}"
            }
            slot[1] = quantity
        }
        writeSlots(p, s)
    }

    override fun addItem(kind: PocketKind, item: Int, quantity: Int) {
        // `addable` already leaves out key items, HMs and unnamed items.
        require(item in addable(kind) && quantity in 1..stackMax(kind, item)) { "$quantity of item $item in $kind" }
        val p = structPocket(kind)
        val s = slots(p)
        // One stack per item; raising an existing stack goes through `setQuantity` instead.
        require(s.none { it[0] == item && it[1] > 0 }) { "$item is in the bag already" }
        // Unlike `addOne`, a slot with only one of id or quantity zero also counts as free.
        val slot = s.firstOrNull { it[0] == 0 || it[1] == 0 } ?: throw IllegalArgumentException("$kind is full")
        slot[0] = item; slot[1] = quantity
        // TMs and berries are kept in item id order; other pockets append.
        if (kind == PocketKind.TMHM || kind == PocketKind.BERRIES) sort(s)
        writeSlots(p, s)
    }

    /**
     * Species 1 is bit 0. Example: species 25 gives i = 24, byte 3 of the field, bit 0.
     */
    private fun dexBit(off: Int, species: Int): Boolean {
        val i = species - 1
        return (general[l.dex + off + i / 8].toInt() shr (i % 8) and 1) == 1
    }

    override val dex: DexSummary
        get() {
            // The national counts take every species in `dexIds`; the regional ones only those
            // `inRegional` accepts.
            var regSeen = 0; var regCaught = 0; var natSeen = 0; var natCaught = 0
            for (species in game.dexIds) {
                // `l.dexSeen` is a layout offset, while the caught field is always at offset 4.
                val s = dexBit(l.dexSeen, species); val c = dexBit(DEX_CAUGHT, species)
                if (s) natSeen++; if (c) natCaught++
                if (inRegional(species)) { if (s) regSeen++; if (c) regCaught++ }
            }
            // Games without a regional dex report no region.
            return DexSummary(if (game.regional.isEmpty()) null else l.region, regSeen, regCaught, natSeen, natCaught, hasNational)
        }

    /** True once the save carries the national dex. */
    private val hasNational: Boolean get() = general[l.dex + l.dexNational].toInt() != 0

    /** True once the save's Pokédex is the national one. */
    val nationalDex: Boolean get() = hasNational

    /** True once the player has caught this Pokémon; species outside the national dex read false. */
    fun caughtInDex(species: Int): Boolean =
        game.nationalDex(species) != null && dexBit(DEX_CAUGHT, species)

    /** The species the save's Pokédex offers: the regional ones only while no national dex is open. */
    fun dexSpecies(): List<Int> =
        game.dexIds.filter { hasNational || game.regional.isEmpty() || inRegional(it) }

    /**
     * `regional` is indexed by species; a missing entry or a 0 means outside the regional dex.
     */
    private fun inRegional(species: Int) = (game.regional.getOrNull(species) ?: 0) != 0

    /** Registers every owned mon, party and boxes, as caught. */
    override fun registerOwned() {
        // Read once, so every mon here comes from the same view even as `registerCaught` changes
        // the dex.
        val d = data
        // Every box has 30 slots; empty ones are skipped below.
        val boxed = (0 until l.boxCount).flatMap { box ->
            (0 until 30).map { d.mon(BoxSlot(box, it)) }
        }
        // Party mons come first, then the boxes in order.
        for (mon in d.partyMons.map { it.mon as Gen4BoxMon } + boxed) {
            if (!mon.isEmpty && !mon.isEgg && !mon.isBadEgg) registerCaught(mon)
        }
    }

    /** Marks every offered species seen, and caught too when [caught] is set. */
    override fun markAllDex(caught: Boolean) {
        // With no national dex and a regional list, only regional species are marked.
        val national = hasNational || game.regional.isEmpty()
        for (species in game.dexIds) {
            if (!national && !inRegional(species)) continue
            // All bit offsets below are relative to the dex base.
            val d = l.dex
            // A newly seen species takes its gender bits from its ratio and its first form.
            if (!dexBit(l.dexSeen, species)) {
                // Only an all-female ratio (254) gets female; genderless and mixed species are
                // marked male.
                val gender = if (game.genderRatio(species) == 254) Gen3Gender.FEMALE else Gen3Gender.MALE
                // Both gender bits get the same value, as for a first sighting in `seenGender`.
                setBit(d, species, l.dexGender0, gender == Gen3Gender.FEMALE)
                setBit(d, species, l.dexGender1, gender == Gen3Gender.FEMALE)
                when (species) {
                    PICHU -> appendSeenFormOf(species, 0, gender)
                    UNOWN -> appendUnown(0, caught = false)
                    DEOXYS, ROTOM, GIRATINA, SHAYMIN, BURMY, WORMADAM, SHELLOS, GASTRODON ->
                        appendSeenFormOf(species, 0, gender)
                    else -> {}
                }
                // Seen is set after the form writes, while `appendSeenForm` still sees the species
                // as unseen.
                setBit(d, species, l.dexSeen, true)
            }
            // Already caught species keep their language and form data.
            if (!caught || dexBit(DEX_CAUGHT, species)) continue
            // Unown's caught list gets letter 0, and only when the layout has that list.
            if (species == UNOWN && l.dexUnownCaught >= 0) appendUnown(0, caught = true)
            // The game language's bit is added; other language bits stay.
            val bit = listOf(1, 2, 3, 5, 4, 7).indexOf(game.gameLanguage)
            // A language outside the list, or a layout with no language byte for the species, gets
            // no bit.
            val o = l.languageByte(species); if (bit >= 0 && o >= 0) {
                general[o + d] = (general[o + d].toInt() or (1 shl bit)).toByte()
            }
            // Caught lives at the fixed DEX_CAUGHT offset.
            setBit(d, species, DEX_CAUGHT, true)
        }
    }

    private fun setBit(dex: Int, species: Int, offset: Int, value: Boolean) {
        // Example: species 9 gives byte offset 1 and mask 1 shl 0, bit 0 of the second byte.
        val byte = dex + offset + (species - 1) / 8; val mask = 1 shl ((species - 1) % 8)
        general[byte] = ((if (value) general[byte].toInt() or mask
            else general[byte].toInt() and mask.inv()) and 0xFF).toByte()
    }

    override fun setHeldItem(at: MonRef, item: Int) {
        // Eggs and Bad Eggs are refused by `editable`.
        val (mon, _) = editable(at)
        if (item == mon.heldItem) return
        // A mon holding mail keeps it, so nothing changes.
        refuseIf(game.isMail(mon.heldItem)) { tr("Mail stays with its letter") }
        require(item == 0 || item in holdable()) { "item $item isn't in the bag" }
        // The general block before any bag change, so both failures below can undo what was done.
        val bag = general.copyOf()
        // Takes the new item out of the bag first.
        if (item != 0 && !takeOne(item)) {
            bag.copyInto(general); throw IllegalArgumentException("item $item isn't in the bag")
        }
        // Then the old item goes back; if its pocket is full the taken item is restored as well.
        if (mon.heldItem != 0 && !addOne(mon.heldItem)) {
            bag.copyInto(general); throw SaveEditRefused(tr("The bag has no room for it"))
        }
        // The bag changes are kept only once the mon is written.
        put(at, mon.withChanges(heldItem = item))
    }

    /**
     * Returns the item through the same stack and sort rules as a swap in `setHeldItem`.
     */
    internal fun returnToBag(item: Int) = addOne(item)

    /**
     * The party count is a 32-bit field four bytes into the party data.
     */
    private val partyCount: Int get() = u32(general, l.party + 4).toInt()

    /**
     * Each party entry is 0xEC (236) bytes: the 136-byte record, then a 100-byte encrypted party
     * block.
     */
    private fun partyOff(i: Int) = l.partyMons + i * 0xEC

    /** The mon at a location, if any. */
    override fun monAt(at: MonRef): Gen4BoxMon? = data.mon(at)?.first

    /** A slot's whole record, blocks A-D — what moving or releasing carries. */
    private fun record(at: BoxSlot): ByteArray {
        // 136 bytes from the record's offset, the stored box record.
        val o = Gen4SaveData.recordOff(at, l)
        return pc.copyOfRange(o, o + 136)
    }

    private fun putRecord(at: BoxSlot, bytes: ByteArray) {
        // Only the bytes given are written; callers pass 136-byte records.
        bytes.copyInto(pc, Gen4SaveData.recordOff(at, l))
    }

    /** Healthy mons in the others — a Bad Egg doesn't battle, so it doesn't count. */
    private fun aliveExcept(except: Int): Int =
        data.partyMons.withIndex().count { (i, it) ->
            i != except && !it.mon.isEgg && !it.mon.isBadEgg && it.hp > 0
        }

    /** Write a mon into a party slot: its record and its encrypted party block. */
    private fun writePartyMon(index: Int, record: ByteArray, keep: ByteArray? = null) {
        // Everything goes into the general block, at this party entry.
        val off = partyOff(index)
        // The mon is read from the record so level and stats follow the record being written.
        val m = Gen4BoxMon.read(record, 0, game)
        // The kept slot's decrypted party block, or a blank one carrying empty mail.
        val partyBlock = if (keep != null) {
            // The kept block sits after the 136-byte record and is decrypted with the kept
            // record's first four bytes.
            Gen4BoxMon.cryptParty(keep, 136, u32(keep, 0))
        } else {
            ByteArray(100).also {
                // When no party mon is free of mail, `blankMail` is null and the mail area stays
                // zero.
                blankMail()?.copyInto(it, MAIL, 0, MAIL_SIZE)
            }
        }
        // Level is clamped to 1..100 before stats are worked out.
        val level = m.level.coerceIn(1, 100)
        val stats = game.stats(m, level)
        // Read before the level byte lands, so the old max is still there to scale from.
        val oldMax = u16(partyBlock, 8)
        // Current HP sits at offset 6, the HP stat at 8.
        val oldCurrent = u16(partyBlock, 6)
        // Level is stored at offset 4 of the party block.
        partyBlock[4] = level.toByte()
        // Damage carries over when HP is kept. Example: 30 of 40 HP and a new max of 45 gives 30 +
        // 45 - 40 = 35, clamped to 1..45.
        val hp = when {
            m.isEgg -> 0
            // Shedinja gets 1 HP unless a kept block already showed it fainted.
            m.species == game.shedinja -> if (keep != null && oldCurrent == 0) 0 else 1
            // A new slot, or a kept block with no stats at all, starts at full HP.
            keep == null || (oldCurrent == 0 && oldMax == 0) -> stats[0]
            // A fainted mon stays fainted.
            oldCurrent == 0 -> 0
            else -> (oldCurrent + stats[0] - oldMax).coerceIn(1, stats[0])
        }
        putU16(partyBlock, 6, hp)
        // Six stats from offset 8, two bytes each; eggs get all zeros.
        for (j in 0 until 6) putU16(partyBlock, 8 + j * 2, if (m.isEgg) 0 else stats[j])
        // The record part is stored unencrypted as given.
        record.copyInto(general, off, 0, 136)
        // The party block is encrypted with the new record's personality, so a block carried over
        // from another mon is re-keyed.
        Gen4BoxMon.cryptParty(partyBlock, 0, m.personality)
            .copyInto(general, off + 136)
        // A newly filled slot starts without aprijuice.
        if (keep == null && l.aprijuice >= 0) {
            // Five aprijuice bytes a party slot, cleared only when the layout has the field.
            for (k in 0 until 5) general[l.aprijuice + index * 5 + k] = 0
        }
    }

    /** The mail area of the first party mon that holds no mail. */
    private fun blankMail(): ByteArray? {
        // The first party mon not holding mail lends its mail area; null when every party mon
        // holds mail or the party is empty.
        val held = data.partyMons.withIndex().firstOrNull { !game.isMail(it.value.mon.heldItem) } ?: return null
        // Decrypts that mon's party block in place of a copy kept elsewhere, reading it from the
        // general block.
        val block = Gen4BoxMon.cryptParty(
            general, partyOff(held.index) + 136, held.value.mon.personality,
        )
        return block.copyOfRange(MAIL, MAIL + MAIL_SIZE)
    }

    /** Close the gap a party mon leaves and clear the last slot. */
    private fun removePartyMon(index: Int) {
        // Read before the shift, since the count is lowered last.
        val count = partyCount
        val ap = l.aprijuice
        for (i in index until count - 1) {
            // Each later entry moves down one slot, record and party block together. Example:
            // removing slot 1 of 4 moves 2 to 1 and 3 to 2.
            general.copyInto(general, partyOff(i), partyOff(i + 1), partyOff(i + 1) + 0xEC)
            // Aprijuice moves with its entry.
            if (ap >= 0) general.copyInto(general, ap + i * 5, ap + (i + 1) * 5, ap + (i + 1) * 5 + 5)
        }
        val blank = ByteArray(0xEC)
        // The freed last slot gets an empty record.
        Gen4BoxMon.emptyRecord().copyInto(blank)
        // And an all-zero party block encrypted with key 0.
        Gen4BoxMon.crypt(ByteArray(100), 0, 100, 0L).copyInto(blank, 136)
        blank.copyInto(general, partyOff(count - 1))
        if (ap >= 0) for (k in 0 until 5) general[ap + (count - 1) * 5 + k] = 0
        // The count drops by one only after the entries have moved.
        putU32(general, l.party + 4, (count - 1).toLong())
    }

    /**
     * Copies the whole 236-byte entry, record and party block.
     */
    private fun partyBytes(i: Int) = general.copyOfRange(partyOff(i), partyOff(i) + 0xEC)

    /** Moves or swaps mons between party and PC slots. */
    override fun move(from: MonRef, to: MonRef) {
        // Moving a slot onto itself changes nothing.
        if (from == to) return
        when {
            // PC to PC is a plain swap of 136-byte records, so an empty target simply takes the
            // mon.
            from is MonRef.Pc && to is MonRef.Pc -> {
                val a = data.mon(from.at); val b = data.mon(to.at)
                refuseIf(a.isEmpty || a.isBadEgg) { "nothing movable there" }
                refuseIf(!b.isEmpty && b.isBadEgg) { "a Bad Egg sits there" }
                // `r` is copied before the first write, so the swap loses nothing.
                val r = record(from.at); putRecord(from.at, record(to.at)); putRecord(to.at, r)
            }
            from is MonRef.Party && to is MonRef.Party -> {
                val n = partyCount
                refuseIf(from.index >= n) { "nothing there" }
                // A target past the party goes to the last filled slot, so the party stays packed.
                val j = to.index.coerceAtMost(n - 1)
                if (j == from.index) return
                // Whole entries are swapped, so HP, stats and mail travel with each mon.
                val a = partyBytes(from.index); val b = partyBytes(j)
                b.copyInto(general, partyOff(from.index)); a.copyInto(general, partyOff(j))
                // Aprijuice entries follow their slot.
                val ap = l.aprijuice
                if (ap >= 0) {
                    val rider = general.copyOfRange(ap + from.index * 5, ap + from.index * 5 + 5)
                    // Copies within the same array; `rider` holds the first slot's bytes so the
                    // swap completes.
                    general.copyInto(general, ap + from.index * 5, ap + j * 5, ap + j * 5 + 5)
                    rider.copyInto(general, ap + j * 5)
                }
            }
            from is MonRef.Pc && to is MonRef.Party -> {
                val mon = data.mon(from.at)
                refuseIf(mon.isEmpty || mon.isBadEgg) { "nothing movable there" }
                val n = partyCount
                // A target past the party appends the mon to its end.
                if (to.index >= n) {
                    refuseIf(n >= 6) { tr("Your party is full") }
                    // Written before the count rises, as the new slot starts without a kept party
                    // block.
                    writePartyMon(n, record(from.at))
                    putU32(general, l.party + 4, (n + 1).toLong())
                    // The mon leaves the PC entirely.
                    putRecord(from.at, Gen4BoxMon.emptyRecord())
                } else {
                    // The party mon would go to the PC, which takes no mail holders.
                    refuseIf(game.isMail(data.partyMons[to.index].mon.heldItem)) {
                        tr("A Pokémon holding mail can't go in the PC")
                    }
                    // An incoming egg can't replace the last mon able to battle.
                    refuseIf(mon.isEgg && aliveExcept(to.index) == 0) {
                        tr("That's your last Pok\u00e9mon able to battle")
                    }
                    // Only the record part goes to the PC; the party block is dropped.
                    val displaced = partyBytes(to.index).copyOf(136)
                    // The PC mon takes the slot with a newly built party block, since no `keep` is
                    // passed.
                    writePartyMon(to.index, record(from.at))
                    putRecord(from.at, displaced)
                }
            }
            from is MonRef.Party && to is MonRef.Pc -> {
                val mon = data.partyMons.getOrNull(from.index)?.mon
                    ?: throw IllegalArgumentException("nothing there")
                refuseIf(game.isMail(mon.heldItem)) { tr("A Pokémon holding mail can't go in the PC") }
                val b = data.mon(to.at)
                refuseIf(!b.isEmpty && b.isBadEgg) { "a Bad Egg sits there" }
                // Either the party loses a mon or gains an egg, so another battler must remain.
                refuseIf((b.isEmpty || b.isEgg) && aliveExcept(from.index) == 0) {
                    tr("That's your last Pok\u00e9mon able to battle")
                }
                // Taken before `removePartyMon` shifts later entries over this slot.
                val outgoing = partyBytes(from.index).copyOf(136)
                // An empty box slot means the party shrinks; otherwise the box mon takes the party
                // slot.
                if (b.isEmpty) removePartyMon(from.index) else writePartyMon(from.index, record(to.at))
                putRecord(to.at, outgoing)
            }
        }
    }

    /** A party mon's raw bytes, or null past the party. */
    fun partyRecord(index: Int): ByteArray? =
        if (index < partyCount) partyBytes(index) else null

    /**
     * Writes an incoming record into a slot; a party slot past the party joins at its
     * end, and [partyMon] supplies its party block when there is one.
     */
    fun putIncoming(at: MonRef, record: ByteArray, partyMon: ByteArray? = null) {
        // PC records are written as given, with no checks.
        when (at) {
            is MonRef.Pc -> putRecord(at.at, record)
            is MonRef.Party -> {
                // A party target past the end appends; an existing slot is overwritten, built from
                // `partyMon` when given.
                val n = partyCount
                if (at.index >= n) {
                    refuseIf(n >= 6) { tr("Your party is full") }
                    writePartyMon(n, record, partyMon)
                    putU32(general, l.party + 4, (n + 1).toLong())
                } else {
                    writePartyMon(at.index, record, partyMon)
                }
            }
        }
    }

    /**
     * A PC slot gets an empty record; a party slot is removed and the later mons shift up.
     */
    fun takeOut(at: MonRef) {
        when (at) {
            is MonRef.Pc -> putRecord(at.at, Gen4BoxMon.emptyRecord())
            is MonRef.Party -> removePartyMon(at.index)
        }
    }

    /** Files a mon in the dex the way a catch does: seen, gender, form, language and caught. */
    fun registerCaught(mon: Gen4BoxMon) {
        // Species missing from the national dex are left alone.
        val species = mon.species
        if (game.nationalDex(species) == null) return
        val d = l.dex
        // Gender codes: 0 male, 1 female, 2 genderless.
        val gender = when (mon.gender) { Gen3Gender.MALE -> 0; Gen3Gender.FEMALE -> 1; Gen3Gender.GENDERLESS -> 2 }
        val shown = dexBit(l.dexSeen, species)
        if (!shown) {
            // The first Spinda seen has its personality stored at the layout's Spinda offset.
            if (species == SPINDA) putU32(general, l.dexSpinda + d, mon.personality)
            seenGender(species, d, gender, wroteCaught = false)
        } else if ((if (dexBit(l.dexGender0, species)) 1 else 0) != gender) {
            seenGender(species, d, gender, wroteCaught = true)
        }
        // `shown` was read before seen is set, so forms tell a first sighting from a later one.
        appendSeenForm(mon, shown)
        if (species == UNOWN && l.dexUnownCaught >= 0) appendUnown(mon.form, caught = true)
        // Languages not in the list fall to 6, which writes no language bit.
        val bit = listOf(1, 2, 3, 5, 4, 7).indexOf(mon.language).takeIf { it >= 0 } ?: 6
        val o = l.languageByte(species)
        if (bit != 6 && o >= 0) general[o + d] = (general[o + d].toInt() or (1 shl bit)).toByte()
        // A mon from another language than the game's sets the international flag, when the layout
        // has one.
        if (l.dexInternational >= 0 && mon.language != game.gameLanguage)
            general[l.dexInternational + d] = 1
        setBit(d, species, DEX_CAUGHT, true)
        // Caught and seen are set last, after every step above has read the old seen bit.
        setBit(d, species, l.dexSeen, true)
    }

    /**
     * Gender bits: a first sighting sets both, a later catch of the other gender sets the
     * second. Genderless counts as male.
     */
    private fun seenGender(species: Int, d: Int, gender: Int, wroteCaught: Boolean) {
        // Genderless is stored as male.
        val g = if (gender == 2) 0 else gender
        // A first sighting writes the second bit too, so both hold the same gender.
        if (!wroteCaught) setBit(d, species, l.dexGender1, g != 0)
        // Example: a female caught after a male was seen sets only the second bit to 1, leaving
        // the first at 0.
        setBit(d, species, if (wroteCaught) l.dexGender1 else l.dexGender0, g != 0)
    }

    /** Adds a letter to the Unown list, its first free (0xFF) entry. */
    private fun appendUnown(letter: Int, caught: Boolean) {
        // The caught and seen lists sit at their own layout offsets.
        val base = l.dex + if (caught) l.dexUnownCaught else l.dexUnownSeen
        // 28 letter entries, 0xFF marking a free one.
        val s = (0 until 28).map { general[base + it].toInt() and 0xFF }
        // A letter already listed isn't added again.
        if (letter in s) return
        // With no free entry the letter is dropped.
        val free = s.indexOf(0xFF); if (free >= 0) general[base + free] = letter.toByte()
    }

    private fun appendSeenForm(mon: Gen4BoxMon, seen: Boolean) =
        appendSeenForm(mon.species, mon.form, mon.gender, seen)

    private fun appendSeenFormOf(species: Int, form: Int, gender: Gen3Gender) =
        appendSeenForm(species, form, gender, seen = false)

    /** One of Deoxys's four form nibbles, in the top bytes of the caught and seen words. */
    private fun nib(dex: Int, n: Int): Int {
        // Nibbles 0 and 1 are in the caught word, 2 and 3 in the seen word.
        val base = dex + if (n < 2) DEX_CAUGHT else l.dexSeen
        // Example: n = 3 reads the seen word shifted right 28, its top four bits.
        return (u32(general, base + l.dexDeoxys) ushr (24 + (n % 2) * 4)).toInt() and 0xF
    }

    private fun appendSeenForm(species: Int, form: Int, gender: Gen3Gender, seen: Boolean) {
        val d = l.dex
        when (species) {
            // Pichu's value is 2 for a non-zero form, otherwise 0 male or 1 female; layouts
            // without the field skip it.
            PICHU -> if (l.dexPichu >= 0) {
                val v = if (form != 0) 2 else if (gender == Gen3Gender.MALE) 0 else 1
                threeMax(d, seen, l.dexPichu, v)
            }
            UNOWN -> appendUnown(form, caught = false)
            DEOXYS -> {
                // The form goes into the first free (0xF) nibble unless it is there already.
                if ((0 until 4).any { nib(d, it) == form }) return
                // 4 means all four nibbles are in use, and the form isn't stored.
                val n = (0 until 4).firstOrNull { nib(d, it) == 0xF } ?: 4
                if (n < 4) {
                    val base = d + (if (n < 2) DEX_CAUGHT else l.dexSeen)
                    // Nibble n sits 24 or 28 bits up its word, as in `nib`.
                    val shift = 24 + (n % 2) * 4
                    putU32(general, base + l.dexDeoxys,
                        (u32(general, base + l.dexDeoxys) and (0xFL shl shift).inv() and 0xFFFFFFFFL) or (form.toLong() shl shift))
                }
            }
            ROTOM -> if (l.dexRotom >= 0) {
                // Six 3-bit cells in a u32; a seen form goes in the first free one.
                val o = d + l.dexRotom; val bits = u32(general, o)
                // A first sighting overwrites cell 0; later ones take the first cell holding 7.
                val n = when {
                    seen -> (0 until 6).firstOrNull { (bits shr (3 * it)) and 7L == 7L } ?: 6
                    else -> 0
                }
                // Only cells before the chosen one are checked for the form, so a form seen
                // earlier isn't added twice.
                if ((0 until n).any { ((bits shr (3 * it)) and 7L).toInt() == form }) return
                // Clears the 3-bit cell, then writes the form into it. Example: n = 2 uses bits 6
                // to 8.
                if (n < 6) putU32(general, o, (bits and (0x7L shl (3 * n)).inv() and 0xFFFFFFFFL) or (form.toLong() shl (3 * n)))
            }
            GIRATINA -> if (l.dexGiratina >= 0) {
                twoMax(d, seen, l.dexGiratina, form)
            }
            SHAYMIN -> if (l.dexShaymin >= 0) {
                twoMax(d, seen, l.dexShaymin, form)
            }
            // Burmy and Wormadam use bytes 2 and 3 of the form area, Shellos and Gastrodon bytes 0
            // and 1.
            BURMY -> threeMax(d, seen, l.dexForms + 2, form)
            WORMADAM -> threeMax(d, seen, l.dexForms + 3, form)
            SHELLOS -> twoMax(d, seen, l.dexForms, form)
            GASTRODON -> twoMax(d, seen, l.dexForms + 1, form)
            else -> {}
        }
    }

    /** Two one-bit form cells in a byte; a first sighting fills both. */
    private fun twoMax(d: Int, seen: Boolean, off: Int, form: Int) {
        val o = d + off; val v = general[o].toInt() and 0xFF
        // A first sighting writes cell 0; equal bits mean one form so far and cell 1 is next;
        // unequal bits mean both forms are in.
        val n = when {
            !seen -> 0
            (v and 1) == (v ushr 1 and 1) -> 1
            else -> 2
        }
        // A form already in a filled cell isn't written again.
        if ((0 until n).any { ((v ushr it) and 1) == form }) return
        if (n < 2) {
            val nv = (v and (1 shl n).inv()) or (form shl n)
            // A first sighting copies the form into bit 1 too, so both cells match until another
            // form turns up.
            general[o] = (if (n == 0) nv and 2.inv() or (form shl 1) else nv).toByte()
        }
    }

    /** Three two-bit form cells in a byte, 3 marking a free cell. */
    private fun threeMax(d: Int, seen: Boolean, off: Int, form: Int) {
        val o = d + off; val v = general[o].toInt() and 0xFF
        // A later sighting picks the cell already holding the form, else the first free one, else
        // 3 meaning full; a first sighting takes cell 0.
        val n = if (seen) (0 until 3).firstOrNull { (v ushr (2 * it)) and 3 == form }
            ?: (0 until 3).firstOrNull { (v ushr (2 * it)) and 3 == 3 } ?: 3 else 0
        // Example: form 1 into cell 2 clears bits 4 and 5 and sets bit 4.
        if (n < 3) general[o] = (v and 3.shl(2 * n).inv() or (form shl 2 * n)).toByte()
    }

    /**
     * Only PC slots can be released here.
     */
    override fun release(at: BoxSlot) {
        val m = data.mon(at)
        // Empty slots and Bad Eggs fail a `require`; eggs are refused with a message.
        require(!m.isEmpty && !m.isBadEgg) { "nothing to release at $at" }
        refuseIf(m.isEgg) { tr("An egg can't be released") }
        putRecord(at, Gen4BoxMon.emptyRecord())
    }

    /** Orders a box's mons by `by`, packed to the front, eggs after the rest and Bad Eggs last. */
    override fun sortBox(box: Int, by: BoxSort, name: (SaveMon) -> String) {
        // All 30 slots of the box, read with their records before any write.
        val slots = (0 until 30).map { BoxSlot(box, it) }
        // Empty slots are left out, so the sorted mons end up packed from slot 0.
        val mons = slots.map { record(it) to data.mon(it) }.filter { !it.second.isEmpty }
        val ordered = mons.filter { !it.second.isBadEgg }.sortedWith(
            when (by) {
                // `isEgg` sorts false before true, so eggs follow the rest in each order.
                BoxSort.NAME -> compareBy<Pair<ByteArray, Gen4BoxMon>>({ it.second.isEgg }, { name(it.second) })
                // Same species sort by level from high to low.
                BoxSort.DEX -> compareBy<Pair<ByteArray, Gen4BoxMon>>({ it.second.isEgg }, { it.second.species }, { -it.second.level })
                // Highest level first, ties by species.
                BoxSort.LEVEL -> compareBy<Pair<ByteArray, Gen4BoxMon>>({ it.second.isEgg }, { -it.second.level }, { it.second.species })
            },
        ) + mons.filter { it.second.isBadEgg }
        // Slots past the last mon are filled with empty records.
        for ((i, slot) in slots.withIndex()) putRecord(slot, ordered.getOrNull(i)?.first ?: Gen4BoxMon.emptyRecord())
    }

    override fun isOwn(mon: SaveMon): Boolean {
        val d = data
        // A mon counts as the player's only when trainer id, secret id and OT name all match.
        return mon.otTid == d.trainerId && mon.otSid == d.secretId && mon.otName == d.trainerName
    }

    /** The mon at a location and its level; empty slots, eggs and Bad Eggs are refused. */
    private fun editable(at: MonRef): Pair<Gen4BoxMon, Int> {
        // Null from `data.mon` means an empty location.
        val (mon, level) = data.mon(at) ?: throw IllegalArgumentException("nothing at $at")
        require(!mon.isBadEgg && !mon.isEgg) { "eggs and Bad Eggs aren't edited" }
        return mon to level
    }

    /** Writes a record back; a party slot keeps its party block. */
    private fun put(at: MonRef, record: ByteArray) {
        // A PC slot takes just the record; a party slot passes its current entry so HP and the
        // party block carry over.
        when (at) {
            is MonRef.Pc -> putRecord(at.at, record)
            is MonRef.Party -> writePartyMon(at.index, record, partyBytes(at.index))
        }
    }

    /**
     * The level the unedited save shows for this mon, found by personality and OT id;
     * the mon's own level when the save has no match.
     */
    override fun levelAsRead(at: MonRef): Int {
        // An empty location reads as level 1.
        val mon = monAt(at) ?: return 1
        // Reads the file's unedited blocks, not the working copies.
        val saved = Gen4SaveData(game, file.general, file.pc, l)
        val held = saved.partyMons.map { it.mon }
        // Party mons are searched first, then every box; the first one matching both personality
        // and OT id wins.
        return (held.firstOrNull { it.personality == mon.personality && it.otTid == mon.otTid }
            ?: (0 until saved.boxCount).flatMap { saved.boxMons(it) }
                .firstOrNull { !it.isEmpty && it.personality == mon.personality && it.otTid == mon.otTid })
            ?.level ?: mon.level
    }

    override fun setLevel(at: MonRef, level: Int) {
        val (mon, _) = editable(at)
        // The new level must be at least the level the unedited save shows and at most 100.
        // Example: a mon read at 30 can be set to 30..100.
        require(levelAsRead(at) <= level && level < 101) { "level $level" }
        // Level is set through experience, which `game.expForLevel` gives for the species.
        put(at, mon.withChanges(exp = game.expForLevel(mon.species, level)))
    }

    override fun setIvs(at: MonRef, ivs: IntArray) {
        val (mon, _) = editable(at)
        // Six values, each 0..31.
        require(ivs.size == 6 && ivs.all { it in 0..31 }) { "IVs ${ivs.toList()}" }
        put(at, mon.withChanges(ivs = ivs))
    }

    override fun setEvs(at: MonRef, evs: IntArray) {
        val (mon, _) = editable(at)
        // Six values of 0..255 with a total of at most 510.
        require(evs.size == 6 && evs.all { it in 0..255 } && evs.sum() <= 510) { "EVs ${evs.toList()}" }
        put(at, mon.withChanges(evs = evs))
    }

    override fun setFriendship(at: MonRef, value: Int) {
        val (mon, _) = editable(at)
        require(value in 0..255) { "friendship $value" }
        put(at, mon.withChanges(friendship = value))
    }

    /** Picks a new personality with the asked nature, shininess, gender and ability. */
    override fun reroll(at: MonRef, nature: Int?, shiny: Boolean?, gender: Gen3Gender?, abilityNum: Int?) {
        val (mon, _) = editable(at)
        // Null arguments leave that trait unconstrained for `Gen3Personality.find`.
        if (nature != null) require(nature in 0..24) { "nature $nature" }
        val abilities = game.abilities(mon.species)
        if (abilityNum != null) require(abilityNum in 0 until abilities.size) { "ability $abilityNum" }
        // A null from `find` means no personality matches every asked trait.
        val pid = Gen3Personality.find(mon, nature, shiny, gender, abilityNum)
            ?: throw SaveEditRefused(tr("No Pok\u00e9mon like that can exist"))
        val ratio = game.genderRatio(mon.species)
        // Ratios 0, 254 and 255 fix the gender; otherwise a low personality byte under the ratio
        // is female. Example: ratio 31 and low byte 20 give female.
        val forced = when {
            ratio == 0 -> Gen3Gender.MALE; ratio == 254 -> Gen3Gender.FEMALE
            ratio == 255 -> Gen3Gender.GENDERLESS
            pid and 0xFF < ratio -> Gen3Gender.FEMALE
            else -> Gen3Gender.MALE
        }
        // With an origin record the ability is picked directly; otherwise the PID's low bit
        // picks between a species's two abilities.
        val ability = if (game.originRecord) {
            // An asked ability number picks straight from the list; without one the mon keeps its
            // ability.
            abilityNum?.let { abilities[it] } ?: mon.ability
        } else if (abilities.size == 2 && abilities.contains(mon.ability))
            abilities[(pid and 1).toInt()] else mon.ability
        // Gender is taken from the new personality, not from the asked gender.
        put(at, mon.withChanges(ability = ability, gender = forced, personality = pid))
    }

    /**
     * An empty location offers no moves.
     */
    override fun learnable(at: MonRef): Set<Int> =
        data.mon(at)?.let { (mon, level) -> game.learnable(mon.species, level) } ?: emptySet()

    override fun setMoves(at: MonRef, moves: List<Int>) {
        // The level from `editable` sets which moves count as learnable.
        val (mon, level) = editable(at)
        // One to four distinct moves, each with a base PP above zero.
        require(moves.size in 1..4 && moves.all { it > 0 && game.basePp(it) > 0 }
            && moves.toSet().size == moves.size) { "moves $moves" }
        val held = mon.moves
        // Computed only when a move the mon doesn't already know shows up.
        val reachable by lazy { game.learnable(mon.species, level) }
        // A move the mon already knows passes even when the species can't learn it at this level.
        require(moves.all { it in held || it in reachable }) { "a move ${mon.species} can't learn" }
        // Kept moves keep their PP and PP Ups; new ones start at base PP.
        val newMoves = IntArray(4)
        val pp = IntArray(4)
        val ppUps = IntArray(4)
        moves.forEachIndexed { slot, id ->
            newMoves[slot] = id
            val old = held.indexOf(id)
            if (old >= 0) {
                pp[slot] = mon.pp[old]
                // PP Ups are two bits a move slot in `ppBonuses`. Example: a move from slot 2
                // takes bits 4 and 5.
                ppUps[slot] = mon.ppBonuses shr (old * 2) and 3
            } else {
                // A new move gets base PP and no PP Ups; unused slots stay 0.
                pp[slot] = game.basePp(id)
            }
        }
        put(at, mon.withChanges(moves = newMoves, pp = pp, ppUps = ppUps))
    }

    /**
     * Species numbers, dex and party block offsets, and field pocket ids used by the edits above.
     */
    companion object {
        private const val BURMY = 412
        private const val DEOXYS = 386
        /**
         * Offset of the caught bit field from the dex base, used instead of a layout offset.
         */
        private const val DEX_CAUGHT = 4
        private const val FIELD_BERRIES = 4
        private const val FIELD_KEY_ITEMS = 7
        private const val FIELD_MAIL = 5
        private const val FIELD_TMHMS = 3
        private const val GASTRODON = 423
        private const val GIRATINA = 487
        /**
         * The mail area: 56 bytes from offset 20 of the decrypted party block.
         */
        private const val MAIL = 20
        private const val MAIL_SIZE = 56
        /**
         * Public, so callers can read the money cap too.
         */
        const val MAX_MONEY = 999_999L
        private const val PICHU = 172
        private const val ROTOM = 479
        private const val SHAYMIN = 492
        private const val SHELLOS = 422
        private const val SPINDA = 327
        private const val UNOWN = 201
        private const val WORMADAM = 413

        // The game's pockets in the save's slot order, as field pocket ids.
        private val POCKET_ORDER = intArrayOf(0, 7, 3, 5, 1, 4, 2, 6)
        /**
         * The eight item ids from 420 to 427, capped at one, never offered to add or to hold.
         */
        private val HMS = 420..427
    }
}
