@file:JvmName("CoopPairsKt")

package com.garromex.app.companion.coop

import okio.FileSystem
import okio.Path

/**
 * Swaps the named file over the other: the tmp's bytes already sit on the disk,
 * so this is a single rename and the reader never sees a file half written.
 */
fun replaceFile(tmp: Path, dest: Path) = FileSystem.SYSTEM.atomicMove(tmp, dest)

/**
 * Replaces whatever is in the file with the bytes and flushes them to the disk
 * before returning.
 */
fun writeDurably(tmp: Path, bytes: ByteArray) {
    FileSystem.SYSTEM
        .openReadWrite(tmp)
        .use {
            // The tmp file may be left over from an earlier, longer write, so it is cut to zero
            // before writing.
            it.resize(0)
            it.write(0, bytes, 0, bytes.size)
            // On an okio FileHandle, flush pushes the bytes to storage, not only out of a buffer.
            it.flush()
        }
}
