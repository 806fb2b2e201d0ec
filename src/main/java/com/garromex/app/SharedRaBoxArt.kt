package com.garromex.app

import com.garromex.app.companion.data.LockedLru
import com.garromex.app.companion.data.RomIdentityReader
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okio.Path

/**
 * Resolves RetroAchievements game box art URLs.
 *
 * Returns null on any failure (offline, unresolved hash, no box art).
 * Process-wide in-memory LRUs keyed by md5 (hash -> game id) and game id
 * (id -> box art url) dedupe repeat lookups.
 */
object SharedRaBoxArt {
    /** The RetroAchievements site and its media host; settings, so a build or test can point them elsewhere. */
    @Volatile var site: String = "https://retroachievements.org"
    @Volatile var media: String = "https://media.retroachievements.org"

    private val gameIds = LockedLru<String, Int>(256)
    private val boxArts = LockedLru<Int, String>(256)

    private val http: HttpClient by lazy {
        HttpClient {
            install(HttpTimeout) {
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 15_000
            }
        }
    }

    /**
     * Resolves the RA box art URL for the ROM at [romPath], or null if it
     * can't be resolved. Blocking network calls -- never call from UI code
     * directly.
     *
     * @param webApiKey used only for the GameID -> box art lookup
     *        (API_GetGame.php).
     */
    fun boxArtUrl(romPath: Path, webApiKey: String, userAgent: String = "GarroMex"): String? {
        val md5 = RomIdentityReader.forPath(romPath).raHash() ?: return null
        return boxArtUrlForHash(md5, webApiKey, userAgent)
    }

    fun boxArtUrlForHash(md5: String, webApiKey: String, userAgent: String = "GarroMex"): String? {
        val gameId = lookupGameId(md5, userAgent) ?: return null
        // A zero or negative GameID means the hash is unresolved. It is still cached by
        // lookupGameId, so repeat calls stop here without a request.
        if (gameId <= 0) return null
        boxArts.get(gameId)?.let { return it }

        // Whitespace is trimmed and the key encoded so it can sit in the query string.
        val key = webApiKey.trim().encodeURLParameter()
        // Any exception from the request or JSON parsing becomes null rather than propagating to
        // the caller.
        val box: String = runCatching {
            // runBlocking parks the calling thread for the whole request, bounded only by the
            // client timeouts.
            runBlocking {
                val body = http
                    .get("$site/API/API_GetGame.php?i=$gameId&y=$key") {
                        header(HttpHeaders.UserAgent, userAgent)
                    }
                    .body<ByteArray>()
                    .decodeToString()
                ((Json.parseToJsonElement(body) as? JsonObject)
                    ?.get("ImageBoxArt") as? JsonPrimitive)
                    ?.takeIf { it !is JsonNull }
                    ?.content
            }
        }.getOrNull() ?: return null

        // Paths outside /Images/ and the /000002.png placeholder count as no box art.
        if (!box.startsWith("/Images/") || box.endsWith("/000002.png")) return null
        val url = "$media$box"
        // Only usable URLs are cached. A failed request, missing art or the placeholder is fetched
        // again on every call.
        boxArts.set(gameId, url)
        return url
    }

    internal fun lookupGameId(md5: String, userAgent: String = "GarroMex"): Int? {
        gameIds.get(md5)?.let { return it }
        val id = runCatching {
            runBlocking {
                val body = http
                    .post("$site/dorequest.php") {
                        header(HttpHeaders.UserAgent, userAgent)
                        contentType(ContentType.Application.FormUrlEncoded)
                        setBody("r=gameid&m=${md5.encodeURLParameter()}")
                    }
                    .body<ByteArray>()
                    .decodeToString()
                ((Json.parseToJsonElement(body) as? JsonObject)
                    ?.get("GameID") as? JsonPrimitive)
                    ?.intOrNull
            }
        }.getOrNull() ?: return null
        // Non-positive ids are cached too, so a hash the server doesn't recognise isn't
        // re-queried. Network or parse failures return null before this line and are retried on
        // the next call.
        gameIds.set(md5, id)
        return id
    }
}
