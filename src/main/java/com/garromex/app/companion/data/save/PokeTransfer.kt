package com.garromex.app.companion.data.save

import com.garromex.app.companion.i18n.tr
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/**
 * Poké Transfer: six Pokémon out of a Gen 4 save's PC into a Gen 5 save's PC.
 */
object PokeTransfer {

    /** How many Pokémon go across at once. */
    const val COUNT = 6

    /** The met location a transferred Pokémon gets. */
    const val MET_LOCATION = 30001

    // The species the rules below single out.
    private const val ARCEUS = 493
    private const val GIRATINA = 487
    private const val SHEDINJA = 292

    /** A Pichu of form 1 can't be transferred. */
    private const val PICHU = 172

    /** Friendship a transferred Pokémon starts with. */
    private const val FRIENDSHIP = 70

    /** The HMs of D/P/Pt; a Pokémon knowing one of them stays behind. */
    private val HMS_SINNOH = setOf(15, 19, 57, 70, 432, 249, 127, 431)

    /** HG/SS's HMs: Whirlpool in place of Defog. */
    private val HMS_JOHTO = setOf(15, 19, 57, 70, 250, 249, 127, 431)

    /**
     * Why this one stays behind, or `null` when it may travel.
     */
    fun blocker(mon: Gen4BoxMon, game: Gen4GameData): String? = when {
        mon.isEmpty -> null
        mon.isBadEgg -> tr("A Bad Egg can't be transferred")
        mon.isEgg -> tr("An egg can't be transferred")
        mon.species == PICHU && mon.form == 1 -> tr("This Pichu can't be transferred")
        // HG/SS checks the Johto HM set and every other layout checks the Sinnoh one.
        mon.moves.any { it in if (game.layout == Gen4Layout.HGSS) HMS_JOHTO else HMS_SINNOH } ->
            tr("A Pokémon that knows an HM can't be transferred")
        else -> null
    }

    /**
     * Why [gen4] and [gen5] can't link for Poké Transfer, or `null` when they can.
     */
    fun linkBlocker(
        gen4: Gen4SaveEditor, gen4Label: String, gen5: Gen5SaveEditor, gen5Label: String,
    ): String? = when {
        gen4.game.family != "retail" || gen5.game.family != "retail" ->
            tr("{0} and {1} can't link", gen4Label, gen5Label)
        !gen5.data.nationalDex -> tr("{0} needs its National Pokédex for Poké Transfer", gen5Label)
        gen4.game.gameLanguage != gen5.game.gameLanguage ->
            tr("Poké Transfer only takes a game in {0}'s language", gen5Label)
        else -> null
    }

    /**
     * Moves the six Pokémon at [picks] out of [gen4]'s PC onto [gen5]'s free slots, their held
     * items going back to [gen4]'s bag. All or nothing: a refusal on the way restores both saves.
     * Returns the slots [gen5] filled.
     */
    @Throws(SaveEditRefused::class)
    fun transfer(
        gen4: Gen4SaveEditor, gen4Label: String, picks: List<BoxSlot>,
        gen5: Gen5SaveEditor, gen5Label: String, today: LocalDate,
    ): List<BoxSlot> {
        linkBlocker(gen4, gen4Label, gen5, gen5Label)?.let { throw SaveEditRefused(it) }
        // Duplicate slots are refused too, so one Pokémon can't be written twice into the other
        // save.
        if (picks.size != COUNT || picks.toSet().size != COUNT)
            throw SaveEditRefused(tr("Pick six Pokémon"))
        val party = picks.map { gen4.data.mon(it) }
        if (party.any { it.isEmpty })
            throw SaveEditRefused(tr("There's no Pokémon there"))
        party.firstNotNullOfOrNull { blocker(it, gen4.game) }?.let { throw SaveEditRefused(it) }
        val free = gen5.freePlaces(COUNT)
        if (free.size < COUNT)
            throw SaveEditRefused(tr("{0}'s PC has no room for six more", gen5Label))
        // Every record is converted before the snapshots and before any write, so a failed
        // conversion leaves both saves untouched.
        val records = party.map { convert(it, gen4.game, today) }
        val backupA = gen4.snapshot()
        val backupB = gen5.snapshot()
        try {
            // Held items go back to the bag before anything is written to the other save.
            party.forEach { if (it.heldItem != 0 && !gen4.returnToBag(it.heldItem))
                throw SaveEditRefused(tr("{0}'s bag has no room for the items they hold", gen4Label)) }
            records.zip(free).forEach { (raw, slot) ->
                gen5.putRecord(slot, raw)
                gen5.registerCaught(Gen5BoxMon.read(raw, 0, gen5.game))
            }
            // Slots are emptied in the Gen 4 save only after every record sits in the Gen 5 PC.
            picks.forEach { gen4.takeOut(MonRef.Pc(it)) }
            return free
        } catch (refused: SaveEditRefused) {
            // Only a SaveEditRefused rolls back; both snapshots are put back before it is
            // rethrown.
            gen4.restore(backupA); gen5.restore(backupB); throw refused
        }
    }

    /** One Gen 4 Pokémon's record, rewritten for a Gen 5 box. */
    fun convert(mon: Gen4BoxMon, game: Gen4GameData, today: LocalDate): ByteArray {
        // Callers have already rejected empty slots, so null here means an empty record reached
        // conversion.
        val (r, readable) = Gen4BoxMon.decode(mon.encode(), 0) ?: error("an empty slot")
        require(readable) { "an unreadable record" }
        r[0x0C] = FRIENDSHIP.toByte()
        putU16(r, 0x02, 0)
        if (mon.species == ARCEUS || mon.species == GIRATINA) r[0x38] = (r[0x38].toInt() and 7).toByte()
        if (mon.species == SHEDINJA) r[0x38] = ((r[0x38].toInt() and 0xF9) or 4).toByte()
        repeat(4) { i ->
            val move = u16(r, 0x20 + i * 2)
            // Each move's PP refilled to its maximum with the PP Ups it has.
            r[0x28 + i] = (if (move == 0) 0 else game.ppWithBonus(move, r[0x2C + i].toInt() and 3)).toByte()
        }
        // The nature is the personality mod 25, so a personality of 51 gives 1.
        r[0x39] = (mon.personality % 25).toByte() // the nature the personality gives
        // This clears bytes 0x3A through 0x3F.
        for (i in 0x1A..0x1F) r[0x20 + i] = 0
        putU16(r, 0x78, MET_LOCATION)
        // The year is stored as an offset from 2000 in one byte.
        r[0x73] = (today.year - 2000).toByte()
        r[0x74] = today.month.number.toByte()
        r[0x75] = today.day.toByte()
        // The top bit of 0x7C is kept and the level goes in the low seven bits, which fit 100.
        r[0x7C] = ((r[0x7C].toInt() and 0x80) or mon.level).toByte()
        // 0x7B takes the larger of itself and 0x7E before 0x7E is cleared below.
        r[0x7B] = maxOf(r[0x7B].toInt() and 0xFF, r[0x7E].toInt() and 0xFF).toByte()
        r[0x7E] = 0
        r[0x7F] = 0
        // Both names are rewritten so the gender symbols take their encoded forms.
        writeName(r, 0x40, 11, gen4String(r, 0x40, 11))
        writeName(r, 0x60, 8, gen4String(r, 0x60, 8))
        return Gen4BoxMon.build(mon.personality, r)
    }

    /**
     * Writes [value] as a terminated name of at most [slot] characters at [offset], clearing the
     * slot first and swapping the gender symbols for their encoded forms.
     */
    private fun writeName(r: ByteArray, offset: Int, slot: Int, value: String) {
        // The whole slot is cleared so a shorter name leaves no old characters behind.
        repeat(slot) { putU16(r, offset + it * 2, 0) }
        // One character is held back for the 0xFFFF terminator, so slot 11 fits at most 10
        // characters.
        val codes = value.take(slot - 1).map { (if (it == '\u2640') '\u246E' else if (it == '\u2642') '\u246D' else it).code }
        codes.forEachIndexed { idx, code -> putU16(r, offset + idx * 2, code) }
        putU16(r, offset + codes.size * 2, 0xFFFF)
    }
}
