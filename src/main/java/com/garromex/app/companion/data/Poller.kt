package com.garromex.app.companion.data

private const val AUTO_BAD_SAMPLES = 5
private const val AUTO_SLOW_EVERY = 20
private const val AUTO_EAGER_TRIES = 60
private const val EVALUATE_EVERY = 5
private const val GUESS_SAMPLES = 600

/** Address and length of the GPIO hole, zeroed before hashing. */
private const val GPIO_HOLE_START = 0x080000C4L
private const val GPIO_HOLE_SIZE = 6

/** SHA-1 of [size] bytes from [baseAddr], read in 1 MiB chunks with the GPIO hole zeroed,
 *  as a hex string. */
internal fun sha1HexChunked(reader: MemoryReader, baseAddr: Long, size: Long): String {
    val sha1 = Sha1()
    var offset = 0L
    while (offset < size) {
        val n = minOf(1024L * 1024L, size - offset).toInt()
        val chunk = reader.readCoreMemory(baseAddr + offset, n)
        val holeOffset = GPIO_HOLE_START - (baseAddr + offset)
        if (holeOffset in 0 until n) {
            for (i in holeOffset until minOf(n.toLong(), holeOffset + GPIO_HOLE_SIZE)) chunk[i.toInt()] = 0
        }
        sha1.update(chunk)
        offset += n
    }
    return sha1.digest().hex()
}

/** Called when a loaded game is identified; null when nothing listens. */
@Volatile
var onGameIdentified: ((identity: String, slug: String?) -> Unit)? = null
