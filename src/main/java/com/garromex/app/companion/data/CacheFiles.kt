/*
 * Gives okio paths file helpers over the system file system: metadata getters that return false or
 * zero when the path is missing, whole-file reads and writes, moves, copies, listing and deletion.
 * Writes and copies first create any missing parent directories. The atomic write goes through
 * writeBytes and then moveTo, so a failed write leaves only the temporary sibling.
 */
package com.garromex.app.companion.data

import java.io.IOException
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

/** The `kotlin.io.path` verbs this slice uses, over okio. */
internal val Path.isFile: Boolean get() = FileSystem.SYSTEM.metadataOrNull(this)?.isRegularFile == true

internal val Path.isDirectory: Boolean get() = FileSystem.SYSTEM.metadataOrNull(this)?.isDirectory == true

/**
 * Zero covers both a missing path and metadata that reports no modification time.
 */
internal val Path.lastModified: Long get() = FileSystem.SYSTEM.metadataOrNull(this)?.lastModifiedAtMillis ?: 0L

internal val Path.length: Long get() = FileSystem.SYSTEM.metadataOrNull(this)?.size ?: 0L

internal fun Path.readBytes(): ByteArray = FileSystem.SYSTEM.source(this).buffer().use { it.readByteArray() }

internal fun Path.readText(): String = FileSystem.SYSTEM.source(this).buffer().use { it.readUtf8() }

internal fun Path.readLines(): List<String> = FileSystem.SYSTEM.source(this).buffer().use { source ->
    generateSequence { source.readUtf8Line() }.toList()
}

/**
 * An IOException becomes false instead of propagating.
 */
internal fun Path.mkdirs(): Boolean = try {
    FileSystem.SYSTEM.createDirectories(this)
    true
} catch (e: IOException) {
    false
}

internal fun Path.writeBytes(bytes: ByteArray) {
    // A failed parent creation is ignored here; if the directory is still missing, the sink call
    // throws.
    parent?.mkdirs()
    FileSystem.SYSTEM.sink(this).buffer().use { it.write(bytes) }
}

internal fun Path.writeText(text: String) {
    parent?.mkdirs()
    FileSystem.SYSTEM.sink(this).buffer().use { it.writeUtf8(text) }
}

/** Writes to a `<name>.tmp` sibling, then moves over [this] — old-or-new, never partial. */
internal fun Path.writeAtomically(bytes: ByteArray) {
    val temp = resolveSibling("$name.tmp")
    temp.writeBytes(bytes)
    temp.moveTo(this)
}

internal fun Path.writeTextAtomically(text: String) = writeAtomically(text.encodeToByteArray())

internal fun Path.moveTo(to: Path) = FileSystem.SYSTEM.atomicMove(this, to)

internal fun Path.copyTo(to: Path) {
    to.parent?.mkdirs()
    FileSystem.SYSTEM.copy(this, to)
}

/** The entries of a directory; empty for a missing one. */
internal fun Path.listFiles(): List<Path> = FileSystem.SYSTEM.listOrNull(this).orEmpty()

internal fun Path.delete(): Boolean = try {
    // Because mustExist is true, a missing path throws, so the method returns false.
    FileSystem.SYSTEM.delete(this, mustExist = true)
    true
} catch (e: IOException) {
    false
}

internal fun Path.deleteRecursively() = FileSystem.SYSTEM.deleteRecursively(this)

/**
 * When there is no parent, the sibling is just the bare name, as a relative path.
 */
private fun Path.resolveSibling(name: String): Path =
    parent?.resolve(name) ?: name.toPath()
