package com.garromex.app

import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.data.readText
import com.garromex.app.companion.data.writeAtomically
import com.garromex.app.companion.data.writeTextAtomically

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okio.ByteString.Companion.encodeUtf8
import okio.Path

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

/**
 * Cache for the product-docs manual, revalidated with a conditional GET.
 *
 * Files under [directory]:
 *
 * ```
 * docs.json   - last good manual body
 * docs.etag   - ETag of the last 200 (sent as If-None-Match while a cached manual exists)
 * img/        - downloaded images, `<key>.png` keyed by sha1 of the image src and version
 * ```
 */
class DocsCache(
    private val directory: Path,
    private val version: String,
    private val fetch: (url: String, headers: Map<String, String>, timeoutMillis: Long) -> Reply = ::fetchDocs,
) {

    /**
     * A transport failure thrown by the fetch function; [refresh] reports it as an offline failure.
     */
    class Offline(cause: Throwable) : Exception(cause)

    data class Reply(val status: Int, val body: ByteArray = ByteArray(0), val etag: String? = null)

    private var prefetched = false

    private val manualFile = directory.resolve("docs.json")

    private val manualTagFile = directory.resolve("docs.etag")

    /** Cached body (synchronous, no network); a read or parse failure is a miss. */
    fun cached(): DocsApi.Manual? = synchronized(monitor) {
        runCatching { DocsApi.parse(manualFile.readText()) }.getOrNull()
    }

    /**
     * Revalidate `docs.json`: persist a fresh 200; honour a 304 only while a cached manual exists, else
     * report a failure. Any thrown exception is a failure, counted as offline for [Offline] and [IOException].
     * Synchronous; it blocks on the network.
     */
    fun refresh(url: String = DocsApi.url): DocsApi.Refresh = runCatching {
        // The monitor is reentrant, so calling cached() inside this block does not deadlock.
        val validator = synchronized(monitor) {
            buildMap {
                putAll(headers)
                put("Accept", "application/json")
                // Send If-None-Match only while a manual is cached and its tag is on disk.
                if (cached() != null && manualTagFile.isFile) put("If-None-Match", manualTagFile.readText())
            }
        }
        // The network call runs outside the lock, so a slow reply never blocks cached() or
        // image(); two overlapping refreshes may both write, and the last to finish wins.
        val reply = fetch(url, validator, 12_000)
        synchronized(monitor) {
            when (reply.status) {
                // Checked again under the lock, because the cached manual may have changed while
                // the request was in flight.
                304 -> if (cached() != null) DocsApi.Refresh.Unchanged
                else DocsApi.Refresh.Failed(offline = false) // 304 without a cached manual
                // Without an ETag the tag file is removed, so the next request is unconditional.
                200 -> reply.body.decodeToString().let { text ->
                    val manual = DocsApi.parse(text) // parse first, so a bad body throws without touching the cache
                    manualFile.writeTextAtomically(text)
                    runCatching { reply.etag?.let { manualTagFile.writeTextAtomically(it) } ?: manualTagFile.delete() }
                        .onFailure { runCatching { manualTagFile.delete() } } // a failed tag write drops the tag, not the fresh body
                    // A pruning failure is ignored so that a successfully stored manual is still
                    // reported as Updated.
                    runCatching { pruneImages(manual) }
                    DocsApi.Refresh.Updated(manual)
                }
                else -> DocsApi.Refresh.Failed(offline = false)
            }
        }
    }.getOrElse { DocsApi.Refresh.Failed(offline = it is Offline || it is IOException) }

    /**
     * Image bytes for a page `image` block, stored at `img/<key>.png`; hit → bytes; miss → download
     * (non-200 or any failure → null).
     */
    fun image(manual: DocsApi.Manual, image: DocsApi.Block.Image): ByteArray? = runCatching {
        val file = imagePath(image)
        // Only the disk check and the write hold the lock, so two callers missing the same image
        // may both download it; the atomic write keeps the file whole.
        synchronized(monitor) { if (file.isFile) return@runCatching file.readBytes() }
        val reply = fetch(manual.site + image.src, headers, 15_000)
        // Nothing is written on a non-200 reply, so the next call tries the download again.
        if (reply.status != 200) return@runCatching null
        synchronized(monitor) {
            file.writeAtomically(reply.body)
            file.readBytes()
        }
    }.getOrNull()

    /**
     * At most one background revalidation per instance.
     */
    fun prefetch() { synchronized(monitor) {
        if (prefetched) return
        // The flag is set before launching, so a failed background refresh is never retried
        // through prefetch().
        prefetched = true
        CoroutineScope(Dispatchers.Default).launch { refresh() }
    } }

    /** Drop image files whose key isn't referenced by [manual]. */
    fun pruneImages(manual: DocsApi.Manual) { synchronized(monitor) {
        val live = buildSet {
            // Images can sit inside bullet items and notes, so those are walked recursively; other
            // block types hold no images.
            fun walk(blocks: List<DocsApi.Block>) { for (b in blocks) when (b) {
                is DocsApi.Block.Image -> add(imagePath(b).name)
                is DocsApi.Block.Bullets -> b.items.forEach { walk(it) }
                is DocsApi.Block.Note -> walk(b.blocks)
                else -> Unit
            } }
            for (page in manual.pages) walk(page.blocks)
        }
        for (file in directory.resolve("img").listFiles())
            if (file.name !in live) file.delete()
    } }

    /** `img/<first 20 hex digits of sha1(src@version)>.png`. */
    private fun imagePath(image: DocsApi.Block.Image): Path {
        // Twenty hex digits keep 80 bits of the hash; a new image version gives a new key, and the
        // old file is dropped by the next prune.
        val key = (image.src + "@" + image.version).encodeUtf8().sha1().hex().take(20)
        return directory.resolve("img").resolve("$key.png")
    }

    private val headers get() = mapOf("User-Agent" to "GarroMex/$version")

    private val monitor = Any() // one lock guards all file access of this instance

    companion object {
        private val storesLock = Any()

        private val stores = mutableMapOf<Pair<Path, String>, DocsCache>()

        // Callers with the same directory and version share one instance, and with it one monitor
        // and one prefetch flag.
        fun at(directory: Path, version: String): DocsCache = synchronized(storesLock) {
            stores.getOrPut(directory to version) { DocsCache(directory, version) }
        }
    }
}

private val docsClient by lazy {
    HttpClient {
        install(HttpTimeout) {
            connectTimeoutMillis = 8000L
        }
    }
}

internal fun fetchDocs(url: String, headers: Map<String, String>, socketTimeout: Long): DocsCache.Reply =
    fetchDocs(docsClient, url, headers, socketTimeout)

/** Blocking GET. Any status other than 200 yields an empty body; failures surface as [DocsCache.Offline]. */
fun fetchDocs(
    client: HttpClient,
    url: String,
    headers: Map<String, String>,
    socketTimeout: Long,
): DocsCache.Reply = runBlocking {
    try {
        val response = client.get(url) {
            for ((key, value) in headers) {
                header(key, value)
            }
            timeout {
                socketTimeoutMillis = socketTimeout
                // The overall limit is the socket timeout plus 8000 ms, the same as the connect
                // timeout. For example, 20000 gives 28000.
                requestTimeoutMillis = socketTimeout + 8000
            }
        }
        val status = response.status.value
        // Only a 200 reads the body. The status is still returned, so callers can tell an empty
        // body from a non-200.
        val bytes = if (response.status.value != 200) ByteArray(0) else response.body<ByteArray>()
        DocsCache.Reply(status, bytes, response.headers["ETag"])
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw DocsCache.Offline(e)
    }
}
