package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.Gen3Text
import com.garromex.app.companion.data.gen3ExperienceTables
import com.garromex.app.companion.data.gen3GrowthRates
import com.garromex.app.companion.data.gen3SubstructOrder

/**
 * One box record of a Gen-3 save: 80 bytes, a 32-byte header followed by
 * 48 data bytes that are shuffled and enciphered by the personality
 * (unless [rules] say the records are plain). The 58-byte compressed
 * form is handled by [fromCompressed] and [toCompressed].
 *
 * Damaged records are never pretended to be mons: [checksumOk] is
 * false, the edit operations refuse them, and [encode] gives back the
 * bytes as they were found.
 */
class Gen3BoxMon private constructor(
    private val header: ByteArray,
    /** 48 decoded data bytes: the canonical Growth/Attacks/EVCond/Misc layout. */
    private val data: ByteArray,
    val checksumOk: Boolean,
    /** Record as found, re-emitted verbatim when the checksum fails. */
    private val original: ByteArray,
    val rules: Gen3Rules,
) : SaveMon {
    override val game: SaveGameData get() = rules
    private val packed: Boolean get() = rules.packedRecords

    override val personality: Long get() = u32(header, 0)
    val otId: Long get() = u32(header, 4)
    /** Nickname raw bytes (10). */
    val nicknameBytes: ByteArray get() = header.copyOfRange(8, 18)
    /** Language byte; the packed build keeps only bits 0-2 of it. */
    val language: Int get() =
        if (packed) (header[18].toInt() and 0xFF) and 7 else header[18].toInt() and 0xFF
    private val flags: Int get() = header[19].toInt() and 0xFF
    /** Bad-egg flag bit, and any record whose checksum failed. */
    override val isBadEgg get() = (flags and 0x01) != 0 || !checksumOk
    /** OT name raw bytes (7). */
    val otNameBytes: ByteArray get() = header.copyOfRange(20, 27)

    override val species get() = u16(data, 0).let { if (packed) it and 0x07FF else it }
    override val heldItem get() = u16(data, 2).let { if (packed) it and 0x03FF else it }
    override val exp get() = u32(data, 4).let { if (packed) it and EXP_MASK else it }
    override val ppBonuses get() = data[8].toInt() and 0xFF
    override val friendship get() = data[9].toInt() and 0xFF
    override val moves get() = IntArray(4) {
        u16(data, 12 + it * 2).let { m -> if (packed) m and 0x07FF else m }
    }
    override val pp get() = IntArray(4) {
        data[20 + it].toInt().let { p -> if (packed) p and 0x7F else p and 0xFF }
    }

    override val evs get() = IntArray(6) { data[24 + it].toInt() and 0xFF }
    /** Met location index. */
    val metLocation get() = data[37].toInt() and 0xFF
    private val origins get() = u16(data, 38)
    override val metLevel get() = origins and 0x7F
    /** Sapphire=1, Ruby=2, Emerald=3, FireRed=4, LeafGreen=5, Colosseum/XD=15. */
    val metGame get() = origins shr 7 and 0xF
    /** Ball index; where it is stored depends on the build. */
    val ball get() = when {
        packed -> u16(data, 10) and 0x3F                        // 6-bit ball index
        rules.hiddenAbilityBit -> data[10].toInt() and 0xFF     // a whole byte
        else -> origins shr 11 and 0xF
    }

    /** Pokérus byte. */
    override val pokerus get() = data[36].toInt() and 0xFF

    private val ivWord get() = u32(data, 40)
    /** Six 5-bit IVs from the IV word. */
    override val ivs get() = IntArray(6) { ((ivWord shr 5 * it) and 0x1F).toInt() }
    override val isEgg get() = (ivWord shr 30) and 1L == 1L

    /**
     * Packed: bits 29-30 of data word 44. Otherwise bit 31 of the IV
     * word; with the hidden-ability bit a set bit means 2 and a clear one
     * falls back to the personality's low bit.
     */
    override val abilityNum get() = if (packed) {
        ((u32(data, 44) shr 29) and 0x3).toInt()
    } else if (rules.hiddenAbilityBit) {
        // A clear bit falls back to the personality's low bit.
        if (((ivWord shr 31) and 1L) == 1L) 2 else (personality and 1L).toInt()
    } else ((ivWord shr 31) and 1L).toInt()

    /** Ribbons word at data offset 44. */
    val ribbons get() = u32(data, 44)
    /** Bit 31: met at a fateful encounter. */
    val fatefulEncounter get() = (ribbons shr 31) and 1L == 1L
    /** Markings byte. */
    val markings get() = header[27].toInt() and 0xFF
    /** Six contest condition bytes. */
    val contest get() = IntArray(6) { data[30 + it].toInt() and 0xFF }
    val otGender get() = (origins shr 15) and 1

    /**
     * A damaged record is never empty, even when its species reads 0.
     */
    override val isEmpty get() = checksumOk && species == 0
    override val nature get() =
        if (!packed) (personality % 25).toInt()
        else {
            // Packed: the top bits of byte 18 are xored onto the nature;
            // a result of 25 or more falls back to the plain nature.
            val signs = ((header[18].toInt() and 0xFF) ushr 3)
            ((personality % 25).toInt() xor signs).takeIf { it < 25 } ?: (personality % 25).toInt()
        }
    /** TID/SID: the low and high halves of the OT id. */
    override val otTid get() = (otId and 0xFFFF).toInt()
    override val otSid get() = ((otId shr 16) and 0xFFFF).toInt()
    /** Shiny from personality and OT id, flipped by the packed build's shiny modifier bit. */
    override val isShiny get() = Gen3Personality.isShiny(personality, otId) !=
        (packed && (u16(header, 30) and SHINY_MODIFIER) != 0)
    override val ability get() = rules.ability(species, abilityNum)
    override val gender get() = rules.gender(species, personality)
    /** Nickname decoded; null for language 1 or when the decoded name is blank. */
    override val nickname: String? get() {
        if (language == 1) return null
        // The packed build keeps an 11th nickname byte in bits 21-28 of
        // the exp word.
        val stripped = if (packed)
            // Gives 11 bytes to decode.
            nicknameBytes + (((u32(data, 4) shr 21) and 0xFF).toByte())
        else nicknameBytes
        return Gen3Text.decode(stripped, 0, stripped.size).trim().takeIf { it.isNotEmpty() }
    }
    /** OT name: "-" for language 1. */
    override val otName get() =
        if (language == 1) "-" else Gen3Text.decode(otNameBytes, 0, 7).trim()
    /** Display name of the origin game. */
    override val metGameLabel get() = when (metGame) {
        1 -> "SAPPHIRE"; 2 -> "RUBY"; 3 -> "EMERALD"; 4 -> "FIRERED"
        5 -> "LEAFGREEN"; 15 -> "COLOSSEUM / XD"; else -> "?"
    }

    /** Level from the species' growth table. */
    override val level get() = rules.levelFor(species, exp)
    /**
     * Applies the non-null edits and returns the re-encoded record with
     * a fresh checksum. Only readable records can be edited.
     */
    fun withChanges(
        species: Int? = null,
        heldItem: Int? = null,
        nickname: ByteArray? = null,
        moves: IntArray? = null,
        pp: IntArray? = null,
        ppBonuses: Int? = null,
        exp: Long? = null,
        friendship: Int? = null,
        evs: IntArray? = null,
        ivs: IntArray? = null,
        abilityNum: Int? = null,
    ): ByteArray {
        require(checksumOk) { "an unreadable record is never changed" }
        val h = header.copyOf()
        val d = data.copyOf()
        // Packed record: only the field's bits of a word are written and
        // the rest keep their neighbours. An out-of-range value is
        // refused, never stored.
        fun word(curr: Int, v: Int, mask: Int): Int {
            // A negative value also fails here; e.g. 2048 with mask 0x07FF is refused.
            require(v and mask.inv() == 0) { "$v past $mask" }
            return (curr and mask.inv()) or v
        }
        if (packed) {
            species?.let { putU16(d, 0, word(u16(d, 0), it, 0x07FF)) }
            heldItem?.let { putU16(d, 2, word(u16(d, 2), it, 0x03FF)) }
            exp?.let {
                require(it in 0..EXP_MASK) { "exp $it" }
                // Bits 21-31 of the word, which hold the extra nickname byte, are kept.
                putU32(d, 4, (u32(d, 4) and 0xFFE0_0000L) or it)
            }  // low 21 bits of the word hold the experience
        } else {
            species?.let { putU16(d, 0, it) }
            heldItem?.let { putU16(d, 2, it) }
            exp?.let { putU32(d, 4, it) }
        }
        ppBonuses?.let { d[8] = it.toByte() }
        friendship?.let { require(it in 0..0xFF); d[9] = it.toByte() }

        moves?.let {
            require(it.size == 4)
            for (m in 0 until 4) {
                val off = 12 + m * 2
                // Packed: an unchanged move keeps its whole word, a new one
                // is written with the upper bits cleared.
                putU16(d, off, if (!packed) it[m]
                    else u16(d, off).let { cur -> if ((cur and 0x07FF) != it[m]) word(0, it[m], 0x07FF) else cur })
            }
        }
        pp?.let { require(it.size == 4); for (m in 0 until 4) d[20 + m] =
            (if (packed) word(d[20 + m].toInt() and 0xFF, it[m], 0x7F) else it[m]).toByte() }
        evs?.let {
            // A value outside a byte is refused, never wrapped.
            require(it.size == 6 && it.all { v -> v in 0..0xFF })
            for (s in 0 until 6) d[24 + s] = it[s].toByte()
        }
        // The IV word also carries the egg flag (bit 30) and, off the
        // packed build, the ability bit (bit 31); an IV edit keeps both.
        // On the packed build ivs and ability live in different
        // words (IVs at 40, ability at 44), so both edit exactly their own bits.
        if (ivs != null || abilityNum != null) {
            var w = u32(d, 40)
            ivs?.let {
                require(it.size == 6 && it.all { v -> v in 0..31 })
                // Keeps bit 30 (egg) and bit 31 (ability) and clears all thirty IV bits; IV s then
                // goes into bits 5s to 5s+4.
                w = w and 0xC0000000L
                for (s in 0 until 6) w = w or (it[s].toLong() shl 5 * s)
            }
            abilityNum?.let {
                // The packed build keeps its ability in word 44 and is written further down.
                if (!packed) {
                    // Only 2 sets the bit; 0 and 1 clear it, so the value read back then comes
                    // from the personality's low bit.
                    w = if (rules.hiddenAbilityBit) {
                        (w and 0x7FFF_FFFFL) or
                            (if (it == 2) 1L shl 31 else 0L)
                    } else (w and 0x7FFF_FFFFL) or ((it and 1).toLong() shl 31)
                }
            }
            putU32(d, 40, w)
        }
        if (packed && abilityNum != null) {
            require(abilityNum in 0..3)
            // 0x9FFF_FFFF clears bits 29-30 only and leaves the ribbon bits as they were.
            putU32(d, 44, (u32(d, 44) and 0x9FFF_FFFFL) or (abilityNum.toLong() shl 29))
        }
        nickname?.let {
            require(it.size == 10)
            it.copyInto(h, 8)
            // Packed: the 11th nickname byte (bits 21-28 of the exp word)
            // is set to 0xFF.
            if (packed) {
                // 0xE01F_FFFF clears bits 21-28, which are then set to 0xFF.
                putU32(d, 4, (u32(d, 4) and 0xE01F_FFFFL) or 0x1FE0_0000L)
            }
        }
        // Passing true makes encode() work out a fresh checksum and encipher the data again.
        return Gen3BoxMon(h, d, true, original, rules).encode()
    }

    /** The record re-encoded under a new personality. */
    fun withPersonality(personality: Long): ByteArray {
        require(checksumOk) { "an unreadable record is never changed" }
        // The data stays decoded here; encode() shuffles and enciphers it under the new order and
        // key.
        val h = header.copyOf(); putU32(h, 0, personality and 0xFFFF_FFFFL)
        // Packed: drop the nature bits of byte 18 and the shiny modifier.
        if (packed) {
            // Keeps the language in bits 0-2; with the upper bits gone the nature is just
            // personality % 25.
            h[0x12] = (h[0x12].toInt() and 7).toByte()
            // With the modifier cleared, shininess follows only the personality and the OT id.
            putU16(h, 0x1E, u16(h, 0x1E) and SHINY_MODIFIER.inv())
        }
        return Gen3BoxMon(h, data.copyOf(), true, original, rules).encode()
    }

    fun encode(): ByteArray {
        // The header is copied and padded to SIZE first; a plain record keeps its stored checksum
        // bytes 28-31 exactly as found.
        val out = header.copyOf(SIZE)
        // A damaged record is handed back byte for byte, so a failed read never turns into a
        // rewritten record.
        if (!checksumOk) return original.copyOf()
        // A plain record IS its content block — no checksum, no cipher.
        if (rules.plainRecords) { data.copyInto(out, 32); return out }
        // Checksum over the decoded data, then shuffle and encipher it.
        var sum = 0
        // Sum of the 24 little words of the decoded data, kept to 16 bits; read() adds the same
        // words after deciphering and compares with bytes 28-29.
        repeat(24) { sum = (sum + u16(data, it * 2)) and 0xFFFF }
        putU16(out, 28, sum)
        // The personality picks one of 24 block orders, so a new personality also moves the
        // blocks.
        val order = gen3SubstructOrder[(personality % 24).toInt()]
        val key = personality xor otId
        repeat(4) { b ->
            val src = order[b]
            // Stored block b takes decoded block order[b]; read() does the reverse mapping with
            // the same table.
            repeat(3) { off -> putU32(out, 32 + b * 12 + off * 4, u32(data, src * 12 + off * 4) xor key) }
        }
        return out
    }

    companion object {
        const val SIZE = 80
        /** Nickname size in bytes. */
        const val NICKNAME_BYTES = 10
        private const val SHINY_MODIFIER = 0x4000
        private const val EXP_MASK = 0x001F_FFFFL
        /** A 58-byte compressed record expanded to an 80-byte box record; an all-zero one gives an empty record. */
        fun fromCompressed(c: ByteArray, off: Int, rules: Gen3Rules): ByteArray {
            // Returns 80 zero bytes straight away, which read() then takes as an empty slot.
            if ((0 until 58).all { c[off + it] == 0.toByte() }) return ByteArray(SIZE)
            val head = ByteArray(32)
            c.copyInto(head, 0, off, off + 28)           // personality..markings
            val data = ByteArray(48)
            c.copyInto(data, 0, off + 28, off + 39)      // species..data byte 10
            var packedMoves = 0L
            // Bytes 0x27-0x2B hold four 10-bit move ids, least significant byte first.
            for (j in 0 until 5) packedMoves = packedMoves or ((c[off + 0x27 + j].toLong() and 0xFF) shl 8 * j)
            // Byte 0x24 is the PP-bonus byte (data byte 8): two bits of PP-up count per move.
            val u = c[off + 0x24].toInt() and 0xFF
            for (m in 0 until 4) {
                val v = (packedMoves shr 10 * m).toInt() and 0x3FF
                putU16(data, 12 + m * 2, v)
                // PP isn't stored: base PP raised by the move's PP-up count.
                val base = if (v == 0) 0 else rules.basePp(v); data[20 + m] = ((base + base * 20 * (u shr 2 * m and 3) / 100).toByte())
            }
            c.copyInto(data, 24, off + 44, off + 50)
            // Compressed bytes 50-57 become data bytes 36-43: pokérus, met location, origins and
            // the IV word.
            c.copyInto(data, 36, off + 50, off + 58)
            // The checksum passed is true, so the zero original is never emitted; encode() writes
            // the new checksum into header bytes 28-29.
            return Gen3BoxMon(head, data, true, ByteArray(SIZE), rules).encode()
        }

        /** An 80-byte PC record down to its 58-byte packed form, the inverse of [fromCompressed].
         * An all-zero record gives an all-zero form; an unreadable one or a move past 10 bits is refused. */
        fun toCompressed(rec: ByteArray, rules: Gen3Rules): ByteArray {
            val c = ByteArray(58)
            if (rec.all { it == 0.toByte() }) return c
            val p = Gen3BoxMon.read(rec, 0, rules)
            require(p.checksumOk) { "a record that doesn't read isn't put in a box" }
            p.header.copyInto(c, 0, 0, 28)               // personality..markings
            p.data.copyInto(c, 28, 0, 11)                // species..data byte 10
            var packedMoves = 0L
            for (m in 0 until 4) {
                val move = u16(p.data, 12 + m * 2)
                // Each move gets 10 bits in the packed form, so an id of 1024 or more would spill
                // into its neighbour.
                require(move in 0 until 1024) { "move $move" }
                packedMoves = packedMoves or (move.toLong() shl 10 * m)
            }
            for (t in 0 until 5) c[39 + t] = ((packedMoves shr 8 * t) and 0xFF).toByte()
            p.data.copyInto(c, 44, 24, 30)               // EVs
            p.data.copyInto(c, 50, 36, 44)               // pokérus..ribbons
            return c
        }

        fun read(b: ByteArray, off: Int, rules: Gen3Rules = Gen3Rules.RETAIL): Gen3BoxMon {
            val header = b.copyOfRange(off, off + 32)
            // A plain record carries its content block in the box itself.
            if (rules.plainRecords) return Gen3BoxMon(header, b.copyOfRange(off + 32, off + SIZE), true,
                b.copyOfRange(off, off + SIZE), rules)
            val pid = u32(b, off)
            // The key is personality xor OT id, and the same 32-bit key is xored over all twelve
            // data words.
            val key = u32(b, off + 4) xor pid
            val order = gen3SubstructOrder[(pid % 24).toInt()]
            val data = ByteArray(48); var sum = 0
            repeat(4) { b2 ->
                val dst = order[b2]
                repeat(3) { off2 ->
                    val v = u32(b, off + 32 + b2 * 12 + off2 * 4) xor key
                    putU32(data, dst * 12 + off2 * 4, v)
                    sum = (sum + (v and 0xFFFF).toInt() + ((v shr 16) and 0xFFFF).toInt()) and 0xFFFF
                }
            }
            // An all-zero record reads as sound: its key is 0, its sum is 0 and the stored sum is
            // 0, so it counts as empty.
            return Gen3BoxMon(header, data, sum == u16(b, off + 28), b.copyOfRange(off, off + SIZE), rules)
        }
        /** Level for the experience on the species' growth curve; 0 for an unknown species or curve. */
        fun levelFor(species: Int, exp: Long): Int {
            // A species outside the growth table, or a growth rate with no curve, gives level 0.
            val curva = gen3ExperienceTables.getOrNull(gen3GrowthRates.getOrNull(species)?.toInt() ?: return 0)
                ?: return 0
            // curva[lv + 1] is the experience needed for the next level, so indices 2 to 100 are
            // read; experience below curva[2] is level 1.
            for (lv in 1..99) if (exp < curva[lv + 1]) return lv
            return 100
        }
    }
}
