package com.garromex.app.companion.data

import java.io.EOFException
import okio.FileHandle
import okio.FileSystem
import okio.Path

/** Runs [block] with the ROM open for seeking reads, and always closes the handle. */
fun <T> withRomFile(rom: Path, block: (FileHandle) -> T): T =
  FileSystem.SYSTEM.openReadOnly(rom).use { block(it) }

/** Reads exactly [len] bytes at [off], or throws on end of file. */
fun FileHandle.readFully(off: Long, len: Int): ByteArray {
  val out = ByteArray(len); var done = 0
  while (done < len) {
    // A read may return fewer bytes than asked, so this loops; -1 means the file ended.
    val n = read(off + done, out, done, len - done)
    if (n < 0) throw EOFException("${len - done} bytes short at ${off + done}")
    done += n
  }
  return out
}

/** Up to [len] bytes at [off], fewer only when the file ends first. */
fun FileHandle.readUpTo(off: Long, len: Int): ByteArray {
  val out = ByteArray(len); var done = 0
  while (done < len) {
    val n = read(off + done, out, done, len - done)
    // A zero-byte read also stops the loop, so it cannot spin forever.
    if (n <= 0) break
    done += n
  }
  return if (done == len) out else out.copyOf(done)
}

/** A reader over an open handle: null for a range outside the file, else exactly that range. */
fun FileHandle.cartReader(): (Long, Int) -> ByteArray? {
  val size = size()
  // The size is taken once, so growth after this reader is made is not seen.
  return { off, len -> if (off < 0 || off + len > size) null else readFully(off, len) }
}

/** Path + size + mtime, so a file replaced under the same name gets a new key. */
fun fileKey(file: Path): String {
  val meta = runCatching { FileSystem.SYSTEM.metadataOrNull(file) }.getOrNull()
  // A missing file or failed lookup gives size and mtime 0.
  return "$file:${meta?.size ?: 0}:${meta?.lastModifiedAtMillis ?: 0L}"
}

/**
 * The whole file in one array, read in 1 MiB chunks; stops early if a read comes back empty.
 * A file too large for an array is rejected.
 */
fun readRomFile(rom: Path): ByteArray = FileSystem.SYSTEM.openReadOnly(rom).use { h ->
  val size = h.size()
  require(size <= Int.MAX_VALUE) { "$rom is $size bytes" }
  val out = ByteArray(size.toInt())
  var off = 0
  while (off < out.size) {
    val n = h.read(off.toLong(), out, off, minOf(1 shl 20, out.size - off))
    // If the file shrinks after opening, the rest of the array stays zero.
    if (n <= 0) break
    off += n
  }
  out
}
