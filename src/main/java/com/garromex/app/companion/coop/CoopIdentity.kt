/*
 * Loads the device's 32-byte secret key. It generates and stores a new key when the file is
 * missing, is not a regular file or has the wrong size. The lock serialises callers in this
 * process, so only one of them creates a key at a time.
 */
package com.garromex.app.companion.coop

import com.garromex.app.companion.data.readBytes
import java.io.IOException
import okio.FileSystem
import okio.Path

/**
 * The device's co-op secret key, kept as `secret.key` in the given directory
 * and created on first use.
 */
internal object CoopIdentity {
    private const val KEY_SIZE = 32
    private val lock = Any()

    fun secretKey(
        dir: Path,
        crypto: CoopCrypto,
        read: (Path) -> ByteArray = Path::readBytes,
    ): ByteArray = synchronized(lock) {
        val fileSystem = FileSystem.SYSTEM
        val path = dir / "secret.key"
        val metadata = fileSystem.metadataOrNull(path)
        if (metadata != null && metadata.isRegularFile && metadata.size == KEY_SIZE.toLong()) {
            // The size is checked again after reading, since the file can change between the
            // metadata check and the read.
            read(path).takeIf { it.size == KEY_SIZE }?.let { return it }
        }
        // A null or short random result throws instead of storing a bad key.
        val fresh = crypto.randomBytes(KEY_SIZE)?.takeIf { it.size == KEY_SIZE }
            ?: throw IOException("could not create device key")
        fileSystem.createDirectories(dir)
        val temporary = dir / "secret.key.tmp"
        // The key is written to a temporary path first and then moved over secret.key.
        writeDurably(temporary, fresh)
        replaceFile(temporary, path)
        fresh
    }
}
