/*
 * Converts coop battle messages to and from little-endian byte payloads, each paired with a
 * message type number. encode writes the battle id and then the fields for that message type into
 * an okio Buffer. It then checks the length against payloadSize and runs decode on the result, so
 * anything sent has passed the same checks the receiver applies. decode rejects unknown types and
 * short payloads, then decodeChecked reads the fields in the order encode writes them. Any
 * out-of-range value, bad name, failed mon check, bad link block header, read past the end or
 * leftover byte gives null.
 */
package com.garromex.app.companion.data.coop

import java.io.IOException
import okio.Buffer

object CoopBattleWire {
    /**
     * The largest body length a link block's header may declare; validLinkBlock rejects anything
     * larger.
     */
    const val MAX_LINK_PAYLOAD = 16384

    /**
     * decode accepts only type numbers from STATUS to STORY_STATE. Numbers in that range with no
     * branch of their own, such as 0x0205, fall to the else branch and give null.
     */
    const val STATUS = 0x0200
    const val OFFER = 0x0201
    const val ANSWER = 0x0202
    const val CANCEL = 0x0203
    const val RESULT_ACK = 0x020F
    const val LINK_BLOCK = 0x0210
    const val LINK_READY = 0x0211
    const val CAUGHT_MON = 0x0212
    const val STORY_STATE = 0x0213

    /** The highest story state a StoryState may carry. */
    const val STORY_GO = 6

    /** The highest story id a Status may carry. */
    private const val MAX_STORY_ID = 0x03FF

    /** Trainer ids in an offer are below this. */
    private const val TRAINER_COUNT = 855
    private const val NAME_SIZE = 8

    /**
     * Returns the type and payload, or throws IllegalArgumentException from require when the
     * message breaks a rule that decode enforces.
     */
    fun encode(m: CoopBattleMsg): Pair<Int, ByteArray> {
        val type = typeOf(m)
        val b = Buffer()
        b.writeIntLe(m.battleId)
        when (m) {
            is CoopBattleMsg.Status -> {
                // Free is bit 0 and ready is bit 1, so free and ready together give 3, the largest
                // flag value decode accepts.
                b.writeByte((if (m.free) 1 else 0) or (if (m.ready) 2 else 0))
                b.writeShortLe(m.story)
            }
            is CoopBattleMsg.Offer -> {
                // A fixed eight-byte name keeps an Offer at 20 bytes after the battle id: 1 kind,
                // 2 bytes each for three ids, 8 name, 1 gender and 4 OT id.
                require(m.hostName.size == NAME_SIZE) { "name is ${m.hostName.size} bytes" }
                b.writeByte(m.kind)
                b.writeShortLe(m.trainerA); b.writeShortLe(m.trainerB); b.writeShortLe(m.species)
                b.write(m.hostName)
                b.writeByte(m.hostGender)
                b.writeIntLe(m.hostOtId)
            }
            is CoopBattleMsg.Answer -> {
                b.writeByte(if (m.accept) 1 else 0)
                // A declined answer is only the single 0 byte. An accepted one with count 2 takes
                // 1+1+200+8+1+4+2 = 217 bytes after the battle id.
                if (m.accept) {
                    require(m.count in 1..3 && m.team.size == 100 * m.count
                        && m.name.size == NAME_SIZE && m.partySlots.size == m.count) { "bad answer" }
                    b.writeByte(m.count)
                    b.write(m.team)
                    b.write(m.name)
                    b.writeByte(m.gender)
                    b.writeIntLe(m.otId)
                    m.partySlots.forEach { b.writeByte(it) }
                }
            }
            is CoopBattleMsg.Cancel -> b.writeByte(m.reason.ordinal)
            is CoopBattleMsg.ResultAck -> Unit
            is CoopBattleMsg.LinkReady -> Unit
            is CoopBattleMsg.CaughtMon -> {
                // && binds tighter than ||, so this allows either by 1 with no mon or by 2 with a
                // 100-byte mon.
                require(m.by == 1 && m.mon.isEmpty() || m.by == 2 && m.mon.size == 100) { "bad caught mon" }
                b.writeByte(m.by)
                b.write(m.mon)
            }
            is CoopBattleMsg.LinkBlock -> {
                // The sequence number is not written separately; it must already sit at byte 1 of
                // the block, where decode reads it back.
                require(m.bytes.size >= 4 && (m.bytes[1].toInt() and 0xFF) == m.seq) { "bad link block" }
                b.writeIntLe(m.frame)
                b.write(m.bytes)
            }
            is CoopBattleMsg.StoryState -> b.writeByte(m.state)
        }
        // Compares the bytes written against payloadSize, so a branch that writes too many or too
        // few fields fails here.
        require(b.size == payloadSize(m).toLong()) { "${m} is ${b.size} bytes, not ${payloadSize(m)}" }
        // readByteArray drains the buffer, so out holds the whole payload.
        val out = b.readByteArray()
        // Anything decode will not take is not a thing to send.
        require(decode(type, out) != null) { "$m would not decode" }
        return type to out
    }

    private fun typeOf(m: CoopBattleMsg): Int = when (m) {
        is CoopBattleMsg.Status -> STATUS
        is CoopBattleMsg.Offer -> OFFER
        is CoopBattleMsg.Answer -> ANSWER
        is CoopBattleMsg.Cancel -> CANCEL
        is CoopBattleMsg.ResultAck -> RESULT_ACK
        is CoopBattleMsg.LinkBlock -> LINK_BLOCK
        is CoopBattleMsg.LinkReady -> LINK_READY
        is CoopBattleMsg.CaughtMon -> CAUGHT_MON
        is CoopBattleMsg.StoryState -> STORY_STATE
    }

    /**
     * Expected payload length, including the 4-byte battle id; a Status, for example, is 4 + 3 = 7
     * bytes.
     */
    private fun payloadSize(m: CoopBattleMsg): Int = 4 + when (m) {
        is CoopBattleMsg.Status -> 3
        is CoopBattleMsg.Offer -> 20
        is CoopBattleMsg.Answer -> if (!m.accept) 1 else 1 + 1 + m.team.size + NAME_SIZE + 1 + 4 + m.partySlots.size
        is CoopBattleMsg.Cancel -> 1
        is CoopBattleMsg.ResultAck -> 0
        is CoopBattleMsg.LinkReady -> 0
        is CoopBattleMsg.CaughtMon -> 1 + m.mon.size
        is CoopBattleMsg.StoryState -> 1
        is CoopBattleMsg.LinkBlock -> 4 + m.bytes.size
    }

    /**
     * A truncated or malformed payload decodes to null rather than throwing.
     */
    fun decode(type: Int, payload: ByteArray): CoopBattleMsg? {
        if (type !in STATUS..STORY_STATE || payload.size < 4) return null
        // okio throws EOFException, an IOException, when a read runs past the end, and failed
        // checks throw RuntimeExceptions; both become null.
        return try { decodeChecked(type, payload) } catch (_: RuntimeException) { null } catch (_: IOException) { null }
    }

    private fun decodeChecked(type: Int, payload: ByteArray): CoopBattleMsg? {
        val b = Buffer().write(payload)
        val battleId = b.readIntLe()
        // Battle id 0 is carried by a status and by nothing else.
        if ((battleId == 0) != (type == STATUS)) return null
        val m: CoopBattleMsg? = when (type) {
            STATUS -> {
                val f = b.readU8()
                val story = b.readU16()
                // A flag byte above 3 has unknown bits set, and story ids must fit in 0..1023.
                if (f > 3 || story > MAX_STORY_ID) return null
                CoopBattleMsg.Status((f and 1) != 0, (f and 2) != 0, story)
            }
            OFFER -> {
                val kind = b.readU8()
                val a = b.readU16(); val bt = b.readU16(); val sp = b.readU16()
                // Zero means no trainer. Kind 1 has neither trainer, 2 needs both, 3 needs only
                // the first, and 4 needs the first but leaves the second open.
                if (kind !in 1..4 || a >= TRAINER_COUNT || bt >= TRAINER_COUNT) return null
                when (kind) {
                    1 -> if (a != 0 || bt != 0) return null
                    2 -> if (a == 0 || bt == 0) return null
                    3 -> if (a == 0 || bt != 0) return null
                    4 -> if (a == 0) return null
                }
                val name = b.bytes(NAME_SIZE)
                val gender = b.readU8()
                val otId = b.readIntLe()
                // Gender must be 0 or 1, and the name must pass validName.
                if (gender > 1 || !validName(name)) return null
                CoopBattleMsg.Offer(battleId, kind, a, bt, sp, name, gender, otId)
            }
            ANSWER -> {
                // The accept byte is 0 for a decline that carries nothing more, 1 for an accept
                // followed by the party data, and anything else is rejected.
                when (b.readU8()) {
                    0 -> CoopBattleMsg.Answer(battleId, false)
                    1 -> {
                        val count = b.readU8()
                        if (count !in 1..3) return null
                        // Each 100-byte slice of the team goes through CoopBattle.check, and any
                        // result other than Ok rejects the whole answer.
                        val team = b.bytes(100 * count)
                        for (i in 0 until count) {
                            val s = team.copyOfRange(100 * i, 100 * i + 100)
                            if (CoopBattle.check(s) != CoopMonCheck.Ok) return null
                        }
                        val name = b.bytes(NAME_SIZE)
                        val gender = b.readU8()
                        val otId = b.readIntLe()
                        // One slot byte is read per mon, in the same order as the team.
                        val slots = IntArray(count) { b.readU8() }
                        if (gender > 1 || !validName(name)) return null
                        // Each a real party position, and no two of them the same.
                        if (slots.any { it !in 0..5 }) return null
                        // A duplicate shrinks the set: slots [2, 2] give a set of size 1, not 2.
                        if (slots.toSet().size != count) return null
                        CoopBattleMsg.Answer(battleId, true, team, count, name, gender, otId, slots)
                    }
                    else -> return null
                }
            }
            // The reason is the enum ordinal; an index past the last entry makes getOrNull return
            // null, and the elvis then returns null.
            CANCEL -> CoopBattleMsg.Cancel(battleId, CoopCancel.entries.getOrNull(b.readU8()) ?: return null)
            RESULT_ACK -> CoopBattleMsg.ResultAck(battleId)
            LINK_READY -> CoopBattleMsg.LinkReady(battleId)
            // by is a single byte, and only 1 and 2 are accepted.
            CAUGHT_MON -> when (val by = b.readU8()) {
                // Nothing is carried with by == 1.
                1 -> CoopBattleMsg.CaughtMon(battleId, 1)
                // by == 2 carries the caught mon.
                2 -> {
                    val mon = b.bytes(100)
                    if (CoopBattle.check(mon) != CoopMonCheck.Ok) return null
                    CoopBattleMsg.CaughtMon(battleId, by, mon)
                }
                else -> return null
            }
            STORY_STATE -> {
                val state = b.readU8()
                // Valid states run from 0 to STORY_GO (6).
                if (state > STORY_GO) return null
                CoopBattleMsg.StoryState(battleId, state)
            }
            LINK_BLOCK -> {
                val frame = b.readIntLe()
                // The block is everything after the frame, so its length comes from the payload
                // size; validLinkBlock then checks that it matches the header's length field.
                val block = b.readByteArray()
                if (!validLinkBlock(block)) return null
                // The sequence number rides inside the block, at byte 1.
                CoopBattleMsg.LinkBlock(battleId, block[1].toInt() and 0xFF, block, frame)
            }
            else -> return null
        }
        // What is left over fails rather than being ignored.
        return if (b.exhausted()) m else null
    }

    /** Eight bytes, 0xFF-terminated, with no byte above 0xF4 before the terminator. */
    fun validName(name: ByteArray): Boolean {
        // Example: 01 02 FF gives end 2, so only the first two bytes are checked against 0xF4.
        // Bytes after the terminator are not checked.
        if (name.size != NAME_SIZE) return false
        val end = name.indexOfFirst { it == 0xFF.toByte() }
        // indexOfFirst gives -1 when there is no terminator, which lies outside 0 until 8.
        if (end !in 0 until NAME_SIZE) return false
        return name.take(end).all { (it.toInt() and 0xFF) <= 0xF4 }
    }

    /**
     * The block's length field (bytes 2 and 3, little-endian) must match the
     * body after the four header bytes and stay within MAX_LINK_PAYLOAD.
     */
    fun validLinkBlock(blk: ByteArray): Boolean {
        if (blk.size < 4) return false
        // Example: a 10-byte block has a 6-byte body, so bytes 2 and 3 must be 0x06 and 0x00.
        val size = (blk[2].toInt() and 0xFF) or ((blk[3].toInt() and 0xFF) shl 8)
        return size == blk.size - 4 && size <= MAX_LINK_PAYLOAD
    }

    /**
     * Masking keeps the values unsigned, so a byte 0xFF reads as 255 rather than -1, and shorts
     * read as 0..65535.
     */
    private fun okio.BufferedSource.readU8() = readByte().toInt() and 0xFF
    private fun okio.BufferedSource.readU16() = readShortLe().toInt() and 0xFFFF
    /**
     * Throws EOFException when fewer than n bytes remain, and decode turns that into null.
     */
    private fun okio.BufferedSource.bytes(n: Int) = readByteArray(n.toLong())
}
