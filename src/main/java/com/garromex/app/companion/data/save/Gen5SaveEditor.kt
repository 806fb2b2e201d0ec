/*
 * Edits the byte array held in work, which comes from file.data, and build hands back the file
 * with it. Reads go through data, a new Gen5SaveData over work on each access, so every check sees
 * earlier edits. Writes land at fixed offsets in work or go through putRecord and writePartyMon.
 * Box records are 136 bytes; a party slot is that record plus an 84-byte block run through
 * Gen4BoxMon.crypt with the mon's personality, and level, HP and stats in that block are derived
 * again on every write. Bag edits decode a pocket into a list of slots and write the whole list
 * back, while dex edits set bits in areas found through the layout.
 */
package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen4Text
import com.garromex.app.companion.i18n.tr
import kotlin.random.Random

/**
 * The editable side of a Gen 5 save: boxes, party, bag, trainer data and dex. Every change
 * lands on the editor's bytes; [build] returns the file with them.
 */
class Gen5SaveEditor(
    val file: Gen5SaveFile,
    val game: Gen5GameData,
) : MonSaveEditor, TrainerBagEditor {

    /**
     * Every edit writes here; changed compares it with file.data, and snapshot and restore copy it
     * out and back in.
     */
    private val work: ByteArray = file.data
    /**
     * A new view is built on each access, so reading it after a write reflects that write; methods
     * that read many fields keep one instance, as freePlaces does.
     */
    override val data: Gen5SaveData get() = Gen5SaveData(game, work)
    private val layout: Gen5Layout get() = file.layout
    /**
     * Size of the encrypted party block after the 136-byte record, so a party slot spans 136 + 84
     * = 220 bytes.
     */
    private val extSize = 84

    /**
     * Builds the message lazily, only when condition holds, and throws SaveEditRefused; argument
     * checks elsewhere use require, which throws IllegalArgumentException instead.
     */
    private fun refuseIf(condition: Boolean, why: () -> String) {
        if (condition) throw SaveEditRefused(why())
    }

    /** Unsaved changes pending. */
    override val changed: Boolean get() = !work.contentEquals(file.data)

    /** A fresh editor over the file's original bytes. */
    override fun fresh(): Gen5SaveEditor = Gen5SaveEditor(file, game)

    /** The file with the edited bytes. */
    override fun build(): ByteArray = file.withData(work)

    /** A copy of the edited bytes, for [restore]. */
    override fun snapshot(): EditorSnapshot = EditorSnapshot(listOf(work.copyOf()))
    /**
     * Copies the first part over work in place, so the same array stays the one edits land on; a
     * part longer than work throws.
     */
    override fun restore(snapshot: EditorSnapshot) {
        snapshot.parts[0].copyInto(work)
    }

    /** Up to [n] free slots in the unlocked boxes, scanned from the current box onward. */
    fun freePlaces(n: Int): List<BoxSlot> {
        // One view serves the whole scan, since each access to data builds a new one.
        val e = data
        val cap = e.unlockedBoxes
        val out = ArrayList<BoxSlot>()
        // The scan starts at the current box clamped to the last unlocked one; with cap 8 and
        // currentBox 10 the order is 7, 0, 1 … 6. With no unlocked boxes the loop never runs and
        // the list is empty.
        val startBox = e.currentBox.coerceAtMost(cap - 1)
        for (i in 0 until cap) {
            val box = (startBox + i) % cap
            for (s in 0 until 30) {
                val at = BoxSlot(box, s)
                // The size check comes before the emptiness test, so n = 0 returns an empty list
                // at once.
                if (out.size == n) return out
                if (e.mon(at).isEmpty) out.add(at)
            }
        }
        return out
    }

    /** Write raw bytes into a box slot. */
    fun putRecord(at: BoxSlot, record: ByteArray) {
        // Only whole 136-byte box records are accepted; the slot's offset comes from
        // Gen5SaveData.recordOff.
        require(record.size == 136)
        record.copyInto(work, Gen5SaveData.recordOff(at))
    }

    /**
     * Returns a copy, so a swap can read both slots before writing either.
     */
    private fun record(at: BoxSlot): ByteArray {
        val off = Gen5SaveData.recordOff(at)
        return work.copyOfRange(off, off + 136)
    }

    // ---------------- rules ----------------

    /** Nicknames in language 1 or 8 hold 5 characters, all others 10. */
    override fun nicknameMax(at: MonRef): Int =
        when (monAt(at)?.language) {
            // Any other language, and a ref with no mon behind it, gets 10.
            1, 8 -> 5
            else -> 10
        }

    override fun canWrite(text: String) = Gen4Text.encode(text) != null

    override fun renameBox(box: Int, name: String) {
        require(box in 0 until 24)
        // boxNameMax is 8, so a name must be 1 to 8 characters and encodable.
        require(name.isNotBlank() && name.length <= boxNameMax && canWrite(name)) { "box name $name" }
        // Box names sit 40 bytes apart from offset 4, so box 2 is written at 84.
        Gen5BoxMon.gen5Codes(name, 20).copyInto(work, box * 40 + 0x04)
    }

    /** Whether [mon]'s original trainer is this save's trainer. */
    override fun isOwn(mon: SaveMon): Boolean =
        mon.otTid == data.trainerId && mon.otSid == data.secretId && mon.otName == data.trainerName

    override fun setNickname(at: MonRef, name: String) {
        // editable refuses empty refs, eggs and Bad Eggs before ownership is checked.
        val (mon, _) = editable(at)
        require(isOwn(mon)) { "only its OT renames it" }
        require(name.isNotBlank() && name.length <= nicknameMax(at) && canWrite(name)) { "name $name" }
        put(at, mon.withChanges(
            nickname = Gen5BoxMon.gen5Codes(name, 11),
            nicknamed = name != game.speciesName(mon.species),
        ))
    }

    /**
     * Read from work each time, so it follows the count updates made by removePartyMon, move and
     * putIncoming.
     */
    private val partyCount: Int get() = u32(work, 101892).toInt()

    private fun partyOff(i: Int) = Gen5SaveData.partyOff(i)
    /**
     * A full 220-byte slot, record plus encrypted block, copied out of work.
     */
    private fun partyBytes(i: Int) = work.copyOfRange(partyOff(i), partyOff(i) + 220)

    /** The mon behind [at], if any. */
    override fun monAt(at: MonRef): Gen5BoxMon? = data.mon(at)?.first
    /**
     * Counts party members other than except that are neither egg nor Bad Egg and have HP above
     * zero; 0 means except is the last member able to battle.
     */
    private fun aliveExcept(except: Int): Int =
        data.partyMons.withIndex().count { (i, e) -> i != except && !e.mon.isEgg && !e.mon.isBadEgg && e.hp > 0 }

    /** The mail block of the first party member that holds no mail. */
    private fun blankMail(): ByteArray? {
        // Picks the first member whose held item is not mail and returns bytes 20 to 76 of its
        // block after crypt with its own personality; null when the party is empty or every member
        // holds mail.
        val other = data.partyMons.withIndex().firstOrNull { !game.isMail(it.value.mon.heldItem) } ?: return null
        return Gen4BoxMon.crypt(work, partyOff(other.index) + 136, extSize, other.value.mon.personality)
            .copyOfRange(MAIL, MAIL + MAIL_SIZE)
    }

    /** Write a party slot — the battle block comes from [keep] if given, else a fresh one
     *  with a blank mail block; level, HP and stats are derived again. */
    private fun writePartyMon(index: Int, record: ByteArray, keep: ByteArray? = null) {
        val off = partyOff(index)
        val mon = Gen5BoxMon.read(record, 0, game)
        // A kept block is read with the personality in keep's first four bytes; a new block starts
        // zeroed with the mail bytes from blankMail copied in when there are any.
        val ext = if (keep != null) Gen4BoxMon.crypt(keep, 136, extSize, u32(keep, 0))
            else ByteArray(extSize).also { e -> blankMail()?.copyInto(e, MAIL) }
        // Level is clamped to 1..100 before stats are derived from it.
        val level = mon.level.coerceIn(1, 100)
        val derived = game.stats(mon, level)
        // Old max HP and current HP are read before the block is overwritten, so the mon can keep
        // its damage.
        val oldMax = u16(ext, 8)
        val oldHp = u16(ext, 6)
        ext[4] = level.toByte()
        // An egg gets 0 HP; the species equal to game.shedinja gets 1, or stays 0 when kept
        // fainted; a new block, or a kept one with both values 0, gets full HP; a kept live mon
        // keeps its damage, so 30 of 50 with a new maximum of 60 becomes 40, clamped to 1..max; a
        // kept fainted mon stays at 0.
        val hp = when {
            mon.isEgg -> 0
            mon.species == game.shedinja ->
                if (keep != null && oldHp == 0) 0 else 1
            keep == null || (oldHp == 0 && oldMax == 0) -> derived[0]
            oldHp != 0 -> (oldHp + derived[0] - oldMax).coerceIn(1, derived[0])
            else -> 0
        }
        putU16(ext, 6, hp)
        // Six 16-bit stats start at offset 8, so the first is the maximum HP read above; eggs get
        // zeros.
        for (s in 0..5) putU16(ext, 8 + s * 2, if (mon.isEgg) 0 else derived[s])
        // Only the first 136 bytes are copied, so a full 220-byte party slot can be passed as
        // record too.
        record.copyInto(work, off, 0, 136)
        // The block is encrypted with the new record's personality, which is why a kept block was
        // read with its own key first.
        Gen4BoxMon.crypt(ext, 0, extSize, mon.personality).copyInto(work, off + 136)
    }

    /** Remove a party slot, shifting the ones after it down. */
    private fun removePartyMon(index: Int) {
        val count = partyCount
        // Each later slot moves down one, record and block together.
        for (i in index until count - 1) {
            work.copyInto(work, partyOff(i), partyOff(i + 1), partyOff(i + 1) + 220)
        }
        // The freed last slot gets an empty record and a zero block run through crypt with
        // personality 0.
        val stub = ByteArray(220)
        Gen4BoxMon.emptyRecord().copyInto(stub, 0)
        Gen4BoxMon.crypt(ByteArray(extSize), 0, extSize, 0).copyInto(stub, 136)
        stub.copyInto(work, partyOff(count - 1))
        // Then the stored count drops by one.
        u32(work, 101892).toInt().let { putU32(work, 101892, (it - 1).toLong()) }
    }

    override fun move(from: MonRef, to: MonRef) {
        // Moving a mon onto its own place changes nothing.
        if (from == to) return
        when {
            from is MonRef.Pc && to is MonRef.Pc -> {
                val a = data.mon(from.at)
                val b = data.mon(to.at)
                refuseIf(a.isEmpty || a.isBadEgg) { "nothing movable there" }
                refuseIf(!b.isEmpty && b.isBadEgg) { "a Bad Egg sits there" }
                val moving = record(from.at)
                // Box to box is a plain swap of 136-byte records, so moving onto an empty slot
                // leaves that empty record behind.
                putRecord(from.at, record(to.at))
                putRecord(to.at, moving)
            }
            from is MonRef.Party && to is MonRef.Party -> {
                val count = partyCount
                refuseIf(from.index >= count) { "nothing there" }
                // A target past the last member becomes the last member; with 3 members, moving
                // index 0 to 5 swaps with index 2.
                val target = to.index.coerceAtMost(count - 1)   // the party always fills its low slots
                if (target == from.index) return
                // Whole 220-byte slots are swapped, so HP and the battle block move with the mon.
                val save = partyBytes(from.index)
                partyBytes(target).copyInto(work, partyOff(from.index))
                save.copyInto(work, partyOff(target))
            }
            from is MonRef.Pc && to is MonRef.Party -> {
                val a = data.mon(from.at)
                refuseIf(a.isEmpty || a.isBadEgg) { "nothing movable there" }
                val count = partyCount
                // An index at or past the count appends at slot count, so the party stays packed
                // from slot 0.
                if (to.index >= count) {
                    refuseIf(count >= 6) { tr("Your party is full") }
                    writePartyMon(count, record(from.at))
                    putU32(work, 101892, (count + 1).toLong())
                    // The box slot is emptied only after the party write and the count update.
                    putRecord(from.at, Gen4BoxMon.emptyRecord())
                } else {
                    val b = data.partyMons[to.index].mon
                    refuseIf(game.isMail(b.heldItem)) {
                        tr("A Pokémon holding mail can't go in the PC")
                    }
                    // The party member at to.index is replaced, so putting an egg there needs
                    // another member able to battle.
                    refuseIf(a.isEgg && aliveExcept(to.index) == 0) {
                        tr("That's your last Pokémon able to battle")
                    }
                    // Only the party member's 136-byte record goes into the box; its battle block
                    // is dropped.
                    val partySave = partyBytes(to.index).copyOf(136)
                    // No kept block is passed, so the incoming mon starts at full HP.
                    writePartyMon(to.index, record(from.at))
                    putRecord(from.at, partySave)
                }
            }
            from is MonRef.Party && to is MonRef.Pc -> {
                val a = data.partyMons.getOrNull(from.index)?.mon ?: throw IllegalArgumentException("nothing there")
                refuseIf(game.isMail(a.heldItem)) {
                    tr("A Pokémon holding mail can't go in the PC")
                }
                val b = data.mon(to.at)
                refuseIf(!b.isEmpty && b.isBadEgg) { "a Bad Egg sits there" }
                // The party must keep at least one mon able to battle.
                refuseIf((b.isEmpty || b.isEgg) && aliveExcept(from.index) == 0) {
                    tr("That's your last Pokémon able to battle")
                }
                // The record is copied before removePartyMon shifts later members into this slot.
                val partySave = partyBytes(from.index).copyOf(136)
                if (b.isEmpty) {
                    // With an empty box slot the member leaves and the members after it move down.
                    removePartyMon(from.index)
                } else {
                    val boxMon = record(to.at)
                    // With a mon in the box the two trade places, and the mon coming in gets a new
                    // block at full HP.
                    writePartyMon(from.index, boxMon)
                }
                putRecord(to.at, partySave)
            }
        }
    }

    override fun release(at: BoxSlot) {
        val mon = data.mon(at)
        // Empty slots and Bad Eggs fail as bad arguments, while an egg is refused with a user
        // message.
        require(!mon.isEmpty && !mon.isBadEgg) { "nothing to release at $at" }
        refuseIf(mon.isEgg) { tr("An egg can't be released") }
        putRecord(at, Gen4BoxMon.emptyRecord())
    }

    override fun sortBox(box: Int, by: BoxSort, name: (SaveMon) -> String) {
        // Each non-empty slot's raw record is paired with its parsed mon, so sorting moves the
        // bytes unchanged.
        val cells = (0 until 30).map { BoxSlot(box, it) }.map { at ->
            record(at) to data.mon(at)
        }.filter { !it.second.isEmpty }
        // Bad Eggs stay out of the sort and go after the sorted mons in their box order.
        val (mons, badEggs) = cells.partition { !it.second.isBadEgg }
        // Every order puts eggs last, since false sorts before true.
        val sorted = when (by) {
            BoxSort.DEX -> mons.sortedWith(
                compareBy<Pair<ByteArray, Gen5BoxMon>> { it.second.isEgg }.thenBy { it.second.species }.thenByDescending { it.second.level }
            )
            BoxSort.LEVEL -> mons.sortedWith(
                compareBy<Pair<ByteArray, Gen5BoxMon>> { it.second.isEgg }.thenByDescending { it.second.level }.thenBy { it.second.species }
            )
            BoxSort.NAME -> mons.sortedWith(
                compareBy<Pair<ByteArray, Gen5BoxMon>> { it.second.isEgg }.thenBy { name(it.second) }
            )
        } + badEggs
        // All 30 slots are rewritten, and those past the sorted list get empty records, so the box
        // ends packed from slot 0.
        for (i in 0 until 30) {
            val record = sorted.getOrNull(i)?.first ?: Gen4BoxMon.emptyRecord()
            putRecord(BoxSlot(box, i), record)
        }
    }

    // ---------------- edits ----------------

    /** A record must be a living, in-hand mon before the edit methods change it. */
    private fun editable(at: MonRef): Pair<Gen5BoxMon, Int> {
        // The second value comes from data.mon; setMoves passes it to game.learnable as the level.
        val (mon, index) = data.mon(at) ?: throw IllegalArgumentException("nothing at $at")
        require(!mon.isBadEgg && !mon.isEgg) { "eggs and Bad Eggs aren't edited" }
        return mon to index
    }

    /**
     * Party writes pass the slot's current bytes as keep, so HP follows the damage rule in
     * writePartyMon.
     */
    private fun put(at: MonRef, record: ByteArray) = when (at) {
        is MonRef.Pc -> putRecord(at.at, record)
        is MonRef.Party -> writePartyMon(at.index, record, partyBytes(at.index))
    }

    override fun levelAsRead(at: MonRef): Int {
        val mon = monAt(at) ?: return 1
        // Parses file.data rather than work, looking for the same mon by personality and trainer
        // ID, party first and then every box; with no match the current level is used.
        val fresh = Gen5SaveData(game, file.data)
        val saved = fresh.partyMons.map { it.mon }
            .firstOrNull { it.personality == mon.personality && it.otTid == mon.otTid }
            ?: (0 until fresh.boxCount).asSequence().flatMap { fresh.boxMons(it) }
                .firstOrNull { !it.isEmpty && it.personality == mon.personality && it.otTid == mon.otTid }
        return saved?.level ?: mon.level
    }

    override fun setLevel(at: MonRef, level: Int) {
        val (mon, _) = editable(at)
        // The level can't drop below the one levelAsRead finds, nor pass 100; exp is set to the
        // species' total for that level.
        require(levelAsRead(at) <= level && level < 101) { "level $level" }
        put(at, mon.withChanges(exp = game.expForLevel(mon.species, level)))
    }

    override fun setIvs(at: MonRef, ivs: IntArray) {
        val (mon, _) = editable(at)
        require(ivs.size == 6 && ivs.all { it in 0..31 }) { "IVs ${ivs.toList()}" }
        put(at, mon.withChanges(ivs = ivs))
    }

    override fun setEvs(at: MonRef, evs: IntArray) {
        val (mon, _) = editable(at)
        // Each EV is 0..255 and the total at most 510; 252, 252, 6 and three zeros is exactly 510.
        require(evs.size == 6 && evs.all { it in 0..255 } && evs.sum() <= 510) { "EVs ${evs.toList()}" }
        put(at, mon.withChanges(evs = evs))
    }

    override fun setFriendship(at: MonRef, value: Int) {
        val (mon, _) = editable(at)
        require(value in 0..255) { "friendship $value" }
        put(at, mon.withChanges(friendship = value))
    }

    override fun reroll(
        at: MonRef, nature: Int?, shiny: Boolean?, gender: Gen3Gender?, abilityNum: Int?,
    ) {
        val (mon, _) = editable(at)
        if (nature != null) require(nature in 0..24) { "nature $nature" }
        val abilities = game.abilities(mon.species)
        if (abilityNum != null) require(abilityNum in abilities.indices) { "ability $abilityNum" }
        // A mon with its hidden ability may keep only that ability.
        refuseIf(abilityNum != null && mon.hiddenAbility &&
            (abilities.getOrNull(abilityNum) != mon.ability)) {
            tr("No Pokémon like that can exist")
        }
        // A nature change alone needs no new personality, so it is written directly.
        if (shiny == null && gender == null && abilityNum == null) {
            if (nature != null) put(at, mon.withChanges(nature = nature))
            return
        }
        // A hidden-ability mon passes no ability number, so bit 16 of its personality isn't
        // checked.
        val pid = findPersonality(mon, shiny, gender, if (mon.hiddenAbility) null else abilityNum)
            ?: throw SaveEditRefused(tr("No Pokémon like that can exist"))
        val newGender = genderOf(mon.species, pid)
        // Two-ability species without a hidden ability take their ability from bit 16.
        val newAbility = if (!mon.hiddenAbility && abilities.size == 2)
            // Bit 16 picks the ability, so a personality of 0x00010000 gives the second one.
            abilities[((pid shr 16) and 1).toInt()] else mon.ability
        put(at, mon.withChanges(
            personality = pid, gender = newGender, ability = newAbility,
            nature = nature,
        ))
    }

    /** Gender from the species' ratio and the personality's low byte. */
    private fun genderOf(species: Int, p: Long): Gen3Gender {
        // Ratio 0, 254 and 255 fix the gender; any other ratio is compared with the low byte, so
        // with 31 a low byte of 30 is female and 31 is male.
        val ratio = game.genderRatio(species)
        return when {
            ratio == 0 -> Gen3Gender.MALE
            ratio == 254 -> Gen3Gender.FEMALE
            ratio == 255 -> Gen3Gender.GENDERLESS
            (p and 0xFF) < ratio -> Gen3Gender.FEMALE
            else -> Gen3Gender.MALE
        }
    }

    /** The low bit a new personality must keep, from the ID halves and the personality's bits 0 and 31. */
    private fun parity(tidSid: Long, pid: Long) = ((tidSid shr 16) xor (pid xor (pid ushr 31) xor tidSid)) and 1L

    private fun findPersonality(
        mon: Gen5BoxMon, shiny: Boolean?, gender: Gen3Gender?, abilityNum: Int?,
        random: Random = Random.Default,
    ): Long? {
        val species = mon.species
        // A null request keeps the mon's current shininess and gender.
        val targetShiny = shiny ?: mon.isShiny
        val targetGender = gender ?: mon.gender
        // A gender change for a species without both genders can't be met, so the search is
        // skipped.
        if (targetGender != genderOf(species, mon.personality) &&
            !game.hasBothGenders(species)) return null
        // The hidden-ability flag is kept as it is.
        val twoAbility = mon.hiddenAbility == false && game.abilities(species).size == 2
        // Without an ability choice the current bit 16 is kept.
        val targetAbility = abilityNum ?: ((mon.personality shr 16) and 1).toInt()
        val fullId = mon.otId
        val parityBit = parity(fullId, mon.personality)
        val unown = Gen3Personality.unownLetter(mon.personality)
        val silcoon = Gen3Personality.wurmpleSilcoon(mon.personality)
        // XOR of the two 16-bit halves of the trainer ID, used to aim shiny candidates.
        val tidXor = (fullId shr 16) xor (fullId and 0xFFFF)

        // Every test must pass: shininess, gender, the ability bit for two-ability species without
        // a hidden ability, the parity bit, and for the unown and wurmple-line species the letter
        // or branch taken from the current personality.
        fun fits(pid: Long): Boolean {
            if (Gen3Personality.isShiny(pid, fullId) != targetShiny) return false
            if (genderOf(species, pid) != targetGender) return false
            if (twoAbility && (((pid shr 16) and 1).toInt()) != targetAbility) return false
            if (parity(fullId, pid) != parityBit) return false
            if (species == game.unown && Gen3Personality.unownLetter(pid) != unown) return false
            if (species in game.wurmpleLine && species <= game.wurmpleLine.last &&
                Gen3Personality.wurmpleSilcoon(pid) != silcoon) return false
            return true
        }

        // A shiny personality's high half is the ID xor its low half, give or take the low three bits.
        repeat(4_000_000) {
            val low = random.nextInt(65536).toLong()
            // For a shiny target, high = tidXor xor low xor r with r in 0..7, so high xor low xor
            // tidXor stays below 8.
            val high = if (targetShiny) (tidXor xor low xor random.nextInt(8).toLong()) and 0xFFFF
                else random.nextInt(65536).toLong()
            val pid = (high shl 16) or low
            if (fits(pid)) return pid
        }
        return null
    }

    override fun learnable(at: MonRef): Set<Int> =
        data.mon(at)?.let { (m, l) -> game.learnable(m.species, l) } ?: emptySet()

    override fun setMoves(at: MonRef, moves: List<Int>) {
        val (mon, level) = editable(at)
        // One to four distinct moves, each with a positive ID and base PP above zero.
        require(moves.size in 1..4 && moves.all { it > 0 && game.basePp(it) > 0 } &&
            moves.toSet().size == moves.size) { "moves $moves" }
        val has = mon.moves
        // Fetched only when some move isn't already known.
        val learn by lazy { game.learnable(mon.species, level) }
        for (id in moves) require(id in has || id in learn) { "a move ${mon.species} can't learn" }
        // Unused move slots stay 0.
        val newMoves = IntArray(4)
        val newPp = IntArray(4)
        val newBonus = IntArray(4)
        moves.forEachIndexed { i, id ->
            newMoves[i] = id
            // A kept move brings its PP and its two-bit PP-up count from its old slot, so one in
            // old slot 2 takes bits 4 and 5 of ppBonuses; a new move starts at base PP with no
            // PP-ups.
            val old = has.indexOf(id)
            if (old >= 0) {
                newPp[i] = mon.pp[old]
                newBonus[i] = (mon.ppBonuses shr (old * 2)) and 3
            } else {
                newPp[i] = game.basePp(id)
            }
        }
        put(at, mon.withChanges(moves = newMoves, pp = newPp, ppUps = newBonus))
    }

    // ---------------- bag ----------------

    private class Pocket(val kind: PocketKind, val off: Int, val slots: Int, val cart: Int)

    /**
     * off is relative to the bag base 99328, slots is the pocket's capacity, and cart is the
     * pocket number game.pocketOf gives for its items.
     */
    private val pocketList = listOf(
        Pocket(PocketKind.ITEMS, 0x00000, 310, 0),
        Pocket(PocketKind.MEDICINE, 0x07D8, 48, 1),
        Pocket(PocketKind.TMHM, 0x0624, 109, 2),
        Pocket(PocketKind.BERRIES, 0x0898, 64, 3),
        Pocket(PocketKind.KEY, 0x04D8, 83, 4),
    )

    private fun pocketFor(kind: PocketKind) = pocketList.first { it.kind == kind }
    /**
     * Null when game.pocketOf gives null, and takeOne and addOne then return false.
     */
    private fun pocketForItem(item: Int): Pocket? =
        game.pocketOf(item)?.let { cart -> pocketList.first { it.cart == cart } }

    /**
     * Each slot is 4 bytes, item ID then quantity at 16 bits each; the list is a decoded copy that
     * writeSlots stores back.
     */
    private fun slots(p: Pocket): MutableList<IntArray> =
        MutableList(p.slots) { i ->
            val off = 99328 + p.off + i * 4
            intArrayOf(u16(work, off), u16(work, off + 2))
        }

    private fun writeSlots(p: Pocket, s: List<IntArray>) {
        for (i in s.indices) {
            val off = 99328 + p.off + i * 4
            putU16(work, off, s[i][0])
            putU16(work, off + 2, s[i][1])
        }
    }

    /**
     * Live stacks (nonzero item, quantity above 0) move to the front in order and the rest become
     * 0/0, so [A, empty, B] becomes [A, B, empty].
     */
    private fun compact(s: MutableList<IntArray>) {
        val live = s.filter { it[0] != 0 && it[1] > 0 }
        s.indices.forEach { i -> s[i] = live.getOrElse(i) { intArrayOf(0, 0) }.copyOf() }
    }

    /** Items in the bag a mon can hold (no key items, TMs or HMs), without duplicates. */
    override fun holdable(): List<Int> = pocketList
        .filter { it.kind != PocketKind.KEY && it.kind != PocketKind.TMHM }
        .flatMap { p -> slots(p).filter { it[0] != 0 && it[1] > 0 }.map { s -> s[0] } }
        .distinct()

    /**
     * Takes from the first stack of the item; a stack that reaches 0 is cleared and the pocket
     * compacted.
     */
    private fun takeOne(item: Int): Boolean {
        val p = pocketForItem(item) ?: return false
        val s = slots(p)
        val slot = s.firstOrNull { it[0] == item && it[1] >= 1 } ?: return false
        slot[1] -= 1
        if (slot[1] == 0) { slot[0] = 0; compact(s) }
        writeSlots(p, s)
        return true
    }

    private fun addOne(item: Int): Boolean {
        val p = pocketForItem(item) ?: return false
        val s = slots(p)
        val existing = s.firstOrNull { it[0] == item && it[1] > 0 }
        // A new item takes the first free slot; an existing stack grows only while below stackMax,
        // so a regular stack at 999 refuses.
        val slot = if (existing == null) s.firstOrNull { it[0] == 0 || it[1] == 0 } ?: return false
            else if (existing[1] + 1 <= stackMax(p.kind, item)) existing else return false
        slot[0] = item; slot[1] += 1
        writeSlots(p, s)
        return true
    }

    // ---------------- records ----------------

    /** The raw bytes of party slot [index]; null past the stored party count. */
    fun partyRecord(index: Int): ByteArray? =
        if (index < partyCount) partyBytes(index) else null

    /** Store a record at [at]; [partyMon] gives the party battle block to keep. */
    fun putIncoming(at: MonRef, record: ByteArray, partyMon: ByteArray? = null) = when (at) {
        is MonRef.Pc -> putRecord(at.at, record)
        is MonRef.Party -> {
            // Past the count the record is appended as move does; inside it overwrites the slot,
            // keeping partyMon's block when given.
            val count = partyCount
            if (at.index >= count) {
                refuseIf(count >= 6) { tr("Your party is full") }
                writePartyMon(count, record, partyMon)
                putU32(work, 101892, (count + 1).toLong())
            } else {
                writePartyMon(at.index, record, partyMon)
            }
        }
    }

    /** Empty whatever sits at [at]. */
    fun takeOut(at: MonRef) = when (at) {
        is MonRef.Pc -> putRecord(at.at, Gen4BoxMon.emptyRecord())
        is MonRef.Party -> removePartyMon(at.index)
    }

    /** The nickname codes for [name]; null at 11 characters or more. */
    fun nameCodesFor(name: String): ByteArray? =
        if (name.length >= 11) null
        else Gen5BoxMon.gen5Codes(name, 11)

    /** Puts one [item] back into the bag; false when it doesn't fit. */
    internal fun returnToBag(item: Int): Boolean = addOne(item)

    /** Swap the held item with one from the bag, restoring the bag if either side fails. */
    override fun setHeldItem(at: MonRef, item: Int) {
        val (mon, _) = editable(at)
        if (item == mon.heldItem) return
        refuseIf(game.isMail(mon.heldItem)) { tr("Mail stays with its letter") }
        // holdable covers every pocket but key items and TM/HM, so this also checks the item is in
        // one of them.
        require(item == 0 || item in holdable()) { "item $item isn't in the bag" }
        // A full copy of work lets a half-done swap be undone.
        val before = work.copyOf()
        // The new item is taken before the old one goes back, so a stack freed here can hold the
        // returned item when both share a pocket.
        if (item != 0 && !takeOne(item)) {
            before.copyInto(work); throw IllegalArgumentException("item $item isn't in the bag")
        }
        if (mon.heldItem != 0 && !addOne(mon.heldItem)) {
            before.copyInto(work); throw SaveEditRefused(tr("The bag has no room for it"))
        }
        // The bag is written before put runs; on a party ref put keeps the slot's block.
        put(at, mon.withChanges(heldItem = item))
    }

    // ---------------- trainer + bag ----------------

    override var money: Long get() = u32(work, layout.money)
        set(value) = setMoneyTo(value)
    /**
     * Badges are the set bits of the byte after the money word, counted out of 8.
     */
    override val badges: Pair<Int, Int> get() = Integer.bitCount(work[layout.money + 4].toInt() and 0xFF) to 8
    /**
     * Hours come from a 16-bit value and minutes from the byte after it, padded to two digits, so
     * 12 and 5 read as 12:05.
     */
    override val playTime: String
        get() = "${u16(work, 103460)}:${(work[103462].toInt() and 0xFF).toString().padStart(2, '0')}"

    private fun setMoneyTo(amount: Long) {
        // Money must stay within 0 to 9,999,999.
        require(amount in 0..MAX_MONEY) { "money $amount" }
        putU32(work, layout.money, amount)
    }

    override val pockets: List<SavePocket> get() = pocketList.map { p ->
        SavePocket(p.kind, p.slots, slots(p).filter { it[0] != 0 && it[1] > 0 }.map { ItemStack(it[0], it[1]) })
    }

    override fun stackMax(kind: PocketKind, item: Int) = if (kind == PocketKind.TMHM ||
        kind == PocketKind.KEY) 1 else 999

    /** Key items and HMs keep their quantity. */
    override fun fixedStack(kind: PocketKind, item: Int) =
        kind == PocketKind.KEY || item in Gen5GameData.HMS

    /**
     * Key items can't be added; any other kind lists item IDs 1 up to itemCount whose pocket
     * number matches, without HMs.
     */
    override fun addable(kind: PocketKind): List<Int> {
        if (kind == PocketKind.KEY) return emptyList()
        val cart = pocketList.firstOrNull { it.kind == kind }?.cart ?: return emptyList()
        return (1 until game.itemCount).filter { game.pocketOf(it) == cart && it !in Gen5GameData.HMS }
    }

    override fun tmMove(item: Int): Int? = game.tmMove(item)

    /**
     * index counts only live stacks, so index 1 in [A, empty, B] is B; the entries of live are the
     * same arrays as in s, so changing one changes s.
     */
    override fun setQuantity(kind: PocketKind, index: Int, quantity: Int) {
        val p = pocketFor(kind)
        val s = slots(p)
        val live = s.filter { it[0] != 0 && it[1] > 0 }
        require(index in live.indices) { "no stack $index in $kind" }
        val slot = live[index]
        require(!fixedStack(kind, slot[0])) { "item ${slot[0]} stays" }
        if (quantity == 0) { slot[0] = 0; slot[1] = 0; compact(s) }   // 0 empties the slot
        else {
            require(quantity in 1..stackMax(kind, slot[0])) { "$quantity of item ${slot[0]}" }
            slot[1] = quantity
        }
        writeSlots(p, s)
    }

    override fun addItem(kind: PocketKind, item: Int, quantity: Int) {
        // Only items not yet in the pocket; a stack already there is changed through setQuantity.
        require(item in addable(kind) && quantity in 1..stackMax(kind, item)) { "$quantity of item $item in $kind" }
        val p = pocketFor(kind)
        val s = slots(p)
        require(s.none { it[0] == item && it[1] > 0 }) { "$item is in the bag already" }
        val empty = s.firstOrNull { it[0] == 0 || it[1] == 0 } ?: throw IllegalArgumentException("$kind is full")
        empty[0] = item; empty[1] = quantity
        writeSlots(p, s)
    }

    // ---------------- dex ----------------

    private fun bit(off: Int, n: Int) = work[off + (n shr 3)].toInt() shr (n and 7) and 1 == 1
    /**
     * Bit n sits in byte n / 8 at position n % 8, low bit first, so n = 10 is bit 2 of the second
     * byte.
     */
    private fun setBit(off: Int, n: Int) {
        val i = off + (n shr 3)
        work[i] = (work[i].toInt() or (1 shl (n and 7))).toByte()
    }
    /**
     * Four 84-byte rows of seen bits; registerCaught picks the row as 2 for shiny plus 1 for
     * female.
     */
    private fun seenArea(r: Int) = layout.dex + 0x5C + r * 84
    /**
     * Four rows of displayed bits chosen the same way; a row gets one only while none of the four
     * has the species.
     */
    private fun shownArea(r: Int) = layout.dex + 0x1AC + r * 84
    /**
     * Species n is bit n - 1, and seen means that bit in any of the four rows.
     */
    private fun seen(species: Int) = (0 until 4).any { bit(seenArea(it), species - 1) }
    /**
     * Bit 0 of the word at dex + 4.
     */
    private val hasNational: Boolean get() = (u32(work, layout.dex + 4) and 1L) == 1L
    /** Whether the species has a number in the regional dex. */
    private fun inRegional(species: Int) =
        (game.regional.getOrElse(species) { -1 }) >= 0

    override val dex: DexSummary get() {
        var lS = 0; var lC = 0; var nS = 0; var nC = 0
        // Species 1 to 649; the regional totals count only species with a regional number.
        for (n in 1 until 650) {
            val s = seen(n)
            val c = caughtInDex(n)
            if (s) nS++
            if (c) nC++
            if (inRegional(n)) { if (s) lS++; if (c) lC++ }
        }
        // The region name is null when the game has no regional list.
        return DexSummary(if (game.regional.isNotEmpty()) "UNOVA" else null, lS, lC, nS, nC, hasNational)
    }

    /**
     * Without the national flag, species outside a non-empty regional list are left out.
     */
    fun dexSpecies(): List<Int> = (1..649).filter { hasNational || game.regional.isEmpty() || inRegional(it) }

    /** Registers every party and box mon as seen and caught. */
    override fun registerOwned() {
        // Party mons plus every slot of boxes 0 to 23; empty, egg and Bad Egg entries are skipped.
        val d = data
        (d.partyMons.map { it.mon as Gen5BoxMon } +
            (0 until 24).flatMap { b -> (0 until 30).map { d.mon(BoxSlot(b, it)) } })
            .forEach { m -> if (!m.isEmpty && !m.isEgg && !m.isBadEgg) registerCaught(m) }
    }

    override fun markAllDex(caught: Boolean) {
        for (n in dexSpecies()) {
            val i = n - 1
            val r = if (game.genderRatio(n) == 254) 1 else 0   // female-only species go in the female row
            if (!seen(n)) {
                // The Spinda word is cleared only for a species not yet seen.
                if (n == SPINDA) putU32(work, layout.dex + layout.dexSpinda, 0)
                setBit(seenArea(r), i)
                if ((0 until 4).none { bit(shownArea(it), i) }) setBit(shownArea(r), i)
                // Form 0 gets the normal form bit, and the displayed-form row gets it only when no
                // form of the species is shown yet.
                formIndex(n)?.let { (base, count) ->
                    setBit(formArea(0), base)
                    if ((0 until count).none { bit(formArea(2), base + it) || bit(formArea(3), base + it) }) {
                        setBit(formArea(2), base)
                    }
                }
            }
            // Caught also sets the bit for the game's language, 7 bits per species and only up to
            // species 493.
            if (caught && !caughtInDex(n)) {
                languageBit(game.gameLanguage)?.let { lang ->
                    if (n <= 493) setBit(layout.dex + layout.dexLanguages, i * 7 + lang)
                }
                setBit(layout.dex + 0x08, i)
            }
        }
    }

    private fun formArea(a: Int) = layout.dex + 0x2FC + a * layout.formLen
    /**
     * Language codes map to bits 0 to 6; code 6 and any unknown code give null, so no language bit
     * is set.
     */
    private fun languageBit(language: Int): Int? = when (language) {
        1 -> 0; 2 -> 1; 3 -> 2
        4 -> 3; 5 -> 4; 7 -> 5
        8 -> 6; else -> null
    }

    override val canEditItems: Boolean get() = true
    override val canWriteNames: Boolean get() = true
    override val boxNameMax: Int get() = 8
    override val maxMoney: Long get() = MAX_MONEY

    /** Marks [mon] seen and caught in the dex, with its language and form bits. */
    fun registerCaught(mon: Gen5BoxMon) {
        val n = mon.species
        if (n !in 1..649 || mon.isEgg) return
        val i = n - 1
        val row = (if (mon.isShiny) 2 else 0) or (if (mon.gender == Gen3Gender.FEMALE) 1 else 0)
        // The personality is stored in the Spinda word only on the species' first sighting.
        if (n == SPINDA && !seen(n)) putU32(work, layout.dex + layout.dexSpinda, mon.personality)
        setBit(seenArea(row), i)
        setBit(layout.dex + 0x08, i)
        if ((0 until 4).none { bit(shownArea(it), i) }) setBit(shownArea(row), i)
        if (n <= 493) languageBit(mon.language)?.let { lang ->
            setBit(layout.dex + layout.dexLanguages, i * 7 + lang)
        }
        // Species without a form table stop here, and a form past the count sets no form bits.
        val (base, n_forms) = formIndex(n) ?: return
        if (mon.form >= n_forms) return
        val slot = base + mon.form
        // Form rows 0 and 1 hold normal and shiny forms; rows 2 and 3 hold the displayed one.
        setBit(formArea(if (mon.isShiny) 1 else 0), slot)
        // The displayed-form rows take it only when no form of the species is there yet.
        if ((0 until n_forms).any { bit(formArea(2), base + it) }) return
        if ((0 until n_forms).any { bit(formArea(3), base + it) }) return
        setBit(formArea(if (mon.isShiny) 3 else 2), slot)
    }

    /** (first form bit, form count) per multi-form species; the last five only in B2W2 saves. */
    private fun formIndex(species: Int): Pair<Int, Int>? = when (species) {
        // Base values are bit positions in each form row, so ROTOM form 3 is bit 39.
        201 -> 0 to 28             // UNOWN
        351 -> 52 to 4             // CASTFORM
        386 -> 28 to 4             // DEOXYS
        479 -> 36 to 6             // ROTOM
        487 -> 34 to 2             // GIRATINA
        492 -> 32 to 2             // SHAYMIN
        550 -> 70 to 2             // BASCULIN
        555 -> 68 to 2             // DARMANITAN
        648 -> 66 to 2             // MELOETTA
        412 -> 46 to 3             // BURMY
        413 -> 49 to 3             // WORMADAM
        585 -> 58 to 4             // DEERLING
        586 -> 62 to 4             // SAWSBUCK
        421 -> 56 to 2             // CHERRIM
        422 -> 42 to 2             // SHELLOS
        423 -> 44 to 2             // GASTRODON
        else -> when (layout) {
            Gen5Layout.B2W2 -> when (species) {
                641 -> 79 to 2     // TORNADUS
                642 -> 77 to 2     // THUNDURUS
                645 -> 81 to 2     // LANDORUS
                646 -> 72 to 3     // KYUREM
                647 -> 75 to 2     // KELDEO
                else -> null
            }
            else -> null
        }
    }

    /** Whether [species] has its caught bit set. */
    fun caughtInDex(species: Int): Boolean =
        species in 1 until 650 && bit(layout.dex + 0x08, species - 1)

    /**
     * Public read of bit 0 of the word at dex + 4.
     */
    val nationalDex: Boolean get() = hasNational

    companion object {
        private const val SPINDA = 327
        private const val MAIL = 20
        private const val MAIL_SIZE = 56

        /**
         * Upper bound for money, checked in setMoneyTo and given out as maxMoney.
         */
        const val MAX_MONEY = 9999999L
    }
}
