package com.garromex.app

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.GZIPInputStream

/** The two native packs. */
object NativePacks {
    const val N3DS = "n3ds"
    const val PC_CORE = "pc-core"

    private const val TAG = "garromex/packs"

    /** The packs site; a setting, so a build or test can point it elsewhere. */
    @Volatile var site: String = "https://packs.example"

    private val PC_CORE_URL: String
        get() = "$site/dl/v1.7.0-beta.2/mkxp-z_libretro_android.so.gz"
    private const val PC_CORE_FILE = "mkxp-z_libretro_android.so"
    private const val PC_CORE_SHA256 =
        "1b27cb701998ba9bb57756213aa9a09e962f1e72e47b6f7e243deaf04f276141"
    private const val PC_CORE_SIZE = 46_478_584L // the .so on disk
    private const val PC_CORE_GZIP_SIZE = 20_060_609L // the gzipped download

    /** Pack metadata — N3DS from the APK asset, pc-core from the constants above;
     *  null for an unknown id or unreadable metadata. */
    fun pack(context: Context, id: String): Pack? {
        if (id == N3DS) {
            return runCatching {
                val props = Properties()
                context.assets.open("native-packs/n3ds.properties").use { props.load(it) }
                // A missing or non-numeric entry throws inside runCatching, so the pack comes back
                // null instead of crashing.
                Pack(
                    id, props.getProperty("file"), props.getProperty("url"),
                    props.getProperty("sha256"), props.getProperty("size").toLong(),
                    props.getProperty("gzipSize").toLong(),
                )
            }.getOrNull()
        }
        // An empty URL makes pc-core unavailable, so pack returns null.
        if (id != PC_CORE || PC_CORE_URL.isEmpty()) return null
        return Pack(PC_CORE, PC_CORE_FILE, PC_CORE_URL, PC_CORE_SHA256, PC_CORE_SIZE, PC_CORE_GZIP_SIZE)
    }

    /** Where a pack is downloaded from and what its unpacked bytes must be. */
    class Pack(
        val id: String,
        val fileName: String,
        val url: String,
        val sha256: String,
        val size: Long,
        val gzipSize: Long,
    )

    private fun dir(context: Context, pack: Pack): File = File(context.filesDir, "packs/${pack.id}")

    /** Content-addressed: the sha prefix keeps each downloaded release in its own
     *  file, so an update never collides with a previous version's bytes. */
    fun file(context: Context, pack: Pack): File =
        File(dir(context, pack), "${pack.sha256.take(16)}-${pack.fileName}")

    /**
     * Checks the length only, not the hash. This works because a file only gets its final name
     * after the hash check passes.
     */
    fun ready(context: Context, pack: Pack): Boolean {
        val f = file(context, pack)
        return f.isFile && f.length() == pack.size
    }

    /** Streams the pack's URL, gunzips it on the phone, and verifies SHA-256
     *  AND size before the file ever becomes visible under its final name.
     *  Resumes nothing — a failed pack re-downloads from zero. */
    fun download(context: Context, pack: Pack, onProgress: (Float) -> Unit) {
        val target = file(context, pack)
        if (ready(context, pack)) return
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = (URL(pack.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "GarroMex/1.7.1-beta.2")
        }
        try {
            // Any status other than 200 is treated as the download not being available yet.
            if (connection.responseCode != 200) {
                throw Failed("The download isn't there yet. Try again later.")
            }
            // Progress counts compressed bytes, so the fallback is the gzip size, not the unpacked
            // size.
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: pack.gzipSize
            var downloaded = 0L
            var produced = 0L
            connection.inputStream.let { raw ->
                object : FilterInputStream(raw) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        val n = super.read(b, off, len)
                        if (n > 0) {
                            downloaded += n
                            // The ratio is clamped because the reported length or the fallback can
                            // be smaller than the bytes read, which would push it past 1.
                            onProgress((downloaded.toFloat() / total).coerceIn(0f, 1f))
                        }
                        return n
                    }
                }
            }.let { gzip ->
                GZIPInputStream(gzip, 65_536).use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(65_536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Cap the EXPANDED stream at the advertised size:
                            // an endless (or simply oversized) gzip bomb can
                            // never fill the phone's storage before the hash
                            // check would have rejected it.
                            produced += n
                            if (produced > pack.size) {
                                throw Failed("The download is bigger than it should be.")
                            }
                            digest.update(buf, 0, n)
                            out.write(buf, 0, n)
                        }
                    }
                }
            }
            // Lowercase hex with two digits per byte (0x0a gives "0a"), to match the stored digest
            // string.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            // The size check here catches a stream that ended short. The loop above only catches
            // one that ran long.
            if (produced != pack.size || hash != pack.sha256) {
                throw Failed("The download didn't check out. Try again.")
            }
            // The rename happens only after both checks, so ready() never sees a partial or
            // unverified file under the target name.
            if (!part.renameTo(target)) throw Failed("Couldn't save the download.")
            // Keep only the verified target: sweep the dir of superseded
            // releases and leftover partials.
            dir(context, pack).listFiles()?.filter { it != target }
                ?.forEach { stale -> stale.delete() }
            Log.i(TAG, "${pack.id}: ${pack.fileName} ready (${pack.size} bytes)")
        } catch (failed: Failed) {
            // The partial file is removed before rethrowing, so the next attempt starts from zero.
            part.delete()
            throw failed
        } catch (error: IOException) {
            part.delete()
            Log.w(TAG, "${pack.id}: download failed", error)
            // I/O errors are logged and turned into Failed, so callers only need to handle that
            // one type.
            throw Failed("The download stopped. Check the connection and try again.")
        } finally {
            connection.disconnect()
        }
    }

    class Failed(val reason: String) : Exception(reason)
}
