package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Feedback-form prefill URL for an UNSUPPORTED ROM — "send this ROM for support".
 *
 * The URL carries the game name, game code + revision, size, and SHA-1 in its fragment;
 * the ROM file itself is never sent.
 *
 * ### Encoding
 * Every byte outside a safe set is percent-encoded — including space (`%20`, never `+`)
 * and UTF-8 non-ASCII by byte. Safe set exactly: A–Z a–z 0–9 `-` `_` `.` `*`.
 */
object RomSupportRequestUrl {

    private const val FORM = "https://rom-support.example/feedback/"
    private const val HEX = "0123456789ABCDEF"

    /**
     * @param name display name (sent as `game`)
     * @param gameCode the 4-char code, or null when the header bytes carry none
     * @param revision the header revision byte, or null when absent
     * @param isGameBoy Game Boy carts have no GBA-style code — `game_code` reads "Game Boy"
     */
    fun build(
        name: String,
        gameCode: String?,
        revision: Int?,
        isGameBoy: Boolean,
        size: Long,
        sha1: String?,
    ): String {
        // game_code + revision is ONE field; a code with characters outside A–Z 0–9 is dropped.
        val code = gameCode?.takeIf { it.all { c -> c in 'A'..'Z' || c in '0'..'9' } }
        val codeCell = when {
            isGameBoy -> "Game Boy"
            // A missing revision reads as 0, e.g. "BPEE (rev 0)".
            code != null -> "$code (rev ${revision ?: 0})"
            else -> ""
        }
        // linkedMapOf keeps insertion order, so fields always appear as game, game_code, size,
        // sha1.
        val params = linkedMapOf(
            "game" to name,
            "game_code" to codeCell,
            "size" to size.toString(),
            "sha1" to (sha1 ?: ""),
        )
        // Keys are fixed ASCII and left unencoded; only values go through percentEncode.
        return FORM + "#" + params.entries.joinToString("&") { (k, v) -> "$k=${v.percentEncode()}" }
    }

    /**
     * [build] for a ROM on disk. The size is the on-disk size, or 0 when it can't be read;
     * [sha1] defaults to the reader's hash.
     */
    fun forPath(rom: Path, sha1: String? = null): String {
        val rw = RomIdentityReader.forPath(rom)
        val isGb = rw.isGameBoy()
        val isNds = rw.isNds()
        // Game Boy carts skip the header read, so gameCode and revision stay null.
        val header = if (isGb) null else rw.header(isNds)
        // A metadata call that throws and one that returns null both give size 0.
        val size = runCatching { FileSystem.SYSTEM.metadataOrNull(rom)?.size }.getOrNull() ?: 0L
        return build(
            name = rom.name.substringBeforeLast('.'),
            gameCode = header?.first,
            revision = header?.second,
            isGameBoy = isGb,
            size = size,
            sha1 = sha1 ?: rw.sha1(),
        )
    }

    private fun String.percentEncode(): String {
        val bytes = encodeToByteArray()
        val sb = StringBuilder(bytes.size)
        for (b in bytes) {
            // Masking to 0..255 stops UTF-8 bytes above 0x7F from indexing HEX with a negative
            // value.
            val v = b.toInt() and 0xFF
            val safe = (v in 'A'.code..'Z'.code) || (v in 'a'.code..'z'.code) || (v in '0'.code..'9'.code) ||
                v == '-'.code || v == '_'.code || v == '.'.code || v == '*'.code
            if (safe) {
                sb.append(v.toChar())
            } else {
                // High nibble then low, in uppercase: space 0x20 becomes %20, and é (C3 A9)
                // becomes %C3%A9.
                sb.append('%').append(HEX[v ushr 4]).append(HEX[v and 0xF])
            }
        }
        return sb.toString()
    }
}
