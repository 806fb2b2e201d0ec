/*
 * Talks to the ScreenScraper web API with plain GET requests and turns its JSON answers into
 * Kotlin values. Every API call goes through getJson, which puts the developer and user
 * credentials in the query, and then parseAnswer, which detects both refusal shapes and throws
 * ApiException with a code from refusalCode and a user-facing text from errorText. Game lookups
 * pass through parseGame, which reads the French-keyed JSON into Game and Media. The api and
 * developer settings are volatile shared state read on every request, so changes show up on the
 * next call from any thread. Media files are fetched separately through download.
 */
package com.garromex.app

import android.util.Log
import com.garromex.app.companion.i18n.tr
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject

/**
 * ScreenScraper.fr client. Three endpoints, all the same GET:
 * `ssuserInfos` (verify a login + quota), `jeuInfos` (exact hash lookup),
 * `jeuRecherche` (name search), plus media downloads.
 */
object ScreenScraperClient {

    private const val TAG = "garromex/screenscraper"

    /** The API's base; a setting, so a build or test can point it elsewhere. */
    @Volatile var api: String = "https://api.screenscraper.fr/api2"
    const val SIGN_UP_PAGE = "https://www.screenscraper.fr/membreinscription.php"

    /** `softname`, the app's face on ScreenScraper's side. */
    private const val SOFTNAME = "GarroMex"

    @Volatile
    var enabled: Boolean = true

    /** Developer id and password sent with every request. */
    @Volatile
    var developer: Pair<String, String> = "YOUR_DEVELOPER_ID" to "YOUR_DEVELOPER_PASSWORD"

    /**
     * Both parts must be non-blank. errorText uses this to tell a build without developer access
     * apart from a wrong user login.
     */
    val hasDeveloperLogin: Boolean
        get() = developer.first.isNotBlank() && developer.second.isNotBlank()

    /** ScreenScraper system ids. */
    const val SYSTEM_GB = 9
    const val SYSTEM_GBC = 10
    const val SYSTEM_GBA = 12
    const val SYSTEM_NDS = 15
    const val SYSTEM_WII = 16
    const val SYSTEM_3DS = 17

    /** ScreenScraper's fatal codes. */
    private val FATAL_CODES = setOf(400, 401, 403, 423, 426, 429, 430, 431)

    /** A ScreenScraper user login. */
    data class Account(val user: String, val password: String)

    /**
     * Filled by userInfo from the ssuser block, with defaults for missing values.
     */
    data class UserInfo(
        val name: String,
        val level: Int,
        val maxThreads: Int,
        val requestsToday: Int,
        val maxRequestsPerDay: Int,
    )

    /**
     * Uppercase hex strings in the form jeuInfos takes; size is the number of bytes actually read
     * from the stream.
     */
    data class RomHashes(val crc32: String, val md5: String, val sha1: String, val size: Long) {
        // Any exception while opening or reading is caught by runCatching, and the caller gets
        // null instead of partial hashes.
        companion object {
            /** CRC32 + MD5 + SHA1 + size in one streaming pass; null on failure. */
            fun of(rom: File): RomHashes? = runCatching {
                // All three checksums are updated from the same buffer in one loop, so the content
                // is read only once.
                val crc = CRC32()
                val m = MessageDigest.getInstance("MD5")
                val s = MessageDigest.getInstance("SHA-1")
                var size = 0L
                RomArchive.open(rom).buffered(64 * 1024).use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        crc.update(buf, 0, n); m.update(buf, 0, n); s.update(buf, 0, n)
                        size += n
                    }
                }
                fun hex(d: ByteArray) = d.joinToString("") { "%02X".format(it) }
                // "%08X" zero-pads to eight digits, so a CRC value of 0x1A2B becomes "00001A2B".
                // MD5 gives 32 hex characters and SHA-1 gives 40.
                RomHashes("%08X".format(crc.value), hex(m.digest()), hex(s.digest()), size)
            }.getOrNull()
        }
    }

    data class Media(val type: String, val region: String, val url: String, val format: String)

    /** The text maps are keyed by region or language. */
    data class Game(
        val id: String,
        val names: Map<String, String>,
        val synopsis: Map<String, String>,
        val released: Map<String, String>,
        val developer: String?,
        val publisher: String?,
        val genres: List<String>,
        val players: String?,
        val rating: String?,
        val medias: List<Media>,
    )

    /**
     * fatal covers the codes in FATAL_CODES. 404 and the 500 used for unclassified refusals are
     * not fatal.
     */
    class ApiException(val code: Int, message: String, val serverText: String = "") : Exception(message) {
        val fatal get() = code in FATAL_CODES
        val notFound get() = code == 404
    }

    /** Throws [ApiException] on a refusal. */
    fun userInfo(account: Account): UserInfo {
        // A missing response or ssuser block is reported as code 500.
        val user = getJson("ssuserInfos.php", account, emptyMap())
            .optJSONObject("response")?.optJSONObject("ssuser")
            ?: throw ApiException(500, tr("No account in the answer"))

        // The numbers arrive as strings. Absent or unparsable ones become 0, except maxThreads,
        // which becomes 1; a blank id falls back to the login name.
        return UserInfo(
            name = user.optString("id").ifBlank { account.user },
            level = user.optString("niveau").toIntOrNull() ?: 0,
            maxThreads = user.optString("maxthreads").toIntOrNull() ?: 1,
            requestsToday = user.optString("requeststoday").toIntOrNull() ?: 0,
            maxRequestsPerDay = user.optString("maxrequestsperday").toIntOrNull() ?: 0,
        )
    }

    /**
     * Exact hash lookup (`jeuInfos`). Null when not found. Empty values, and a
     * size that isn't positive, are left out of the query.
     */
    fun gameByRom(account: Account, rom: RomHashes, system: Int, fileName: String): Game? {
        // A size of 0 becomes null and then an empty string, which filterValues drops, so no
        // romtaille is sent. An empty fileName is dropped the same way.
        val size = rom.size.takeIf { it > 0 }
        val params = mapOf(
            "systemeid" to system.toString(),
            "romtype" to "rom",
            "crc" to rom.crc32,
            "md5" to rom.md5,
            "sha1" to rom.sha1,
            "romnom" to fileName,
            "romtaille" to size?.toString().orEmpty(),
        ).filterValues { it.isNotEmpty() }

        return try {
            getJson("jeuInfos.php", account, params)
                .optJSONObject("response")?.optJSONObject("jeu")?.let(::parseGame)
        } catch (e: ApiException) {
            // A 404 here can also come from refusal text containing "not found" or "non trouv".
            // Every other ApiException propagates to the caller.
            if (e.notFound) null else throw e
        }
    }

    /** Name search (`jeuRecherche`); empty when nothing is found. */
    fun search(account: Account, name: String, system: Int): List<Game> {
        val params = mapOf("systemeid" to system.toString(), "recherche" to name)
        val response = try {
            getJson("jeuRecherche.php", account, params)
        } catch (e: ApiException) {
            if (e.notFound) return emptyList() else throw e
        }
        // A JSON answer without a jeux array counts as no results.
        val games = response.optJSONObject("response")?.optJSONArray("jeux") ?: return emptyList()
        // Entries that are not objects, or that lack a usable id, are dropped.
        return objects(games).mapNotNull(::parseGame)
    }

    /** Streams [url] to [out] (atomic part → final rename). False on any failure. */
    fun download(url: String, out: File): Boolean = runCatching {
        out.parentFile?.mkdirs()
        // The part file sits next to the target, so the rename stays in the same directory.
        val part = File(out.parentFile, out.name + ".tmp")
        val c = open(url)
        try {
            if (c.responseCode !in 200..299) error("HTTP ${c.responseCode}")
            val type = c.contentType ?: ""
            // A text/ content type means the server answered with a message rather than media.
            if (type.startsWith("text/")) error("no media ($type)")
            c.inputStream.use { part.outputStream().use { o -> it.copyTo(o) } }
            // Files of 64 bytes or fewer are rejected. The rename happens only after the full
            // copy, so out only ever receives a completely copied file.
            if (part.length() <= 64 || !part.renameTo(out)) error("Check failed.")
        } finally {
            // Runs on success and after each error() throw; runCatching then turns the throw into
            // false and a log line.
            c.disconnect()
        }
    }.onFailure { Log.w(TAG, "media download failed: ${safeDescription(it)}") }.isSuccess

    internal fun parseGame(o: JSONObject): Game? {
        // A blank id returns null straight out of parseGame. An id of "0" is treated as no game.
        val id = o.optString("id").ifBlank { return null }.takeIf { it != "0" } ?: return null
        // For each genre the English name is used if present, otherwise the first language found;
        // a genre with no text is left out.
        return Game(
            id = id,
            names = regionTexts(o.optJSONArray("noms"), "region"),
            synopsis = regionTexts(o.optJSONArray("synopsis"), "langue"),
            released = regionTexts(o.optJSONArray("dates"), "region"),
            developer = o.optJSONObject("developpeur")?.optString("text")?.ifBlank { null },
            publisher = o.optJSONObject("editeur")?.optString("text")?.ifBlank { null },
            genres = objects(o.optJSONArray("genres")).mapNotNull { g ->
                regionTexts(g.optJSONArray("noms"), "langue").let { it["en"] ?: it.values.firstOrNull() }
            },
            players = o.optJSONObject("joueurs")?.optString("text")?.ifBlank { null },
            rating = o.optJSONObject("note")?.optString("text")?.ifBlank { null },
            medias = objects(o.optJSONArray("medias")).mapNotNull { m ->
                val url = m.optString("url")
                // A media entry is kept only if its url starts with "http".
                if (!url.startsWith("http")) return@mapNotNull null
                Media(
                    type = m.optString("type"),
                    region = m.optString("region"),
                    url = url,
                    format = m.optString("format"),
                )
            },
        )
    }

    /** `key` → trimmed `text` map, first non-empty value per key kept. */
    private fun regionTexts(array: JSONArray?, key: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        objects(array).forEach { o ->
            val region = o.optString(key)
            // Texts are trimmed first, and entries whose text is then empty are skipped.
            o.optString("text").trim().takeIf { it.isNotEmpty() }?.let {
                // putIfAbsent keeps the first text per key: two "en" entries "A" then "B" give
                // {"en": "A"}.
                out.putIfAbsent(region, it)
            }
        }
        return out
    }

    /**
     * optJSONObject yields null for entries that are not objects, and filterNotNull drops them. A
     * null array gives an empty list.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else List(array.length()) { array.optJSONObject(it) }.filterNotNull()

    /**
     * Matches a comma between a closing bracket or brace and another closing one, so "[1],}"
     * becomes "[1]}" before parsing.
     */
    private val TRAILING_COMMA = Regex("""([\]}]),(\s*[}\]])""")

    private fun getJson(endpoint: String, account: Account, params: Map<String, String>): JSONObject {
        // The fixed credentials come first, then params. The map + keeps insertion order, and a
        // params key equal to a credential key replaces that value.
        val q = linkedMapOf(
            "devid" to developer.first,
            "devpassword" to developer.second,
            "softname" to SOFTNAME,
            "output" to "json",
            "ssid" to account.user,
            "sspassword" to account.password,
        ) + params

        // Each value is form-encoded while keys are sent as they are, so recherche "Super Mario"
        // goes out as recherche=Super+Mario.
        val c = open("$api/$endpoint?${q.entries.joinToString("&") { (k, v) -> "$k=${enc(v)}" }}")
        try {
            val code = c.responseCode
            // On a non-2xx code the body comes from errorStream, which can be null; orEmpty then
            // gives "".
            val body = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.use { String(it.readBytes()) }.orEmpty()
            return parseAnswer(code, body)
        } finally {
            c.disconnect()
        }
    }

    /**
     * ScreenScraper refuses an access in two different shapes:
     *
     *  - a non-2xx HTTP code, or a body that isn't JSON: the code and the
     *    body's text carry the reason;
     *  - a 2xx JSON answer carrying a `header` block whose `success` isn't
     *    `"true"`, its text in `error`.
     */
    internal fun parseAnswer(code: Int, body: String): JSONObject {
        val text = body.trimStart()
        // Example: HTTP 200 with the text "Erreur de login" is not JSON, so refusalCode finds
        // "login" and the result is 401.
        if (code !in 200..299 || !text.startsWith("{")) {
            val mapped = refusalCode(code, body)
            val detail = serverLine(body)
            warn("refused: HTTP $code (read as $mapped): $detail")
            val localized = errorText(mapped, body)
            throw ApiException(mapped, localized, detail)
        }

        // A body that still isn't valid JSON after the cleanup throws JSONException rather than
        // ApiException.
        val json = JSONObject(text.replace(TRAILING_COMMA, "$1$2"))
        val header = json.optJSONObject("header")
        // A header without success counts as "true", so only an explicit other value is a refusal.
        if (header != null && header.optString("success", "true") != "true") {
            val detail = header.optString("error")
            warn("refused in JSON: $detail")
            // Passing 500 makes an unrecognised JSON refusal come out as 500 rather than a success
            // code.
            val mapped = refusalCode(500, detail)
            throw ApiException(
                mapped,
                detail.ifBlank { "ScreenScraper error" }, // internal response fallback
                detail,
            )
        }
        return json
    }

    private fun warn(message: String) {
        // The runCatching means a logging failure cannot replace the ApiException thrown right
        // after it.
        runCatching { Log.w(TAG, message) }
    }

    /**
     * Turns ScreenScraper's refusal text (French or English) into an
     * HTTP-shaped code, so [errorText] keeps a single dictionary for both shapes.
     */
    internal fun refusalCode(code: Int, body: String): Int {
        val text = body.lowercase()
        // The first match wins, so "quota ... login" gives 430, not 401.
        return when {
            "non trouv" in text || "not found" in text -> 404
            "quota" in text -> 430
            "blacklist" in text -> 426
            "non membre" in text || "non-registered" in text || "threads" in text -> 429
            "fermé" in text || "closed" in text -> 423
            "identifiant" in text || "login" in text -> 401
            "manque" in text || "missing" in text -> 400
            code in 200..299 -> 500   // a refusal we can't classify: still not a success
            else -> code
        }
    }

    /** Class name and message, with query strings stripped and the message cut to 100 characters. */
    fun safeDescription(t: Throwable): String {
        // Cuts from each "?" to the next whitespace, which removes query strings carrying
        // devpassword and sspassword. For example, "api/a.php?ssid=x failed" becomes "api/a.php
        // failed".
        val detail = t.message?.replace(Regex("\\?\\S*"), "")?.take(100)
        return t::class.java.simpleName + detail?.let { ": $it" }.orEmpty()
    }

    /** The first non-empty line of the body, without markup. */
    private fun serverLine(body: String): String = body
        .replace(Regex("<[^>]*>"), " ")
        .lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        ?.take(160).orEmpty()

    private fun errorText(code: Int, body: String): String = when (code) {
        // With no developer login, a 400 is blamed on the build rather than on the server text.
        400 -> if (!hasDeveloperLogin) tr("This build has no ScreenScraper developer access")
            else serverLine(body).ifEmpty { "HTTP $code" }
        // A refusal that does not mention the developer ("veloppeur" or "developer") is blamed on
        // the user's login, but only when developer credentials are set.
        401, 403 -> if (hasDeveloperLogin &&
            !body.contains("veloppeur", ignoreCase = true) &&
            !body.contains("developer", ignoreCase = true)
        ) tr("Wrong username or password")
            else tr("This build has no ScreenScraper developer access")
        404 -> tr("Game not found")
        423 -> tr("ScreenScraper's API is closed for now")
        426 -> tr("ScreenScraper doesn't accept this app version")
        429 -> tr("Too many requests at once")
        430 -> tr("Today's ScreenScraper quota is used up")
        431 -> tr("Too many unknown ROMs today")
        else -> serverLine(body).ifEmpty { "HTTP $code" }
    }

    /**
     * Form encoding (spaces become '+') in UTF-8.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 30 s per read.
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "GarroMex/1.7.1-beta.2")
        }
}
