package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen4Text
import com.garromex.app.companion.data.localNow
import com.garromex.app.companion.i18n.tr
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/**
 * Moves six PC Pokémon from a GBA save into a DS save's PC, the way Pal Park does.
 */
object PalPark {
    /** How many Pokémon travel in one trip. */
    const val COUNT = 6

    /** Pal Park's met location id. */
    const val MET_LOCATION = 0x37

    /** Friendship every arriving Pokémon starts with. */
    private const val BASE_FRIENDSHIP = 70

    private const val DEOXYS = 386
    private const val UNOWN = 201

    /** The GBA game's version id, from the first three characters of its game code. */
    fun versionOf(gameCode: String): Int = when (gameCode.take(3)) {
        "BPE" -> 3
        "BPR" -> 4
        "BPG" -> 5
        "AXV" -> 2
        "AXP" -> 1
        else -> 2
    }

    /** The language id, from the region letter at the end of the game code. */
    fun languageOf(gameCode: String): Int = when (gameCode.lastOrNull()) {
        'J' -> 1
        'E' -> 2
        'F' -> 3
        'I' -> 4
        'D' -> 5
        'S' -> 7
        else -> 2
    }

    /** null if [mon] can travel; the reason to show if it cannot. */
    fun blocker(mon: Gen3BoxMon): String? {
        // An empty slot never blocks. migrate refuses empty picks on its own.
        if (mon.isEmpty) return null
        return when {
            mon.isBadEgg -> tr("A Bad Egg can't go to Pal Park")
            mon.isEgg -> tr("An egg can't go to Pal Park")
            mon.moves.any { it in palParkHms } -> tr("A Pokémon that knows an HM can't go to Pal Park")
            mon.heldItem in palParkRefusedItems -> tr("A Pokémon holding mail or a key item can't go to Pal Park")
            Gen3Species.nationalDex(mon.species) == null -> tr("This Pokémon can't go to Pal Park")
            else -> null
        }
    }

    /**
     * The reason Pal Park cannot open between these two saves, or null if it can.
     */
    fun linkBlocker(
        gba: Gen3SaveEditor, gbaGameCode: String, gbaLabel: String,
        ds: Gen4SaveEditor, dsLabel: String,
    ): String? {
        if (gba.file.rules.family != "retail") {
            return tr("Pal Park only takes Pokémon from FireRed, LeafGreen, Ruby, Sapphire and Emerald")
        }
        if (ds.game.family != "retail") {
            return tr("{0} and {1} can't link", dsLabel, gbaLabel)
        }
        if (!ds.nationalDex) return tr("{0} needs its National Pokédex for Pal Park", dsLabel)
        if (languageOf(gbaGameCode) != ds.game.gameLanguage) {
            return tr("Pal Park only takes a GBA game in {0}'s language", dsLabel)
        }
        val inPc = (0 until gba.data.boxCount).sumOf { b -> gba.data.boxMons(b).count { !it.isEmpty } }
        if (inPc < COUNT) return tr("{0}'s PC needs at least six Pokémon", gbaLabel)
        return null
    }

    /**
     * Every empty slot of [ds]'s PC, starting at the current box and wrapping
     * around through all 18 boxes of 30 slots.
     */
    fun destinations(ds: Gen4SaveEditor): List<BoxSlot> {
        val data = ds.data
        val here = data.currentBox
        // With the current box at 16, the order runs 16, 17, 0, 1 … 15.
        val ring = (0 until 18).map { (here + it) % 18 }
        return ring.flatMap { box -> (0 until 30).map { BoxSlot(box, it) } }
            .filter { data.mon(it).isEmpty }
    }

    /**
     * Carry six of [gba]'s PC Pokémon to [ds]'s PC. All six or nothing: every
     * check runs before either save is written.
     */
    @Throws(SaveEditRefused::class)
    fun migrate(
        gba: Gen3SaveEditor, gbaGameCode: String, gbaLabel: String,
        picks: List<BoxSlot>,
        ds: Gen4SaveEditor, dsLabel: String,
        today: LocalDate = localNow().date,
    ): List<BoxSlot> {
        // All of the link checks run again here so that a caller can't skip them, and they run
        // before any pick is read.
        linkBlocker(gba, gbaGameCode, gbaLabel, ds, dsLabel)?.let { throw SaveEditRefused(it) }
        // The set-size check refuses a slot picked twice, so the six slots are always distinct.
        if (picks.size != COUNT || picks.toSet().size != COUNT) throw SaveEditRefused(tr("Pick six Pokémon"))

        val carried = picks.map {
            gba.data.mon(it).also { mon ->
                if (mon.isEmpty) throw SaveEditRefused(tr("There's no Pokémon there"))
            }
        }
        // Everything before writing anything: six pieces either all travel or
        // none of them do.
        carried.firstNotNullOfOrNull { blocker(it) }?.let { throw SaveEditRefused(it) }

        // The six earliest empty slots, counting from the current box, so arrivals fill that box
        // first.
        val slots = destinations(ds).take(COUNT)
        if (slots.size < COUNT) throw SaveEditRefused(tr("{0}'s PC has no room for six more", dsLabel))

        val version = versionOf(gbaGameCode)
        val incoming = carried.map { convert(it, version, ds.game, today) }

        // Every DS slot is written before anything leaves the GBA PC. registerCaught reads back
        // the bytes just stored.
        incoming.forEachIndexed { i, slot ->
            ds.putIncoming(MonRef.Pc(slots[i]), slot)
            ds.registerCaught(Gen4BoxMon.read(slot, 0, ds.game))
        }
        // The GBA slots are emptied only after all six have landed in the DS PC.
        picks.forEach { gba.takeOut(MonRef.Pc(it)) }
        return slots
    }

    /**
     * A GBA PC Pokémon rebuilt as a Gen 4 box Pokémon, met at Pal Park on [today].
     */
    fun convert(mon: Gen3BoxMon, gbaVersion: Int, game: Gen4GameData, today: LocalDate): ByteArray {
        require(!mon.isEmpty && !mon.isBadEgg && !mon.isEgg)
        // blocker has already refused species with no National Dex number, so this is only reached
        // for valid ones.
        val species = requireNotNull(Gen3Species.nationalDex(mon.species)) { "species ${mon.species}" }
        val personality = mon.personality

        val data = ByteArray(128)
        data.putU16(0x00, species)
        // A held item with no entry in palParkItems is dropped.
        data.putU16(0x02, if (mon.heldItem == 0) 0 else palParkItems.getOrElse(mon.heldItem) { 0 })
        data.putU32(0x04, mon.otId)
        data.putU32(0x08, mon.exp)
        data[0x0C] = BASE_FRIENDSHIP.toByte()
        data[0x0D] = ability(species, mon.abilityNum, game).toByte()
        data[0x0E] = mon.markings.toByte()
        data[0x0F] = mon.language.toByte()
        mon.evs.forEachIndexed { i, v -> data[0x10 + i] = v.toByte() }
        mon.contest.forEachIndexed { i, v -> data[0x16 + i] = v.toByte() }
        for (i in 0 until 4) {
            val move = mon.moves[i]
            // Two bits per move. For ppBonuses 0b11100100, moves 0 to 3 get 0, 1, 2 and 3 PP Ups.
            val ups = (mon.ppBonuses shr (i * 2)) and 3
            data.putU16(0x20 + i * 2, move)
            data[0x2C + i] = ups.toByte()
            // PP is recomputed from the Gen 4 move data and the PP Ups.
            data[0x28 + i] = (if (move == 0) 0 else game.ppWithBonus(move, ups)).toByte()
        }
        // Each IV takes five bits from bit 0, so six IVs of 31 give 0x3FFFFFFF. Bit 31 is left
        // free for the nickname flag.
        val ivs = mon.ivs.foldIndexed(0L) { i, acc, iv -> acc or (iv.toLong() shl (i * 5)) }
        val name = convertName(mon.nicknameBytes, 10, mon.language)
        // Nicknamed unless the name is the species name in the DS game's own language.
        val speciesCodes = game.speciesName(species)?.let { Gen4Text.encode(it) }?.toList()
        val matchesSpecies = if (speciesCodes != null) speciesCodes == name.codeList
        else name.text == game.speciesName(species)
        val nicknamed = !(matchesSpecies && mon.language == game.gameLanguage)
        val ivBits = if (nicknamed) ivs or (1L shl 31) else ivs
        data.putU32(0x30, ivBits)
        data.putU32(0x34, ribbons(mon.ribbons))

        val ratio = game.genderRatio(species)
        // Ratio 0 is always 0, 0xFE is always 1 and 0xFF is always 2. Otherwise the personality's
        // low byte decides: at ratio 0x7F, a low byte of 0x80 gives 0.
        val gender = when (ratio) { 0 -> 0; 0xFE -> 1; 0xFF -> 2; else -> if (personality and 0xFF >= ratio) 0 else 1 }
        val form = when {
            species == UNOWN -> Gen3Personality.unownLetter(personality)
            species == DEOXYS -> when (gbaVersion) {
                4 -> 1
                5 -> 2
                3 -> 3
                else -> 0
            }

            else -> 0
        }
        // Form sits in bits 3 and up, gender in bits 1–2 and the fateful flag in bit 0. Unown
        // letter 5, gender 1 and no flag give 0x2A.
        data[0x38] = (((form shl 3) or (gender shl 1) or (if (mon.fatefulEncounter) 1 else 0))).toByte()

        // The DP layout leaves 0x3E at zero.
        if (game.layout != Gen4Layout.DP) data.putU16(0x3E, MET_LOCATION)
        name.codes.copyInto(data, 0x40)
        data[0x57] = mon.metGame.toByte()
        // Only 16 bytes are copied, which is the eight cells a trainer name gets.
        convertName(mon.otNameBytes, 7, mon.language).codes.copyInto(data, 0x60, 0, 16)
        // The year is stored as years since 2000 in one byte.
        data[0x73] = (today.year - 2000).toByte()
        data[0x74] = today.month.number.toByte()
        data[0x75] = today.day.toByte()
        data.putU16(0x78, MET_LOCATION)
        data[0x7A] = mon.pokerus.toByte()
        data[0x7B] = mon.ball.toByte()
        // The level goes in the low seven bits and the OT gender in bit 7.
        data[0x7C] = ((game.levelFor(species, mon.exp) and 0x7F) or (mon.otGender shl 7)).toByte()
        // Only the HGSS layout repeats the ball at 0x7E.
        if (game.layout == Gen4Layout.HGSS) {
            data[0x7E] = mon.ball.toByte()
        }

        return Gen4BoxMon.build(personality, data)
    }

    /**
     * The Gen 4 ability: the second one where the GBA Pokémon had its second
     * slot, except for species in [palParkNewAbilitySpecies], which take the first.
     */
    private fun ability(species: Int, abilityNum: Int, game: Gen4GameData): Int {
        val abilities = game.abilities(species)
        // A species with a single ability always gets it, whatever abilityNum says.
        if (abilities.size < 2) return abilities[0]
        return if (species !in palParkNewAbilitySpecies && abilityNum and 1 != 0) abilities[1] else abilities[0]
    }

    /**
     * [bytes], a GBA-encoded name of up to [max] characters, re-encoded as Gen 4
     * character codes. A character with no mapping turns the whole name into
     * question marks.
     */
    fun convertName(bytes: ByteArray, max: Int, language: Int): Name {
        // Language 1 reads the Japanese table and every other language reads the international
        // one.
        val table = if (language == 1) palParkCharsJapanese else palParkCharsInternational
        val chars = mutableListOf<Int>()
        for (i in 0 until max.coerceAtMost(bytes.size)) {
            val c = bytes[i].toInt() and 0xFF
            // 0xFF ends the GBA name early.
            if (c == 0xFF) break
            // A name of 10 turns into ten question marks and a name of 7 into seven.
            if (c >= table.size) {
                chars.clear()
                repeat(max.coerceAtMost(10)) { chars += PalParkChars.QUESTION }
                break
            }
            chars += when (val ch = table[c]) {
                // The wide space is kept only for Japanese and becomes a normal space elsewhere.
                PalParkChars.WIDE_SPACE -> if (language == 1) PalParkChars.WIDE_SPACE else PalParkChars.SPACE
                PalParkChars.JP_DOUBLE_QUOTE_OPEN -> when (language) {
                    2 -> PalParkChars.DOUBLE_QUOTE_OPEN
                    3 -> PalParkChars.DOUBLE_PAREN_OPEN
                    4 -> PalParkChars.DOUBLE_QUOTE_OPEN
                    5 -> PalParkChars.DOUBLE_QUOTE_CLOSE_INVERTED
                    7 -> PalParkChars.DOUBLE_QUOTE_OPEN
                    else -> ch
                }
                PalParkChars.JP_DOUBLE_QUOTE_CLOSE -> when (language) {
                    2 -> PalParkChars.DOUBLE_QUOTE_CLOSE
                    3 -> PalParkChars.DOUBLE_PAREN_CLOSE
                    4 -> PalParkChars.DOUBLE_QUOTE_CLOSE
                    5 -> PalParkChars.DOUBLE_QUOTE_OPEN
                    7 -> PalParkChars.DOUBLE_QUOTE_CLOSE
                    else -> ch
                }
                else -> ch
            }
        }

        // Eight cells for a trainer name, eleven for a nickname, ended by EOS
        // when the name doesn't fill them.
        val nameLength = if (max == 7) 8 else 11
        val codes = ByteArray(nameLength * 2)
        chars.forEachIndexed { i, c -> codes.putU16(i * 2, c) }
        if (chars.size < nameLength) codes.putU16(chars.size * 2, PalParkChars.EOS)
        return Name(codes, chars.toList(), gen4String(codes, 0, nameLength))
    }

    /**
     * GBA ribbons as Gen 4 ones: each 3-bit contest rank count (0..4) becomes
     * that many ribbon bits, and the twelve single ribbons move up to bit 20.
     */
    private fun ribbons(gba: Long): Long {
        var out = 0L
        for (shift in 0 until 5) {
            val v = ((gba shr (3 * shift)) and 7).toInt()
            // A rank count above 4 adds no bits. Rank 2 at shift 4 sets bits 16 and 17.
            if (v <= 4) repeat(v) { bit -> out = out or (1L shl (shift * 4 + bit)) }
        }
        for (shift in 0 until 12) {
            // GBA bits 15–26 land in bits 20–31.
            if ((gba shr (15 + shift)) and 1 == 1L) out = out or (1L shl (20 + shift))
        }
        // Keeps the result within the 32-bit field written at 0x34.
        return out and 0xFFFFFFFFL
    }

    /** The charcodes a re-encoded name left behind, and the text they spell. */
    class Name(
        val codes: ByteArray,
        val codeList: List<Int>,
        val text: String,
    )
}
