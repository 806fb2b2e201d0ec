package com.garromex.app.companion.coop

import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.data.save.Gen3SaveData
import com.garromex.app.companion.data.save.Gen3SaveFile
import com.garromex.app.companion.data.save.Gen3SaveFormat
import okio.Path
import java.io.IOException

/**
 * A player identity read from a local save: trainer id, secret id and the
 * 8 raw gen-3 name bytes.
 */
class CoopSaveId {
    val trainerId: Int
    val secretId: Int
    private val nameBytes: ByteArray

    internal constructor(trainerId: Int, secretId: Int, name: ByteArray) {
        // Both ids must fit in u16 so that each fills the four-digit field of key.
        require(trainerId in 0..0xFFFF && secretId in 0..0xFFFF) { "save id: u16 ids" }
        require(name.size == 8) { "save id: 8 name bytes, got ${name.size}" }
        this.trainerId = trainerId
        this.secretId = secretId
        // Copied so later changes to the caller's array can't alter the name or key.
        this.nameBytes = name.copyOf()
        // Built last, from the stored fields. For example, trainer id 0x0012 and secret id 0x0345
        // give "00120345-" followed by 16 hex digits for the name.
        this.key = hex4(trainerId) + hex4(secretId) + "-" +
            nameBytes.toHex()
    }

    /** Copy of the raw 8 gen-3 name bytes. */
    val name: ByteArray get() = nameBytes.copyOf()

    /**
     * Hex string key: trainer id and secret id as four hex digits each
     * (see [hex4]), a dash, then the 8 name bytes in hex.
     */
    val key: String

    /**
     * Equality and hash use key alone, which covers all three fields.
     */
    override fun equals(other: Any?) = other is CoopSaveId && other.key == key
    override fun hashCode() = key.hashCode()
    override fun toString() = "CoopSaveId($key)"

    companion object {
        /**
         * Reads the identity from a save file. Returns null when the save
         * can't be read or parsed, or has no trainer name.
         */
        fun read(saveFile: Path): CoopSaveId? = readIdentity(saveFile)?.first

        /** [read] plus the save's female flag. */
        internal fun readIdentity(saveFile: Path): Pair<CoopSaveId, Boolean>? = try {
            // Always parsed with the format for game code "BPEE". If that lookup returns null, the
            // !! throws, which the RuntimeException catch turns into null.
            val data = Gen3SaveData(
                when (val parsed = Gen3SaveFile.parse(saveFile.readBytes(), Gen3SaveFormat.forGameCode("BPEE")!!)) {
                    is Gen3SaveFile.Parsed.Failed -> return null
                    is Gen3SaveFile.Parsed.Ok -> parsed.save
                },
            )
            // A first name byte of 0x00 or 0xFF means no name was entered.
            val unnamed = (data.trainerNameBytes[0].toInt() and 0xFF).let { it == 0 || it == 0xFF }
            if (unnamed) null
            else CoopSaveId(data.trainerId, data.secretId, data.trainerNameBytes) to data.isFemale
        } catch (_: IOException) {
            // An unreadable file gives null rather than an exception.
            null
        } catch (_: RuntimeException) {
            null
        }

        /** Decodes the identity carried in a received hello. */
        fun fromHello(h: CoopHello): CoopSaveId = h.save
    }
}
