/*
 * Wraps one 136-byte Gen V box record, stored as the personality word, a flags word, and the data
 * area that Gen4BoxMon.decode returns along with a checksum verdict. Every getter reads straight
 * from that decoded area at fixed offsets, with blocks starting at 0, 32, 64 and 96, so nothing is
 * cached. withChanges edits a copy of the area and hands it to Gen4BoxMon.build, and the object
 * itself stays unchanged. encode also rebuilds through Gen4BoxMon.build, but when the checksum
 * failed it returns the untouched original bytes instead.
 */
package com.garromex.app.companion.data.save

/**
 * A Gen V box record of 136 bytes.
 *
 * Scrambling and checksum of the record are handled by [Gen4BoxMon]. The nickname and
 * origin-trainer strings are 11 and 8 characters of 16-bit UTF-16.
 */
class Gen5BoxMon private constructor(
    override val personality: Long,
    private val flags: Int,
    private val data: ByteArray,
    private val checksumOk: Boolean,
    private val original: ByteArray,
    override val game: SaveGameData,
) : SaveMon {

    /**
     * Offset of the first block; the growth and identity getters add to it, while the later blocks
     * use their own fixed offsets.
     */
    private var baseOffset: Int = 0
    private val attacksBlock = 32
    private val nicknameBlock = 64
    private val originBlock = 96

    /**
     * A record only counts as empty when its checksum passed, so a corrupt record with species 0
     * shows up as a bad egg instead.
     */
    override val isEmpty: Boolean get() = checksumOk && species == 0
    /**
     * Bit 2 of the flags word marks a bad egg even when the checksum passes.
     */
    override val isBadEgg: Boolean get() = !checksumOk || flags and 4 != 0
    override val species: Int get() = u16(data, baseOffset)
    override val heldItem: Int get() = u16(data, baseOffset + 2)
    val otId: Long get() = u32(data, baseOffset + 4)
    /**
     * The low half of otId is the trainer ID and the high half is the secret ID, so otId
     * 0x00013039 gives otTid 12345 and otSid 1.
     */
    override val otTid: Int get() = (otId and 0xFFFF).toInt()
    override val otSid: Int get() = ((otId shr 16) and 0xFFFF).toInt()

    // ==== growth ==================================================================

    override val exp: Long get() = u32(data, baseOffset + 8)
    override val friendship: Int get() = data[baseOffset + 12].toInt() and 0xFF

    override val ability: Int get() = data[baseOffset + 13].toInt() and 0xFF
    val language: Int get() = data[baseOffset + 15].toInt() and 0xFF
    override val evs: IntArray get() = IntArray(6) { data[baseOffset + 16 + it].toInt() and 0xFF }

    // ==== attacks =================================================================

    override val moves: IntArray get() = IntArray(4) { u16(data, attacksBlock + it * 2) }
    /**
     * Each move keeps its PP-up count in its own byte, and only the low two bits of that byte are
     * kept, so bytes 3,0,1,0 pack to 3 or (1 shl 4) = 19.
     */
    override val pp: IntArray get() = IntArray(4) { data[attacksBlock + 8 + it].toInt() and 0xFF }
    /** Two bits per move. */
    override val ppBonuses: Int get() = (0 until 4).sumOf { (data[attacksBlock + 12 + it].toInt() and 3) shl (it * 2) }

    /**
     * This one word holds six 5-bit IVs in bits 0 to 29, the egg flag in bit 30 and the nicknamed
     * flag in bit 31.
     */
    private val ivWord: Long get() = u32(data, attacksBlock + 16)
    override val ivs: IntArray get() = IntArray(6) { ((ivWord shr (it * 5)) and 31L).toInt() }
    override val isEgg: Boolean get() = (ivWord shr 30) and 1L == 1L
    val nicknamed: Boolean get() = (ivWord shr 31) and 1L == 1L

    val form: Int get() = (data[attacksBlock + 24].toInt() and 0xFF) shr 3
    /**
     * Bits 1 and 2 of the byte hold gender, so a byte of 0x0A gives (0x0A shr 1) and 3 = 1,
     * FEMALE, while form reads bits 3 and up of the same byte.
     */
    override val gender: Gen3Gender get() = when ((data[attacksBlock + 24].toInt() and 0xFF shr 1) and 3) {
        0 -> Gen3Gender.MALE; 1 -> Gen3Gender.FEMALE; else -> Gen3Gender.GENDERLESS
    }
    override val nature: Int get() = data[attacksBlock + 25].toInt() and 0xFF
    val hiddenAbility: Boolean get() = data[attacksBlock + 26].toInt() and 1 != 0

    // ==== origin ===================================================================

    override val pokerus: Int get() = data[originBlock + 26].toInt() and 0xFF
    override val metLevel: Int get() = data[originBlock + 28].toInt() and 0x7F
    val metLocation: Int get() = u16(data, originBlock + 24)
    val ball: Int get() = data[originBlock + 27].toInt() and 0xFF

    // ==== derived and strings ================================================

    override val abilityNum: Int
        get() = game.abilities(species).indexOf(ability).coerceAtLeast(0)
    override val isShiny: Boolean get() = Gen3Personality.isShiny(personality, otId)
    override val level: Int get() = game.levelFor(species, exp)
    override val nickname: String?
        get() = gen5String(data, nicknameBlock, 11).takeIf { it.isNotEmpty() }
    override val otName: String get() = gen5String(data, originBlock, 8)
    override val metGameLabel: String
        get() = when (data[nicknameBlock + 23].toInt() and 0xFF) {
            1 -> "SAPPHIRE"; 2 -> "RUBY"; 3 -> "EMERALD"; 4 -> "FIRERED"; 5 -> "LEAFGREEN"
            7 -> "HEARTGOLD"; 8 -> "SOULSILVER"; 10 -> "DIAMOND"; 11 -> "PEARL"
            12 -> "PLATINUM"; 15 -> "COLOSSEUM / XD"; 20 -> "WHITE"; 21 -> "BLACK"
            22 -> "WHITE 2"; 23 -> "BLACK 2"
            else -> "?"
        }

    // ==== change and serialise ==========================================================

    fun withChanges(
        exp: Long? = null, friendship: Int? = null, ability: Int? = null,
        evs: IntArray? = null, ivs: IntArray? = null, moves: IntArray? = null,
        pp: IntArray? = null, ppUps: IntArray? = null, gender: Gen3Gender? = null,
        personality: Long? = null, heldItem: Int? = null, nature: Int? = null,
        species: Int? = null, nickname: ByteArray? = null, nicknamed: Boolean? = null,
    ): ByteArray {
        // A record that failed its checksum cannot be edited; its only way back out is encode
        // returning the original bytes.
        require(checksumOk) { "an unreadable record is never changed" }
        val d = data.copyOf()
        heldItem?.let { putU16(d, baseOffset + 2, it) }
        species?.let { putU16(d, baseOffset, it) }
        nickname?.let { require(it.size == 22); it.copyInto(d, nicknameBlock) }
        nicknamed?.let {
            val w = u32(d, attacksBlock + 16)
            // Only bit 31 changes here, so the IVs and the egg bit in the same word stay as they
            // were.
            putU32(d, attacksBlock + 16, (w and 0x7FFFFFFFL) or if (it) 0x80000000L else 0L)
        }
        exp?.let { putU32(d, baseOffset + 8, it) }
        friendship?.let { require(it in 0..255); d[baseOffset + 12] = it.toByte() }
        ability?.let { d[baseOffset + 13] = it.toByte() }
        evs?.let { require(it.size == 6 && it.all { v -> v in 0..255 })
            it.forEachIndexed { i, v -> d[baseOffset + 16 + i] = v.toByte() } }
        moves?.let { require(it.size == 4); it.forEachIndexed { i, m -> putU16(d, attacksBlock + i * 2, m) } }
        pp?.let { require(it.size == 4); it.forEachIndexed { i, v -> d[attacksBlock + 8 + i] = v.toByte() } }
        ppUps?.let { require(it.size == 4); it.forEachIndexed { i, v -> d[attacksBlock + 12 + i] = v.toByte() } }
        ivs?.let {
            require(it.size == 6 && it.all { v -> v in 0..31 })
            // Keeps the egg and nickname bits (30 and 31) and replaces the IV bits, so six IVs of
            // 31 give the low bits 0x3FFFFFFF.
            val word = u32(d, attacksBlock + 16) and 0xC0000000L
            putU32(d, attacksBlock + 16, word or it.foldIndexed(0L) { i, a, v -> a or (v.toLong() shl (i * 5)) })
        }
        gender?.let {
            val bits = when (it) { Gen3Gender.MALE -> 0; Gen3Gender.FEMALE -> 1; Gen3Gender.GENDERLESS -> 2 }
            d[attacksBlock + 24] = ((d[attacksBlock + 24].toInt() and 0xF9) or (bits shl 1)).toByte()
        }
        nature?.let { require(it in 0..24); d[attacksBlock + 25] = it.toByte() }
        // Clearing the low three flag bits also clears the bad-egg bit tested by isBadEgg, and a
        // null personality keeps the current one.
        return Gen4BoxMon.build(personality ?: this.personality, flags and 7.inv(), d)
    }

    fun encode(): ByteArray =
        if (!checksumOk) original.copyOf()
        else Gen4BoxMon.build(personality, flags and 7.inv(), data)

    companion object {
        const val SIZE = 136

        fun read(b: ByteArray, off: Int, game: SaveGameData): Gen5BoxMon {
            val original = b.copyOfRange(off, off + SIZE)
            val decoded = Gen4BoxMon.decode(b, off)
                ?: return Gen5BoxMon(0L, 0, ByteArray(128), true, original, game)
            // Personality is the first u32 of the raw record and the flags are the u16 right after
            // it, both read before any decoding.
            return Gen5BoxMon(u32(b, off), u16(b, off + 4),
                decoded.first, decoded.second, original, game)
        }

        // ---- 16-bit UTF-16 strings (0x246D and 0x246E are the gender symbols) ----

        internal fun gen5String(bytes: ByteArray, offset: Int, chars: Int): String {
            val sb = StringBuilder()
            for (i in 0 until chars) {
                val codepoint = u16(bytes, offset + i * 2)
                // Either 0 or 0xFFFF ends the string early; otherwise up to chars code units are
                // read.
                if (codepoint == 0 || codepoint == 0xFFFF) break
                sb.append(when (codepoint) {
                    0x246D -> '♂'
                    0x246E -> '♀'
                    else -> codepoint.toChar()
                })
            }
            return sb.toString()
        }

        /** Pads with 0 and ends with 0xFFFF. */
        internal fun gen5Codes(text: String, chars: Int): ByteArray {
            // The text must be strictly shorter than chars so the 0xFFFF terminator fits, so "AB"
            // with 11 chars gives 0x41, 0x42, 0xFFFF and eight zero units in 22 bytes.
            require(text.length < chars) { "too long" }
            val out = ByteArray(chars * 2)
            var i = 0
            for (c in text) {
                // The gender symbols go back to their game code units, and any other character is
                // written as its own UTF-16 code unit.
                val code = when (c) { '♀' -> 0x246E; '♂' -> 0x246D; else -> c.code }
                putU16(out, i * 2, code); i++
            }
            putU16(out, text.length * 2, 0xFFFF)
            return out
        }
    }
}
