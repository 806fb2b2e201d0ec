package com.garromex.app.cheats

/**
 * Parse a DS game's codes out of a `usrcheat.dat` cheat database.
 *
 * Layout as read here (all integers little-endian u32):
 *   - header starting with `R4 CheatCode`
 *   - from offset [INDEX], an index of 16-byte entries: 4-byte ASCII game code,
 *     and at +8 the offset of that game's cheat block; a zero offset ends the index
 *   - the game's cheat block: game name (NUL string, 4-aligned), then a u32 whose
 *     low 28 bits count the folders plus cheats, then 32 more header bytes, then items:
 *       folder: `[0x10000000 | entryCount] folderName(0) note(0)` (4-aligned),
 *               followed by its entries
 *       cheat:  `[size in words] cheatName(0) note(0)` (4-aligned), then
 *               `[u32 word count]` and the code words as (address, value) pairs;
 *               the next item starts (size + 1) words after the cheat's header
 *
 * Pure parsing, no JNI.
 */
object UsrCheat {

    private const val MAGIC = "R4 CheatCode"

    /** True if [head] is a usrcheat.dat. */
    fun looksLike(head: ByteArray): Boolean =
        head.size >= 12 && head.copyOfRange(0, 12).decodeToString() == MAGIC

    /**
     * Parse the cheats for the DS game with exact 4-char code [code],
     * or empty if the game isn't in the list.
     */
    fun cheatsFor(db: ByteArray, code: String): List<Cheat> {
        if (!looksLike(db) || code.length != 4) return emptyList()
        val target = code.encodeToByteArray()
        var i = INDEX
        while (i + 16 <= db.size) {
            val offset = u32(db, i + 8)
            if (offset == 0L) break
            // A matching code whose offset lies past the end is ignored, and the search goes on.
            if ((0..3).all { db[i + it] == target[it] } && offset < db.size) {
                return game(db, offset.toInt())
            }
            i += 16
        }
        return emptyList()
    }

    /** One game's cheat block starting at [start]. */
    private fun game(db: ByteArray, start: Int): List<Cheat> {
        val out = mutableListOf<Cheat>()
        // The name and its NUL are rounded up to 4 bytes, e.g. start 0x200 with a 5-char name
        // gives 0x206, aligned to 0x208.
        var p = align(start + cstrLen(db, start) + 1) // gameName + NUL
        if (p + 4 > db.size) return out
        val firstHeader = u32(db, p)
        // This count covers folders and cheats together, so each folder adds one on top of its
        // entries.
        val items = (firstHeader and 0x0FFFFFFFL).toInt()
        p += 36 // item count + 32-byte header
        var seen = 0
        while (seen < items) {
            if (p + 4 > db.size) break
            val fh = u32(db, p)
            val folder: String?
            val entries: Int
            if (fh and 0xF0000000L == 0x10000000L) {
                val folderAt = p + 4
                folder = cstr(db, folderAt)
                val noteAt = folderAt + cstrLen(db, folderAt) + 1
                p = align(noteAt + cstrLen(db, noteAt) + 1)
                // The folder header itself counts toward items.
                seen++
                entries = (fh and 0x00FFFFFFL).toInt()
            } else {
                folder = null
                entries = 1
            }
            for (e in 0 until entries) {
                val nameAt = p + 4
                if (nameAt > db.size) return out
                val eh = u32(db, p)
                val size = (eh and 0x00FFFFFFL).toInt()
                val name = cstr(db, nameAt)
                val noteAt = nameAt + cstrLen(db, nameAt) + 1
                val countAt = align(noteAt + cstrLen(db, noteAt) + 1)
                val codesAt = countAt + 4
                if (codesAt <= db.size) {
                    // A count at or above 2^31 turns negative here, so no words are read.
                    val n = u32(db, countAt).toInt()
                    val lines = buildList {
                        var k = 0
                        // n code words, read as (address, value) pairs
                        while (k + 1 < n && codesAt + (k + 2) * 4 <= db.size) {
                            add(pair(u32(db, codesAt + k * 4), u32(db, codesAt + (k + 1) * 4)))
                            k += 2
                        }
                    }
                    val fullName = buildString {
                        if (folder != null) { append(folder); append(": ") }
                        append(name)
                    }
                    // A cheat with no complete pair is still counted and stepped over. Imported
                    // cheats always start disabled.
                    if (lines.isNotEmpty()) out.add(Cheat(fullName.trim().ifBlank { "CHEAT" }, lines, enabled = false))
                }
                seen++
                p += (size + 1) * 4
            }
        }
        return out
    }

    /**
     * This gives the form DsCheats reads back, e.g. (0x2000000, 0x1) becomes "02000000 00000001".
     */
    private fun pair(a: Long, b: Long): String =
        "${a.toString(16).uppercase().padStart(8, '0')} ${b.toString(16).uppercase().padStart(8, '0')}"

    private fun cstrLen(b: ByteArray, at: Int): Int { var q = at; while (q < b.size && b[q] != 0.toByte()) q++; return q - at }
    private fun cstr(b: ByteArray, at: Int): String = b.decodeToString(at, at + cstrLen(b, at))
    private fun u32(b: ByteArray, i: Int): Long = (b[i].toLong() and 0xFF) or
        ((b[i + 1].toLong() and 0xFF) shl 8) or ((b[i + 2].toLong() and 0xFF) shl 16) or
        ((b[i + 3].toLong() and 0xFF) shl 24)
    /**
     * Rounds up to a multiple of 4, e.g. 13 gives 16 and 16 stays 16.
     */
    private fun align(n: Int): Int = (n + 3) and 3.inv()

    private const val INDEX = 0x100 // offset of the first index entry
}
