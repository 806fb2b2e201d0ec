package com.garromex.app.companion.data.save

/**
 * The 136-byte Gen 4 Pokémon record, held decrypted and unshuffled. The
 * party form is 236 bytes: this record followed by a separately encrypted
 * 100-byte extension.
 *
 * All write paths re-encrypt and re-checksum. Records whose checksum failed
 * are never changed; [encode] returns their original bytes.
 */
class Gen4BoxMon private constructor(
    override val personality: Long,
    private val flags: Int,
    private val data: ByteArray, // decrypted, unshuffled
    private val checksumOk: Boolean,
    private val original: ByteArray,
    override val game: Gen4GameData,
) : SaveMon {

    /** Block offsets after unshuffle (blocks in ABCD order). */
    private val blockAOffset = 0
    private val blockBOffset = 32
    private val blockCOffset = 64
    private val blockDOffset = 96

    /** True for a readable record whose species is 0. */
    override val isEmpty: Boolean get() = checksumOk && species == 0

    /**
     * A failed checksum also counts as a bad egg, whatever the flags say.
     */
    override val isBadEgg: Boolean get() = !checksumOk || (flags and 0x4) != 0

    override val species: Int get() = u16(data, blockAOffset)
    override val heldItem: Int get() = u16(data, blockAOffset + 2)
    /**
     * The full 32-bit OT value (TID low 16 bits, SID high 16 bits). Never
     * written by `withChanges`.
     */
    val otId: Long get() = u32(data, blockAOffset + 4)
    override val otTid: Int get() = (otId and 0xFFFFL).toInt()
    override val otSid: Int get() = ((otId shr 16) and 0xFFFFL).toInt()
    override val exp: Long get() {
        val raw = u32(data, blockAOffset + 8)
        // On HGSS engines only the low 21 bits of the dword hold exp.
        return if (game.hgEngine) raw and EXP_BITS else raw
    }
    override val friendship: Int get() = data[blockAOffset + 12].toInt() and 0xFF
    /**
     * With an origin record the ability is a u16 at block B 0x1A; otherwise
     * it is block A's ability byte, and HGSS engines add a 9th bit taken
     * from bit 31 of the exp dword.
     */
    override val ability: Int get() {
        if (game.originRecord) {
            return u16(data, blockBOffset + 26)
        }
        val low = data[blockAOffset + 13].toInt() and 0xFF
        // Example: ability byte 0x2C with exp bit 31 set gives 0x12C = 300.
        val high = if (game.hgEngine) ((u32(data, blockAOffset + 8) ushr 31).toInt() and 1) shl 8 else 0
        return (high or low)
    }

    /** The raw ability byte at block A 0x0D. */
    val abilitySlot: Int get() = data[blockAOffset + 13].toInt() and 0xFF

    /** The language byte stored at block A 0x0F. */
    val language: Int get() = data[blockAOffset + 15].toInt() and 0xFF

    override val evs: IntArray get() = IntArray(6) { data[blockAOffset + 16 + it].toInt() and 0xFF }

    override val moves: IntArray get() = IntArray(4) { u16(data, blockBOffset + it * 2) }
    override val pp: IntArray get() = IntArray(4) { data[blockBOffset + 8 + it].toInt() and 0xFF }
    private val ppUps: IntArray get() = IntArray(4) { data[blockBOffset + 12 + it].toInt() and 0xFF }

    /** Flat 2-bit-per-move PP-Ups value. */
    override val ppBonuses: Int get() = ppUps.withIndex().sumOf { (i, n) -> (n and 3) shl (i * 2) }

    /** Bits 0-29 hold six 5-bit IVs; bit 30 = IsEgg; bit 31 = NicknameFlag. */
    private val ivWord: Long get() = u32(data, blockBOffset + 16)

    override val ivs: IntArray get() = IntArray(6) { ((ivWord shr (it * 5)) and 0x1FL).toInt() }
    override val isEgg: Boolean get() = ((ivWord shr 30) and 1L) == 1L

    /** Block B bit 31 of the 32-bit IV word — "has nickname flag set". */
    val nicknamed: Boolean get() = ((ivWord shr 31) and 1L) == 1L

    /** Block B byte 0x18: gender in bits 1-2, form in bits 3-7. */
    private val bFlags: Int get() = data[blockBOffset + 24].toInt() and 0xFF
    val form: Int get() = bFlags shr 3
    override val gender: Gen3Gender get() = when ((bFlags shr 1) and 3) {
        0 -> Gen3Gender.MALE
        1 -> Gen3Gender.FEMALE
        else -> Gen3Gender.GENDERLESS
    }

    /** Origin game byte at block C offset 0x17. */
    val originGame: Int get() = data[blockCOffset + 23].toInt() and 0xFF
    override val pokerus: Int get() = data[blockDOffset + 26].toInt() and 0xFF
    /**
     * The top bit of this byte is masked off.
     */
    override val metLevel: Int get() = data[blockDOffset + 28].toInt() and 0x7F
    /**
     * Example: personality 0x6000 = 24576, and 24576 mod 25 = 1.
     */
    override val nature: Int get() = (personality % 25).toInt()
    /**
     * An ability not found in the species list gives index -1, which is clamped to 0.
     */
    override val abilityNum: Int get() = game.abilities(species).indexOf(ability).coerceAtLeast(0)
    override val isShiny: Boolean get() = Gen3Personality.isShiny(personality, otId)

    override val level: Int get() = game.levelFor(species, exp)
    /**
     * An empty decoded string reads as no nickname.
     */
    override val nickname: String? get() = gen4String(data, blockCOffset, 11).ifEmpty { null }
    override val otName: String get() = gen4String(data, blockDOffset, 8)
    /** Label for the origin game byte. */
    override val metGameLabel: String get() = when (originGame) {
        1 -> "SAPPHIRE"; 2 -> "RUBY"; 3 -> "EMERALD"; 4 -> "FIRERED"; 5 -> "LEAFGREEN"
        7 -> "HEARTGOLD"; 8 -> "SOULSILVER"
        10 -> "DIAMOND"; 11 -> "PEARL"; 12 -> "PLATINUM"
        15 -> "COLOSSEUM / XD"
        else -> "?"
    }

    /**
     * Applies a set of stat edits and returns the re-encrypted,
     * re-checksummed record. Null = leave.
     *
     * [personality] replaces the stored personality field, which also
     * decides the block order and the shininess test.
     */
    fun withChanges(
        exp: Long? = null,
        friendship: Int? = null,
        ability: Int? = null,
        evs: IntArray? = null,
        ivs: IntArray? = null,
        moves: IntArray? = null,
        pp: IntArray? = null,
        ppUps: IntArray? = null,
        gender: Gen3Gender? = null,
        personality: Long? = null,
        heldItem: Int? = null,
        species: Int? = null,
        nickname: ByteArray? = null,
        nicknamed: Boolean? = null,
    ): ByteArray {
        // Edits go to a copy, so a failed require anywhere below leaves this record unchanged.
        require(checksumOk) { "an unreadable record is never changed" }
        val b = data.copyOf()
        heldItem?.let { putU16(b, blockAOffset + 2, it) }
        species?.let { putU16(b, blockAOffset, it) }
        nickname?.let {
            require(it.size == 22) // 11 two-byte characters
            it.copyInto(b, blockCOffset)
        }
        nicknamed?.let { flag ->
            val word = u32(b, blockBOffset + 16) and 0x7FFF_FFFFL or (if (flag) 0x8000_0000L else 0L)
            putU32(b, blockBOffset + 16, word)
        }
        exp?.let {
            if (game.hgEngine) {
                // Keep the 11 bits above the 21-bit exp field.
                require(it in 0..EXP_BITS)
                // The mask 0xFFE0_0000 keeps bits 21-31, including the ability's 9th bit at bit
                // 31. Exp is capped at 2,097,151.
                putU32(b, blockAOffset + 8, u32(b, blockAOffset + 8) and 0xFFE0_0000L or it)
            } else {
                putU32(b, blockAOffset + 8, it)
            }
        }
        friendship?.let {
            require(it in 0..0xFF)
            b[blockAOffset + 12] = it.toByte()
        }
        ability?.let {
            if (game.originRecord) {
                // The ability lives at block B 0x1A; the slot byte is updated
                // from the species table when it no longer matches.
                putU16(b, blockBOffset + 26, it)
                // Species is read from the edited copy, so a species change made above is used for
                // the slot lookup. The slot byte is left as is when no slot matches or the lookup
                // gives a negative value.
                if (game.abilityAt(u16(b, blockAOffset), b[blockAOffset + 13].toInt() and 0xFF) != it) {
                    game.abilitySlot(u16(b, blockAOffset), it)
                        ?.takeIf { slot -> slot >= 0 }
                        ?.let { slot -> b[blockAOffset + 13] = slot.toByte() }
                }
            } else {
                // The ability byte is stored raw; HGSS engines keep the 9th
                // bit at bit 31 of the exp dword.
                b[blockAOffset + 13] = it.toByte()
                if (game.hgEngine) {
                    require(it in 0..0x1FF)
                    val w = u32(b, blockAOffset + 8)
                    // Bit 31 is cleared, then set from ability bit 8. The exp bits below it are
                    // kept.
                    putU32(b, blockAOffset + 8, (w and 0x7FFF_FFFFL) or (((it ushr 8).toLong()) shl 31))
                }
            }
        }
        evs?.let {
            require(it.size == 6 && it.all { v -> v in 0..0xFF })
            for (i in 0 until 6) b[blockAOffset + 16 + i] = it[i].toByte()
        }
        moves?.let { require(it.size == 4); for (i in 0 until 4) putU16(b, blockBOffset + i * 2, it[i]) }
        pp?.let { require(it.size == 4); for (i in 0 until 4) b[blockBOffset + 8 + i] = it[i].toByte() }
        ppUps?.let { require(it.size == 4); for (i in 0 until 4) b[blockBOffset + 12 + i] = it[i].toByte() }
        ivs?.let {
            require(it.size == 6 && it.all { v -> v in 0..31 })
            // Write the 6 five-bit IVs while PRESERVING the IsEgg (bit 30)
            // and NicknamedFlag (bit 31) bits above them.
            var word = u32(b, blockBOffset + 16) and 0xC000_0000L
            for (i in 0 until 6) word = word or (it[i].toLong() shl (i * 5))
            putU32(b, blockBOffset + 16, word)
        }
        gender?.let {
            val bits = when (it) {
                Gen3Gender.MALE -> 0
                Gen3Gender.FEMALE -> 1
                Gen3Gender.GENDERLESS -> 2
            }
            // The mask 0xF9 keeps bit 0 and the form bits 3-7.
            b[blockBOffset + 24] = ((b[blockBOffset + 24].toInt() and 0xF9) or (bits shl 1)).toByte()
        }
        // Bits 0-2 of flags are cleared here, including the bit isBadEgg tests. encode() clears
        // only bits 0-1 and keeps bit 2.
        return encode(personality ?: this.personality, flags and 0x7.inv(), b)
    }

    /**
     * Re-encrypts and re-checksums the logical block — the inverse of
     * [read]. A record whose checksum failed returns its original bytes.
     */
    fun encode(): ByteArray =
        if (!checksumOk) original.copyOf() else encode(personality, flags and 0x3.inv(), data)

    /**
     * Records compare by their encoded bytes, so for checksum-failed records this compares the
     * original bytes.
     */
    override fun equals(other: Any?): Boolean =
        other is Gen4BoxMon && other.encode().contentEquals(encode())

    /**
     * Equal encodings share their first 4 bytes, which hold the personality, so this stays
     * consistent with equals.
     */
    override fun hashCode(): Int = personality.hashCode()

    companion object {
        const val SIZE = 136
        /** Mask of the 21 exp bits used on HGSS engines. */
        const val EXP_BITS = 0x001F_FFFFL
        const val PARTY_SIZE = 236

        private val ORDERS = arrayOf(
            "ABCD", "ABDC", "ACBD", "ACDB", "ADBC", "ADCB",
            "BACD", "BADC", "BCAD", "BCDA", "BDAC", "BDCA",
            "CABD", "CADB", "CBAD", "CBDA", "CDAB", "CDBA",
            "DABC", "DACB", "DBAC", "DBCA", "DCAB", "DCBA",
        )

        /** Parses one 136-byte record at [off] within [b] (pure, does not modify [b]). */
        fun read(b: ByteArray, off: Int, game: Gen4GameData): Gen4BoxMon {
            val original = b.copyOfRange(off, off + SIZE)
            val personality = u32(b, off)
            val flags = u16(b, off + 4)
            val checksum = u16(b, off + 6)
            // All-zero slots are caught before decrypting. Decrypting zeros with seed 0 would
            // yield keystream bytes, not an empty record.
            if (original.all { it.toInt() == 0 }) {
                // Re-encoding this slot yields emptyRecord(), not 136 zero bytes, because the zero
                // block is still XORed with the keystream.
                return Gen4BoxMon(0, 0, ByteArray(128), true, original, game) // never-used slot
            }
            // The checksum from the header seeds the block keystream. The party extension is
            // seeded with the personality instead.
            val decrypted = crypt(b, off + 8, 128, checksum.toLong())
            // Block order comes from bits 13-17 of the personality, reduced mod 24. Example:
            // personality 0x6000 gives (0x6000 >> 13) = 3, so ORDERS[3] = "ACDB".
            val order = ORDERS[((personality shr 13) and 0x1F).rem(24).toInt()]
            val logical = ByteArray(128)
            for (i in 0 until 4) {
                // The position of letter i in the order string is where logical block i sits in
                // the stored data. With "ACDB", block B is at position 3, so it is copied from
                // offset 96.
                val src = order.indexOf('A' + i) * 32
                decrypted.copyInto(logical, i * 32, src, src + 32)
            }
            var sum = 0
            // The checksum is the 16-bit wraparound sum of the 64 u16 words. Addition does not
            // depend on block order, so the same sum holds before and after shuffling.
            for (i in 0 until 64) sum = (sum + u16(logical, i * 2)) and 0xFFFF
            return Gen4BoxMon(personality, flags, logical, sum == checksum, original, game)
        }

        private fun encode(personality: Long, flags: Int, logical: ByteArray): ByteArray {
            var sum = 0
            for (i in 0 until 64) sum = (sum + u16(logical, i * 2)) and 0xFFFF
            val order = ORDERS[((personality shr 13) and 0x1F).rem(24).toInt()]
            val shuffled = ByteArray(128)
            for (i in 0 until 4) {
                // This is the inverse of the read step: stored position i receives the logical
                // block named by order[i].
                logical.copyInto(shuffled, i * 32, "ABCD".indexOf(order[i]) * 32, "ABCD".indexOf(order[i]) * 32 + 32)
            }
            val result = ByteArray(SIZE)
            // The personality passed to withChanges may exceed 32 bits. Only the low 32 are
            // stored.
            putU32(result, 0, personality and 0xFFFFFFFFL)
            putU16(result, 4, flags)
            putU16(result, 6, sum)
            crypt(shuffled, 0, 128, sum.toLong()).copyInto(result, 8)
            return result
        }

        /**
         * Decrypts and unshuffles the record at [off]. Returns the 128-byte
         * logical block and whether its checksum matched, or null when all
         * 136 bytes are zero.
         */
        internal fun decode(b: ByteArray, off: Int): Pair<ByteArray, Boolean>? {
            // This loop returns on the first nonzero byte. Only an all-zero record reaches the
            // null.
            for (k in 0 until SIZE) if (b[off + k] != 0.toByte()) {
                val personality = u32(b, off)
                val checksum = u16(b, off + 6)
                val decrypted = crypt(b, off + 8, 128, checksum.toLong())
                val order = ORDERS[((personality shr 13) and 0x1F).rem(24).toInt()]
                val logical = ByteArray(128)
                for (i in 0 until 4) {
                    val src = order.indexOf('A' + i) * 32
                    decrypted.copyInto(logical, i * 32, src, src + 32)
                }
                var sum = 0
                for (i in 0 until 64) sum = (sum + u16(logical, i * 2)) and 0xFFFF
                return logical to (sum == checksum)
            }
            return null
        }

        /**
         * Builds an encrypted, checksummed 136-byte record from a 128-byte
         * logical block and a personality, with flags = 0.
         */
        fun build(personality: Long, logical: ByteArray): ByteArray {
            require(logical.size == 128)
            return encode(personality, 0, logical)
        }

        internal fun build(personality: Long, flags: Int, logical: ByteArray): ByteArray {
            require(logical.size == 128)
            return encode(personality, flags, logical)
        }

        /** A 136-byte record with zero header and an encrypted all-zero block. */
        fun emptyRecord(): ByteArray = ByteArray(SIZE).also { crypt(ByteArray(128), 0, 128, 0).copyInto(it, 8) }

        /**
         * Crypts the 100-byte party extension, seeded with the personality.
         * Symmetric: the same call decrypts and encrypts.
         */
        fun cryptParty(b: ByteArray, off: Int, personality: Long): ByteArray =
            crypt(b, off, PARTY_SIZE - SIZE, personality)

        /** LCRNG keystream XORed onto each u16; symmetric. */
        fun crypt(raw: ByteArray, off: Int, len: Int, seed: Long): ByteArray {
            val out = ByteArray(len)
            var s = seed and 0xFFFFFFFFL
            var i = 0
            while (i < len) {
                // The state advances before the first key, so the seed itself is never used as a
                // key. Each key is the high 16 bits of the new state.
                s = (0x41C64E6DL * s + 0x6073L) and 0xFFFFFFFFL
                val k = (s ushr 16).toInt() and 0xFFFF
                val enc = u16(raw, off + i) xor k
                out[i] = enc.toByte()
                out[i + 1] = (enc shr 8).toByte()
                i += 2
            }
            return out
        }
    }
}
