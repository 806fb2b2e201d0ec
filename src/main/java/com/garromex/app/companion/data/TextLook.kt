package com.garromex.app.companion.data

/**
 * Borrowed text look: dialogue box frame, its palette and the font, carried between
 * FireRed and Emerald.
 */

object TextLook {

    /**
     * Byte offset of the call-target word inside DIALOGUE_CODE; the two pointer literals follow at
     * 616 and 620.
     */
    private const val CODE_FN = 612

    /** Engines that have a text style. */
    val STYLES = listOf(LookEngine.FIRERED, LookEngine.EMERALD)

    /** Box tiles for a FireRed host: donor tile per own tile, -1 keeps the own tile. */
    private val FIRERED_FROM_EMERALD = intArrayOf(1,3,4,5,6,7,9,-1,9,10,7,9,9,10,-1,-1,-1,-1)
    /** …and for an Emerald host. */
    private val FIRERED_IN_EMERALD = intArrayOf(0,1,2,3,4,5,6,8,9,10,11,12,13,-1)

    /** Thumb code of the replacement dialogue-frame routine; call target and two literals are patched in. */
    private val DIALOGUE_CODE = hex("F0B544464D4656465F46F0B486B080460C1C151C5E1E0F9883469348008881469248007802908F48824601200190002004906F1E012000904946003104980918A21E3B1C50468446404600F00AF9012000904946013104980918621E3B1C50468446404600F0FDF800964946023104980918221C3B1C50468446404600F0F1F8012000904946033104980918A2193B1C50468446404600F0E4F8012000904946043104980918A21901323B1C50468446404600F0D6F80120C00204902F1C5F44012000904946003104980918A21E3B1C50468446404600F0C4F8012000904946013104980918621E3B1C50468446404600F0B7F800964946023104980918221C3B1C50468446404600F0ABF8012000904946033104980918A2193B1C50468446404600F09EF8012000904946043104980918A21901323B1C50468446404600F090F80020039003985946884200DB7FE02F180022002841D0013988423CD041005B46994201DB0122D2020492012000904946093104980918A21E3B1C50468446404600F06EF80120009049460A3104980918621E3B1C50468446404600F061F80120009049460B3104980918A2193B1C50468446404600F054F80120009049460C3104980918A21901323B1C50468446404600F046F837E00122D2020492012000904946053104980918A21E3B1C50468446404600F035F8012000904946063104980918621E3B1C50468446404600F028F8012000904946073104980918A2193B1C50468446404600F01BF8012000904946083104980918A21901323B1C50468446404600F00DF80398013003907AE706B0F0BCA046A946B246BB46F0BC01BC004760470DF00DF05EBA5EBA1E9A1E9A")

    /** [look] with the [text] blocks appended; unchanged when [text] is empty. */
    fun withAppearance(look: PlayerLook.Patch?, text: List<PlayerLook.Block>): PlayerLook.Patch? =
        if (text.isEmpty()) look
        else PlayerLook.Patch((look?.blocks ?: emptyList()) + text, look?.palettes ?: emptyList(),
            look?.playerPal, look?.ride)

    /** [engine] if it has a text style, else null. */
    fun styleOf(engine: LookEngine?): LookEngine? = engine?.takeIf { it in STYLES }

    /** Text blob for a style and part. */
    fun blob(style: LookEngine, part: TextPart): TextBlob? =
        TextBlob.entries.firstOrNull { it.style == style && it.part == part }

    /** Hex text to bytes. */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /**
     * One flag per byte of code[at, at+n); false bytes are zeroed before the CRC. The caller keeps
     * at+n inside code and at word-aligned.
     */
    internal fun mask(code: ByteArray, at: Int, n: Int): BooleanArray {
        val keep = BooleanArray(n) { true }
        // Thumb bl pairs hold relocatable targets: leave them out of the fingerprint.
        var i = 0
        while (i + 4 <= n) {
            val first = (code[at + i].toInt() and 0xFF) or ((code[at + i + 1].toInt() and 0xFF) shl 8)
            val second = (code[at + i + 2].toInt() and 0xFF) or ((code[at + i + 3].toInt() and 0xFF) shl 8)
            // A bl is two halfwords whose top five bits are 11110 and then 11111; otherwise the
            // scan steps by one halfword, the Thumb instruction size.
            if (first and 0xF800 == 0xF000 && second and 0xF800 == 0xF800) {
                for (k in i until i + 4) keep[k] = false
                i += 4
            } else i += 2
        }
        val bytes = listOf(2, 3, 8, 9)   // top byte of pointers into EWRAM, IWRAM and ROM
        i = 0
        while (i + 4 <= n) {
            // `and` binds tighter than `in`, so the masked top byte is tested. Words are counted
            // from at, so alignment relies on at being a multiple of 4.
            if (code[at + i + 3].toInt() and 0xFF in bytes) for (k in i until i + 4) keep[k] = false
            i += 4
        }
        return keep
    }

    /** Word-aligned starts of code matching [sig]: anchor bytes found, then CRC of the masked body checked. */
    internal fun findCode(rom: ByteArray, sig: CodeSig): List<Int> {
        val anchor = hex(sig.anchorBytes)
        val found = ArrayList<Int>()
        var i = 0
        while (true) {
            // Resuming at i+1 after each hit also finds anchors that overlap a previous one.
            i = indexOf(rom, anchor, i)
            if (i < 0) return found
            val start = i - sig.anchor
            // Candidates that are not word-aligned or would run past the ROM end are skipped
            // without a CRC.
            if (start >= 0 && start % 4 == 0 && sig.length + start <= rom.size) {
                val keep = mask(rom, start, sig.length)
                val crc = Crc32()
                for (k in 0 until sig.length) crc.update(if (keep[k]) rom[start + k].toInt() and 0xFF else 0)
                if (crc.value == sig.crc) found += start
            }
            i++
        }
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        // When b is longer than a, last is negative and -1 comes back at once.
        val last = a.size - b.size
        var i = from
        while (i <= last) {
            var k = 0
            while (k < b.size && a[i + k] == b[k]) k++
            if (k == b.size) return i
            i++
        }
        return -1
    }

    /**
     * Little-endian; a top byte of 0x80 or more gives a negative Int.
     */
    private fun u32(rom: ByteArray, at: Int) = (rom[at].toInt() and 0xFF) or
        ((rom[at + 1].toInt() and 0xFF) shl 8) or ((rom[at + 2].toInt() and 0xFF) shl 16) or
        ((rom[at + 3].toInt() and 0xFF) shl 24)

    private fun word(v: Int) = byteArrayOf((v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte(),
        (v shr 16 and 0xFF).toByte(), (v shr 24 and 0xFF).toByte())

    /** Emerald dialogue-frame patch placed in the ROM's free tail; null if the code isn't found or doesn't fit. */
    internal fun emeraldDialogue(rom: ByteArray, free: Int): List<Pair<Int, ByteArray>>? {
        // No match and several matches both give null, so an ambiguous ROM is left alone.
        val aOff = findCode(rom, TextLookCode.DIALOGUE_FRAME).singleOrNull() ?: return null
        val bOff = findCode(rom, TextLookCode.DIALOGUE_FRAME_CUSTOM).singleOrNull() ?: return null
        var cFont = 0                                           // target of the first bl in the frame routine
        run {
            val end = aOff + TextLookCode.DIALOGUE_FRAME.length
            var i = aOff; var seen = false
            while (i + 4 <= end) {
                val first = (rom[i].toInt() and 0xFF) or ((rom[i + 1].toInt() and 0xFF) shl 8)
                val second = (rom[i + 2].toInt() and 0xFF) or ((rom[i + 3].toInt() and 0xFF) shl 8)
                if (first and 0xF800 == 0xF000 && second and 0xF800 == 0xF800) {
                    // Sign-extended 23-bit offset: 0xF000 then 0xF805 gives off 10. The target is
                    // i+4+10, a file offset without the ROM base.
                    var off = ((first and 0x7FF) shl 12) or ((second and 0x7FF) shl 1)
                    if (off and 0x400000 != 0) off -= 0x800000
                    cFont = i + 4 + off; seen = true; break
                }
                i += 2
            }
            // Inline run, so this returns from emeraldDialogue.
            if (!seen || cFont <= 0) return null
        }
        // Exactly two distinct words with top byte 0x02 must exist; sorting fixes which one goes
        // to each literal.
        val moves = (bOff until bOff + TextLookCode.DIALOGUE_FRAME_CUSTOM.length - 3 step 4)
            .map { u32(rom, it) }
            .filter { it ushr 24 == 0x02 }
            .distinct().sorted()
        if (moves.size != 2) return null
        // 2048 bytes before the end, rounded down to a word: a 0x1000000-byte ROM gives 0xFFF800.
        val at = (rom.size - 2048) and 3.inv()
        val need = DIALOGUE_CODE.size * 2 + 4
        // At least 0x40000 bytes must lie between free and the placed code.
        if (at < free + 0x40000) return null
        // Every byte of the placed area must still be 0xFF.
        if ((at until at + need).any { rom[it] != 0xFF.toByte() }) return null
        val head = at + DIALOGUE_CODE.size * 2                  // data word after both copies
        fun dialogueCode(fn: Int, win0: Int, win1: Int) = DIALOGUE_CODE.copyOf().also {
            // + binds tighter than or: cFont 0x1234 becomes 0x08001235, a ROM address with the
            // Thumb bit set.
            word(fn + 0x08000000 or 1).copyInto(it, CODE_FN)    // Thumb call target
            word(win0).copyInto(it, 616)                        // first pointer literal
            word(win1).copyInto(it, 620)                        // second pointer literal
        }
        val blocks = mutableListOf(
            at to dialogueCode(cFont, head + 0x08000000, head + 0x08000002),
            at + DIALOGUE_CODE.size to dialogueCode(cFont, moves[0], moves[1]),
            head to byteArrayOf(0, 2, 0x0F, 0)                  // data word 0x000F0200
        )
        val old0 = aOff + 0x08000001; val old1 = bOff + 0x08000001
        var patched = 0
        // Every aligned word equal to an old Thumb pointer is rewritten, whatever it is used for.
        for (i in 0 until rom.size - 3 step 4) {               // redirect Thumb pointers to the old routines
            val v = u32(rom, i)
            when (v) {
                old0 -> { blocks += i to word(at + 0x08000001); patched++ }
                old1 -> { blocks += i to word(at + 0x08000000 + DIALOGUE_CODE.size + 1); patched++ }
            }
        }
        // No redirected pointer means the copies would never run, so nothing is returned.
        return if (patched > 0) blocks else null
    }

    /**
     * Tiles are 32 bytes. own must hold map.size tiles, and src must reach the highest donor
     * index.
     */
    internal fun cut(host: LookEngine, own: ByteArray, src: ByteArray): ByteArray {
        val map = if (host == LookEngine.EMERALD) FIRERED_IN_EMERALD else FIRERED_FROM_EMERALD
        val glyphs = own.copyOf()
        map.forEachIndexed { i, j -> if (j >= 0) src.copyInto(glyphs, i * 32, j * 32, j * 32 + 32) }
        // On an Emerald host, colour 13 in tiles 6 and 10 becomes colour 10.
        if (host == LookEngine.EMERALD) for (t in intArrayOf(6, 10)) for (k in t * 32 until t * 32 + 32) {
            val b = glyphs[k].toInt() and 0xFF
            // Each nibble is one pixel, so both halves of every byte are remapped.
            val lo = (b and 0x0F).let { if (it == 0xD) 10 else it }
            val hi = (b shr 4).let { if (it == 0xD) 10 else it }
            glyphs[k] = (lo or (hi shl 4)).toByte()
        }
        return glyphs
    }

    /** Own box palette with the donor's colours from byte 20 on. */
    internal fun boxPalette(own: ByteArray, src: ByteArray) = own.copyOf().also { src.copyInto(it, 0x14, 0x14, 0x20) }


    /** Blocks that give [host]'s ROM the text look of [style], from [art] at the [scan] hits. */
    fun build(scan: PlayerLook.Scan, host: LookEngine, style: LookEngine,
              art: Map<TextPart, ByteArray>): List<PlayerLook.Block> {
        // A ROM already in its own style needs no blocks.
        if (host == style) return emptyList()
        val rom = scan.rom
        val borrowed = mutableListOf<Pair<Int, ByteArray>>()

        // Box frame tiles and palette, plus the dialogue-frame code on Emerald.
        val box = scan.hits.let {
            TextLook.hits(host, scan, TextPart.BOX) }
        val boxArt = art[TextPart.BOX]
        val palArt = art[TextPart.BOX_PAL]
        // Only an Emerald host gets the dialogue-frame patch.
        val dialogue = when (host) {
            // Null here drops the whole box part. Other hosts get an empty list, which lets the
            // box tiles through.
            LookEngine.EMERALD -> emeraldDialogue(rom, scan.free)
            else -> emptyList()
        }
        if (box.isNotEmpty() && boxArt != null && palArt != null && dialogue != null) {
            val own = blob(host, TextPart.BOX)!!
            // Every box hit is cut from the first hit's tiles.
            val ownBox = rom.copyOfRange(box[0], box[0] + own.size)
            box.forEach { borrowed += it to cut(host, ownBox, boxArt) }
            borrowed += dialogue

            // Box palette nearest to the first box hit.
            val winPal = hits(host, scan, TextPart.BOX_PAL)
                .minByOrNull { kotlin.math.abs(it - box[0]) }
            // The palette taken is the hit closest to the first box hit.
            if (winPal != null) borrowed += winPal to boxPalette(rom.copyOfRange(winPal, winPal + 32), palArt)
        }

        // Font and its widths only together, so letters and advances match.
        val glyphs = art[TextPart.FONT]
        val widths = art[TextPart.FONT_WIDTHS]
        val glyphsAt = hits(host, scan, TextPart.FONT)
        val widthsAt = hits(host, scan, TextPart.FONT_WIDTHS)
        // Nothing from the font is written unless glyphs, widths and both locations are present.
        if (glyphs != null && widths != null && glyphsAt.isNotEmpty() && widthsAt.isNotEmpty()) {
            glyphsAt.forEach { borrowed += it to glyphs }
            widthsAt.forEach { borrowed += it to widths }
        }

        return if (borrowed.isEmpty()) emptyList()
        else PlayerLook.merge(rom, borrowed)
    }

    /**
     * An engine with no blob for the part, or with no hits for it, gives an empty list.
     */
    private fun hits(engine: LookEngine, scan: PlayerLook.Scan, part: TextPart) =
        blob(engine, part)?.let { scan.hits[it] } ?: emptyList()
}
