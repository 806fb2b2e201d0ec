package com.garromex.app.companion.coop

import okio.Buffer

/**
 * Wire codec for the coop lobby. One leading byte names the message, then its
 * fields follow; a string is a length byte followed by that many UTF-8 bytes.
 * Decoding never throws: a malformed frame decodes to null.
 */
object CoopLobbyWire {
    // Requests
    const val HOST: Byte = 0x20
    const val UNHOST: Byte = 0x21
    const val FIND: Byte = 0x22
    const val LIST: Byte = 0x23

    // Answers
    const val HOSTED: Byte = 0x30
    const val FOUND: Byte = 0x31
    const val ROOMS: Byte = 0x32
    const val ERROR: Byte = 0x3f

    /** Error codes the relay may send back. */
    const val NOT_FOUND = 1
    const val BAD_REQUEST = 2
    const val LIMIT = 3
    const val FULL = 4

    const val CODE_LENGTH = 6

    /** Room-code alphabet. */
    const val CODE_ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Flag byte value for a room that is listed publicly. */
    private const val FLAG_LISTED = 1

    sealed interface Answer {
        data class Hosted(val code: String) : Answer

        data class Found(val invite: String) : Answer

        data class Rooms(val rooms: List<Listing>) : Answer

        data class Error(val request: Byte, val reason: Int) : Answer
    }

    data class Listing(val code: String, val name: String, val waitingMinutes: Int)

    fun host(listed: Boolean, invite: String, game: String, name: String): ByteArray =
        Writer(HOST)
            .u8(if (listed) 1 else 0)
            .string(invite)
            .string(game)
            .string(name)
            .bytes()

    fun unhost(): ByteArray = byteArrayOf(UNHOST)

    fun find(code: String): ByteArray = Writer(FIND).string(code).bytes()

    fun list(game: String): ByteArray = Writer(LIST).string(game).bytes()

    /**
     * Decodes one answer. Null for anything malformed: unknown tag, short data
     * or leftover bytes. Invalid UTF-8 inside a string is replaced, not rejected.
     */
    fun decode(bytes: ByteArray): Answer? {
        var pos = 0

        fun u8(): Int {
            if (pos >= bytes.size) throw IndexOutOfBoundsException()
            return bytes[pos++].toInt() and 0xFF
        }

        fun string(): String {
            val length = u8()
            // The bounds check comes first because decodeToString replaces bad UTF-8 without
            // throwing, and a truncated string has to fail here.
            if (pos + length > bytes.size) throw IndexOutOfBoundsException()
            val s = bytes.decodeToString(pos, pos + length)
            pos += length
            return s
        }
        return try {
            // An empty frame makes this read throw, so it decodes to null through the catch below.
            val answer = when (bytes[pos++]) {
                HOSTED -> Answer.Hosted(string())
                FOUND -> Answer.Found(string())
                ROOMS -> {
                    val count = u8()
                    // The count is at most 255, and each entry needs at least four bytes, so a
                    // short frame fails on a read instead of yielding partial rooms.
                    val rooms = List(count) {
                        val code = string()
                        val name = string()
                        // Big-endian 16-bit value in 0..65535. For example, the bytes 0x01 0x2C
                        // give 300 minutes.
                        val waiting = (u8() shl 8) or u8()
                        Listing(code, name, waiting)
                    }
                    Answer.Rooms(rooms)
                }
                ERROR -> {
                    // The raw array access throws ArrayIndexOutOfBoundsException, a subclass of
                    // the exception caught below, so a missing byte still yields null.
                    val request = bytes[pos++]
                    val reason = u8()
                    Answer.Error(request, reason)
                }
                else -> null
            } ?: return null
            // Leftover bytes reject the whole frame, even if the fields before them were well
            // formed.
            if (pos != bytes.size) null else answer
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Normalizes a typed room code: uppercase, spaces and dashes out. Null when
     * it cannot be a room code.
     */
    fun normalizeCode(text: String): String? {
        // Anything longer is rejected before uppercasing and filtering, so the work stays bounded.
        if (text.length > 32) return null
        val code = text.uppercase().filter { it != ' ' && it != '-' }
        return code.takeIf { it.length == CODE_LENGTH && it.all { c -> c in CODE_ALPHABET } }
    }

    /** The form a room code is shown in: `ABC-DEF`. */
    fun showCode(code: String): String =
        if (code.length == CODE_LENGTH) "${code.substring(0, 3)}-${code.substring(3)}" else code

    private val NAME_CHARS = Regex("[\\p{L}\\p{N} .'!?&♂♀-]")

    private const val MAX_NAME = 16

    /**
     * Cleans a display name: only letters, numbers, spaces and a few punctuation
     * marks, whitespace collapsed and capped at 16 characters. A name ending up
     * blank falls back to the default the caller hands over.
     */
    fun cleanName(name: String, fallback: String): String {
        // Filtering goes one UTF-16 char at a time, so a letter outside the BMP arrives as two
        // lone surrogates and is dropped.
        val filtered = name.toList().filter { NAME_CHARS.matches(it.toString()) }.joinToString("")
        // Trim again after take, since cutting at 16 can leave a trailing space.
        val collapsed = filtered.trim().replace(Regex("\\s+"), " ").take(MAX_NAME).trim()
        return collapsed.ifEmpty { fallback }
    }

    /** Lobby key for a game: the first 16 characters of its ROM SHA-1, lowercased. */
    fun gameKey(romSha1: String): String = romSha1.lowercase().take(16)

    /**
     * The invite a hosted room carries: the ticket's peer and invite secret with
     * an empty address list. Null when the ticket cannot be decoded or has no
     * invite secret.
     */
    fun lobbyInvite(ticket: String): String? {
        val parsed = CoopTicket.decode(ticket) ?: return null
        val invite = parsed.inviteSecret ?: return null
        return CoopTicket(parsed.peer, invite, emptyList()).encode()
    }

    private class Writer(type: Byte) {
        private val out = Buffer().apply { writeByte(type.toInt()) }

        fun u8(v: Int) = apply { out.writeByte(v) }

        fun string(s: String) = apply {
            val bytes = s.encodeToByteArray()
            // A single length byte cannot say more than 255, so longer strings throw
            // IllegalArgumentException rather than being truncated.
            require(bytes.size <= 255) { "string over 255 bytes" }
            out.writeByte(bytes.size)
            out.write(bytes)
        }

        /**
         * readByteArray drains the buffer, so a second call returns only the tag-less remainder.
         */
        fun bytes(): ByteArray = out.readByteArray()
    }
}
