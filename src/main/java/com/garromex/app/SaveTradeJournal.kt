package com.garromex.app

import kotlin.random.Random
import okio.Buffer
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Crash journal for a pair of save-file edits. [write] records both sides before they are applied;
 * [recover] later either confirms the committed pair or rolls back the sides that were already updated.
 */
class SaveTradeJournal(
    private val file: Path,
    private val sync: (Path, ByteArray) -> Unit,
    private val fs: FileSystem = FileSystem.SYSTEM,
) {
    class Side(val edit: SaveEditFiles.Edit, val stateKey: String)

    private companion object {
        const val MAGIC = "PKTRADE1"
        const val MAX_PATH_BYTES = 4096
    }

    fun write(a: Side, b: Side) {
        require(a.edit.path != b.edit.path)
        // An existing journal must be recovered before a new one is written.
        check(!fs.exists(file))
        // Layout is the 8-byte magic, then four fields per side. Each field is a big-endian Int
        // length and its bytes, so "a/b" becomes 00 00 00 03 and three bytes.
        val bytes = Buffer().writeUtf8(MAGIC)
        listOf(a, b).forEach { side ->
            writeField(bytes, side.edit.path.toString().encodeToByteArray(), MAX_PATH_BYTES)
            writeField(bytes, side.stateKey.encodeToByteArray(), MAX_PATH_BYTES)
            writeField(bytes, side.edit.expected, 1_048_576)
            writeField(bytes, side.edit.updated, 1_048_576)
        }
        fs.createDirectories(file.parent!!)
        replace(file, bytes.readByteArray())
    }

    /**
     * Returns true when there is no journal or it was resolved or set aside, and false when any
     * step throws or a payload's directory is missing, leaving the journal in place.
     */
    fun recover(accept: (Side) -> Boolean, finishCommitted: (Side) -> Unit): Boolean = runCatching {
        if (!fs.exists(file)) return@runCatching true
        // Decode fully before calling back into the caller; a journal that cannot be read is set aside.
        val sides = runCatching {
            fs.source(file).buffer().use { source ->
                check(source.readUtf8(8) == MAGIC)
                List(2) { readSide(source) }
                    .also { check(source.exhausted()) }
            }
        }.getOrNull()
        if (sides == null || sides[0].edit.path == sides[1].edit.path) return@runCatching setAside()
        // all() stops at the first rejected side, so accept may be called only once.
        sides.all(accept) || return@runCatching setAside()
        sides.forEach { side ->
            val metadata = fs.metadataOrNull(side.edit.path)
            // Missing or non-regular payload: set the journal aside if its directory still exists.
            if (metadata == null || !metadata.isRegularFile) {
                // A payload path with no parent, or a parent that is not a directory, fails
                // recovery and keeps the journal for a later attempt.
                val parent = side.edit.path.parent ?: return@runCatching false
                fs.metadataOrNull(parent)
                    ?.takeIf { it.isDirectory }
                    ?: return@runCatching false
                return@runCatching setAside()
            }
        }
        // The pair counts as committed only when both destinations hold their updated bytes.
        if (sides.all { matches(it.edit.path, it.edit.updated) }) {
            sides.forEach(finishCommitted)
        } else {
            // Roll back every side whose destination still holds the updated bytes.
            sides.forEach { side ->
                if (!side.edit.expected.contentEquals(side.edit.updated) &&
                    matches(side.edit.path, side.edit.updated)
                ) replace(side.edit.path, side.edit.expected, side.edit.updated)
            }
        }
        // The journal is deleted only after finishing or rolling back; any exception keeps it.
        fs.delete(file)
        true
    }.getOrElse {
        false
    }

    // Moves the journal out of the way under a random suffix, keeping its bytes.
    private fun setAside(): Boolean {
        val token = Random.nextLong().toULong().toString(16)
        val parent = file.parent!!
        fs.atomicMove(file, parent.resolve(file.name + ".stuck-$token"))
        return true
    }

    internal fun unchanged(side: Side): Boolean = runCatching {
        matches(side.edit.path, side.edit.expected)
    }.getOrDefault(false)

    private fun replace(target: Path, bytes: ByteArray, from: ByteArray? = null) {
        val token = Random.nextLong().toULong().toString(16)
        val parent = target.parent!!
        val tmp = parent.resolve(target.name + ".trade-$token.tmp")
        try {
            sync(tmp, bytes)
            check(matches(tmp, bytes))
            // When given, the target must still hold exactly these bytes before it is overwritten.
            check(from == null || matches(target, from))
            fs.atomicMove(tmp, target)
            check(matches(target, bytes))
        } catch (e: Throwable) {
            // Cleanup failures must not hide the original cause.
            runCatching { fs.delete(tmp) }
            throw e
        }
        runCatching { fs.delete(tmp) }
    }

    private fun matches(path: Path, bytes: ByteArray): Boolean {
        // A match also requires a regular file and no bytes past the expected length.
        val metadata = fs.metadataOrNull(path) ?: return false
        return metadata.isRegularFile &&
            metadata.size == bytes.size.toLong() &&
            fs.source(path).buffer().use { source ->
                source.readByteArray(bytes.size.toLong()).contentEquals(bytes) && source.exhausted()
            }
    }

    private fun writeField(bytes: Buffer, value: ByteArray, maxBytes: Int) {
        // Empty fields are rejected, matching the reader's 1..maxBytes check.
        require(value.size in 1..maxBytes)
        bytes.writeInt(value.size)
        bytes.write(value)
    }

    private fun readField(source: BufferedSource, maxBytes: Int): ByteArray {
        val length = source.readInt()
        check(length in 1..maxBytes)
        return source.readByteArray(length.toLong())
    }

    private fun readSide(source: BufferedSource): Side {
        val path = readField(source, MAX_PATH_BYTES).decodeToString().toPath(normalize = true)
        val stateKey = readField(source, MAX_PATH_BYTES).decodeToString()
        val expected = readField(source, 1_048_576)
        val updated = readField(source, 1_048_576)
        return Side(SaveEditFiles.Edit(path, expected, updated), stateKey)
    }
}
