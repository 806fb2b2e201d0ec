package com.garromex.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException

/**
 * The in-app check for a newer release, read from the release feed.
 *
 * Quiet in failure. Offline, a slow connection, a malformed feed: every one
 * of those is "no update available", and none of them is a reason to crash
 * or to show an error state.
 */
object AppUpdater {

    /** The releases site; a setting, so a build or test can point it elsewhere. */
    @Volatile var site: String = "https://releases.example"
    val RELEASES_PAGE: String get() = "${site}/releases/"
    val RELEASES_API: String get() = "${site}/api/releases/v1/releases.json"

    class Release(
        val version: String,
        val notes: String,
        val apkUrl: String,
        val apkSize: Long,
        val pageUrl: String,
    )

    /**
     * Checks, synchronously. Call this from a background thread: it blocks on
     * the network.
     *
     * @return the newest release if it is strictly newer than [current],
     *   otherwise null.
     */
    fun check(current: String, betas: Boolean = false): Release? {
        val newest = runCatching {
            val conn = (URL(RELEASES_API).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "GarroMex/$current")
            }
            val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            newest(JSONArray(body), betas)
        }.getOrNull()
        return newest?.takeIf { isNewer(it.version, current) }
    }

    /**
     * Streams the APK to [dest], reporting [0, 1] progress as it goes. Writes
     * to a sibling file and renames only on success, so an interrupted
     * download can never leave a truncated APK at [dest]. Returns false if
     * anything went wrong.
     */
    fun download(
        release: Release,
        dest: File,
        onProgress: (Float) -> Unit,
    ): Boolean = runCatching {
        dest.parentFile?.mkdirs()
        val partial = File(dest.parentFile, "${dest.name}.part")

        val conn = (URL(release.apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = true
        }
        val total = conn.contentLengthLong.takeIf { it > 0 } ?: release.apkSize
        var read = 0L
        conn.inputStream.use { input ->
            partial.outputStream().use { output ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    read += n
                    if (total > 0) onProgress((read.toFloat() / total).coerceIn(0f, 1f))
                }
            }
        }
        // A byte count that doesn't match the feed's size counts as a failed download.
        val complete = read > 0 && (release.apkSize <= 0 || read == release.apkSize) && partial.renameTo(dest)
        if (!complete) partial.delete()
        complete
    }.getOrDefault(false)

    // --- the feed ----------------------------------------------------------

    @Throws(JSONException::class)
    fun newest(releases: JSONArray, betas: Boolean = false): Release? {
        val all = (0 until releases.length()).mapNotNull { i ->
            val o = releases.getJSONObject(i)
            if (o.optBoolean("draft")) return@mapNotNull null
            if (o.optBoolean("prerelease") && !betas) return@mapNotNull null

            // Only releases that carry an APK asset.
            val apk = o.optJSONArray("assets")
                ?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
                ?.firstOrNull { it.optString("name").endsWith(".apk", ignoreCase = true) }
                ?: return@mapNotNull null

            Release(
                version = o.optString("tag_name").removePrefix(""),
                notes = o.optString("body").trim(),
                apkUrl = apk.optString("browser_download_url"),
                apkSize = apk.optLong("size"),
                pageUrl = o.optString("html_url", RELEASES_PAGE),
            )
        }
        return all.maxWithOrNull { a, b -> compareVersions(a.version, b.version) }
    }

    // --- versions ----------------------------------------------------------

    /** True if [candidate] is a strictly newer version than [current]. */
    fun isNewer(candidate: String, current: String): Boolean =
        compareVersions(candidate, current) > 0

    /**
     * Numeric parts compare numerically, a release outranks any prerelease of
     * itself, and prerelease identifiers compare numeric before lexical, with
     * numeric below non-numeric.
     */
    fun compareVersions(a: String, b: String): Int {
        // Splits a version into its core parts and its prerelease identifiers.
        fun split(v: String): Pair<List<Int>, List<String>> {
            val s = v.trim().removePrefix("").substringBefore('+')
            val core = s.substringBefore('-').split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
            val pre = if ('-' in s) s.substringAfter('-').split(*charArrayOf()) else emptyList()
            return core to pre
        }

        val (aCore, aPre) = split(a)
        val (bCore, bPre) = split(b)

        val parts = maxOf(aCore.size, bCore.size)
        for (i in 0 until parts) {
            val d = (aCore.getOrNull(i) ?: 0).compareTo(bCore.getOrNull(i) ?: 0)
            if (d != 0) return d
        }

        // Same core version: the one without a prerelease tag wins.
        if (aPre.isEmpty() || bPre.isEmpty()) {
            return bPre.size.coerceAtMost(1) - aPre.size.coerceAtMost(1)
        }
        for (i in 0 until maxOf(aPre.size, bPre.size)) {
            val x = aPre.getOrNull(i) ?: return -1
            val y = bPre.getOrNull(i) ?: return 1
            val xn = x.toIntOrNull()
            val yn = y.toIntOrNull()
            val d = when {
                xn != null && yn != null -> xn.compareTo(yn)
                xn != null -> -1
                yn != null -> 1
                else -> x.compareTo(y)
            }
            if (d != 0) return d
        }
        return 0
    }
}
