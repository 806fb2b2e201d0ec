/*
 * Extracts strings from encrypted text tables. lines reads the entry table, XOR-decrypts each
 * string's 16-bit units with a rolling key, and passes them to decode, which handles control codes
 * and 9-bit packed runs and maps other units to chars through char_. When requested, and for
 * nicknames when NdsArt.names reports russian, results go through mapRussian, which swaps table
 * codes for Cyrillic letters.
 */
package com.garromex.app.companion.data

/**
 * Чтение текстовых файлов Gen 5 (зашифрованные строки).
 */
internal object Gen5Text {

    fun lines(file: ByteArray, russian: Boolean = false): List<String> {
        if (file.size < 16) return emptyList()
        // The entry count is at offset 2 and the section offset at 12. Each 8-byte entry at 4 +
        // sectionOff holds a string offset relative to sectionOff and a length in 16-bit units,
        // and entries that fall outside the file become empty strings.
        val count = file.u16(2)
        val sectionOff = file.u32(12).toInt()
        return (0 until count).map { i ->
            if (4 + sectionOff + i * 8 + 8 > file.size) "" else {
                val strOff = sectionOff + file.u32(4 + sectionOff + i * 8).toInt()
                val len = file.u16(4 + sectionOff + i * 8 + 4)
                if (len == 0 || strOff < 0 || strOff + len * 2 > file.size) "" else {
                    val codes = IntArray(len) { k -> file.u16(strOff + k * 2) }
                    // Decryption walks from the last unit back to the first, rotating the key
                    // right by 3 within 16 bits at each step, so 0x0008 becomes 0x0001. The last
                    // unit always decrypts to 0xFFFF.
                    var key = 0xFFFF xor codes[len - 1]
                    for (k in len - 1 downTo 0) {
                        codes[k] = codes[k] xor key
                        key = ((key shl 13) or (key ushr 3)) and 0xFFFF
                    }
                    decode(codes).let { if (russian) mapRussian(it) else it }
                }
            }
        }
    }

    // 0xF000 — команда с параметрами (пропускается), 0xF100 — 9-битная упаковка
    internal fun decode(codes: IntArray): String {
        val out = StringBuilder()
        var i = 0
        var bits = 0
        var buf = 0L
        while (i < codes.size) {
            when (val c = codes[i]) {
                0xFFFF -> break
                0xFFFE -> out.append('\n')
                0xF000 -> {
                    // Skips the command word, the two words after it, and the number of parameters
                    // stored at i + 2.
                    i += (codes.getOrElse(i + 2) { 0 }) + 3
                    continue
                }
                0xF100 -> {
                    i++
                    while (i < codes.size) {
                        // The rest of the string is read as a little-endian bit stream of 9-bit
                        // values, ending at 0x1FF.
                        buf = buf or (codes[i].toLong() shl bits)
                        bits += 16
                        i++
                        while (bits >= 9) {
                            val v = (buf and 0x1FF).toInt()
                            buf = buf ushr 9
                            bits -= 9
                            if (v == 0x1FF) return out.toString()
                            out.append(v.toChar())
                        }
                    }
                    break
                }
                else -> out.append(char_(c))
            }
            i++
        }
        return out.toString()
    }

    /**
     * A text counts as Russian when the game code matches and the species names contain the
     * Latin-1 letters that RUSSIAN_COMMON turns into Cyrillic.
     */
    fun isRussianBlack(code: String, species: List<String>): Boolean =
        russianBlackCode(code) &&
            species.getOrNull(1)?.startsWith('Á') == true &&
            species.any { 'Ð' in it }

    /**
     * Accepts four-character codes that start with IR, have B or A third, and have anything but J
     * fourth.
     */
    fun russianBlackCode(code: String) =
        code.length == 4 && code.startsWith("IR") && code[2] in "BA" && code[3] != 'J'

    /** Ники: при русских именах — через таблицу русской кодировки. */
    fun nickname(text: String): String = nickname(text, NdsArt.names?.russian == true)

    internal fun nickname(text: String, russian: Boolean): String =
        if (russian) mapRussian(text) else text

    // Замена символов по таблице русской кодировки.
    internal fun mapRussian(text: String): String =
        text.map { RUSSIAN_COMMON[it.code]?.let { self -> self } ?: it }.joinToString("")

    /**
     * Keys are UTF-16 codes, and characters without an entry pass through mapRussian unchanged.
     */
    private val RUSSIAN_COMMON = mapOf(
        0x00C0 to 'Ё', 0x00C1 to 'Б', 0x00C2 to 'В', 0x00C3 to 'Г',
        0x00C4 to 'Д', 0x00C5 to 'Е', 0x00C7 to 'Ж', 0x00C8 to 'З',
        0x00C9 to 'И', 0x00CA to 'Й', 0x00CB to 'К', 0x00CC to 'Л',
        0x00CD to 'М', 0x00CE to 'Н', 0x00CF to 'Ц', 0x00D0 to 'П',
        0x00D1 to 'Р', 0x00D2 to 'Ю', 0x00D3 to 'Т', 0x00D4 to 'У',
        0x00D5 to 'Ф', 0x00D6 to 'Х', 0x00D8 to 'Ч', 0x00D9 to 'Ш',
        0x00DA to 'Щ', 0x00DC to 'Ы', 0x00DD to 'Ь', 0x00DE to 'Э',
        0x00E0 to 'ё', 0x00E1 to 'б', 0x00E2 to 'в', 0x00E3 to 'г',
        0x00E4 to 'д', 0x00E5 to 'е', 0x00E7 to 'ж', 0x00E8 to 'з',
        0x00E9 to 'и', 0x00EA to 'й', 0x00EB to 'к', 0x00EC to 'л',
        0x00ED to 'м', 0x00EE to 'н', 0x00EF to 'ц', 0x00F0 to 'п',
        0x00F1 to 'р', 0x00F2 to 'ю', 0x00F3 to 'т', 0x00F4 to 'у',
        0x00F5 to 'ф', 0x00F6 to 'х', 0x00F8 to 'ч', 0x00F9 to 'ш',
        0x00FA to 'щ', 0x00FB to 'ъ', 0x00FC to 'ы', 0x00FD to 'ь',
        0x00FE to 'э', 0x00AA to 'л', 0x00AB to 'м', 0x00BA to 'н',
        0x00BB to 'ц', 0x015E to 'Я', 0x015F to 'я',
    )

    private fun ByteArray.u16(o: Int) = (this[o].ui() or (this[o + 1].ui() shl 8))
    private fun ByteArray.u32(o: Int) = (u16(o).toLong() or (u16(o + 2).toLong() shl 16))
    private fun Byte.ui() = toInt() and 0xFF

    // Коды символов пола ♂ и ♀
    fun char_(code: Int): Char = when (code) {
        0x246D -> '\u2642'
        0x246E -> '\u2640'
        else -> code.toChar()
    }
}
