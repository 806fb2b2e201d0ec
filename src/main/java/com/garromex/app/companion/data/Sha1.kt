/*
 * Hashes bytes through a buffered SHA-1 sink that discards its output; digest() flushes the buffer
 * first, so every byte written is hashed.
 */
package com.garromex.app.companion.data

import okio.HashingSink
import okio.blackholeSink
import okio.buffer

/** Streaming SHA-1. */
class Sha1 {
    private val hashing = HashingSink.sha1(blackholeSink())
    private val sink = hashing.buffer()

    fun update(b: ByteArray, off: Int = 0, len: Int = b.size - off) { sink.write(b, off, len) }

    fun digest(): ByteArray { sink.flush(); return hashing.hash.toByteArray() }
}
