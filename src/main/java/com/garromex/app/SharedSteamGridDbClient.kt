package com.garromex.app

import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.writeAtomically
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import okio.Path

/**
 * Cross-platform SteamGridDB client: game search, icon listing and
 * cover download, including the preferred-author icon selection.
 *
 * This object is a thin, blocking HTTP wrapper only.
 */
object SharedSteamGridDbClient {

    /** The API's base; a setting, so a build or test can point it elsewhere. */
    @Volatile var api: String = "https://www.steamgriddb.com/api/v2"

    // 10s connect / 15s socket timeouts.
    private val http by lazy {
        HttpClient {
            install(HttpTimeout) {
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 15_000
            }
        }
    }

    // Icons uploaded by this author are ranked above all others.
    const val PREFERRED_AUTHOR_STEAM64 = "76561198034412095"

    data class GameHit(val id: Int, val name: String)

    /**
     * One SteamGridDB icon candidate. [authorSteam64] / [authorName]
     * describe the uploader (null when missing or blank). [thumb] is a
     * small preview URL for a picker grid (falls back to [url]); [url]
     * is the full asset to download.
     */
    data class Icon(
        val id: Int,
        val url: String,
        val thumb: String,
        val authorSteam64: String?,
        val authorName: String?,
    ) {
        /** True when the icon was uploaded by [PREFERRED_AUTHOR_STEAM64]. */
        val preferred: Boolean get() = authorSteam64 == PREFERRED_AUTHOR_STEAM64
    }

    /**
     * Picks the icon to use when the caller doesn't let the user choose:
     * the first preferred one, otherwise the first in the list.
     */
    fun pickDefault(icons: List<Icon>): Icon? =
        icons.firstOrNull { it.preferred } ?: icons.firstOrNull()

    /**
     * Downloads the default-picked cover for [game] into [outPath].
     * Returns true on success. Must be called off the MAIN dispatcher
     * (it blocks), same as [fetchBytes]. Best-effort: any network /
     * parse / IO failure returns false rather than throwing.
     */
    fun fetchCover(apiKey: String, game: SharedSteamGridDbGames.Game, outPath: Path): Boolean {
        // Any exception from listIcons becomes an empty list, so this returns false instead of
        // throwing.
        val grids = runCatching { listIcons(apiKey, game.id) }.getOrNull()
        val picked = pickDefault(grids.orEmpty()) ?: return false
        return download(picked.url, outPath)
    }

    /**
     * Lists the icon candidates for [gameId], reading up to [maxPages]
     * pages. Blocking — call off MAIN.
     */
    fun listIcons(apiKey: String, gameId: Int, maxPages: Int = 6): List<Icon> {
        val out = ArrayList<Icon>()
        for (page in 0 until maxPages) {
            val url = "$api/icons/game/$gameId?page=$page"
            val root = getJson(url, apiKey)
            if (!root.bool("success")) break
            val list = root["data"] as? JsonArray ?: break
            if (list.isEmpty()) break
            // Accumulate the whole page before checking `total`; stop once
            // `total` is reached or a page adds no new icons.
            val before = out.size
            for (el in list) {
                val obj = el as? JsonObject ?: continue
                val ic = str(obj, "url")?.takeIf { it.isNotBlank() } ?: continue
                val id = int(obj, "id")
                // A missing or non-numeric id reads as 0, so only the first id-less icon on all
                // pages is kept.
                if (out.any { it.id == id }) continue
                val authorObj = obj["author"] as? JsonObject
                out.add(Icon(
                    id = id,
                    url = ic,
                    thumb = str(obj, "thumb")?.takeIf { it.isNotBlank() } ?: ic,
                    authorSteam64 = authorObj?.let { str(it, "steam64") }?.takeIf { it.isNotBlank() },
                    authorName = authorObj?.let { str(it, "name") }?.takeIf { it.isNotBlank() },
                ))
            }
            val total = int(root, "total", -1)
            // A missing total falls back to -1, which is never in range, so paging then stops only
            // on an empty page, a page with no new ids, or maxPages. With total 5 and 5 icons
            // collected, the loop ends.
            if ((total in 0..out.size) || out.size == before) break
        }
        // Stable partition: preferred-author icons rank first.
        return out.filter { it.preferred } + out.filterNot { it.preferred }
    }

    /** Search by [term] via SteamGridDB's autocomplete endpoint. */
    fun searchGames(apiKey: String, term: String): List<GameHit> {
        val q = term.trim()
        // A blank term returns without any network request.
        if (q.isEmpty()) return emptyList()
        // The term goes into a path segment, so it is path-encoded. "a b" becomes "a%20b".
        val encoded = q.encodeURLPathPart()
        val root = getJson("$api/search/autocomplete/$encoded", apiKey)
        val arr = root["data"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val id = int(obj, "id")
            // 0 is the fallback for a missing or non-numeric id, so such entries are dropped.
            if (id == 0) return@mapNotNull null
            GameHit(id = id, name = str(obj, "name") ?: "")
        }
    }

    /**
     * Downloads [url] into [outPath] (atomic write). Returns true on
     * success. Must be called off the MAIN dispatcher (it blocks on a
     * runBlocking HTTP fetch via [fetchBytes]).
     */
    fun download(url: String, outPath: Path): Boolean {
        return runCatching {
            // runCatching is inline, so this return false exits download itself, not just the
            // lambda.
            val bytes = fetchBytes(url) ?: return false
            if (bytes.isEmpty()) return false
            // Parent directories are created first so the atomic write has somewhere to go.
            outPath.parent?.let { it.mkdirs() }
            outPath.writeAtomically(bytes)
            true
        }.getOrDefault(false)
    }

    /** Raw byte GET, or null on a non-2xx / network error. Blocking. */
    fun fetchBytes(url: String): ByteArray? = runCatching {
        runBlocking {
            val resp = http.get(url)
            // A non-2xx status gives null without reading the body.
            if (resp.status.value !in 200..299) return@runBlocking null
            resp.body<ByteArray>()
        }
    }.getOrNull()

    // ── internals ────────────────────────────────────────────────────

    private fun getJson(url: String, apiKey: String): JsonObject = runBlocking {
        val resp = http.get(url) {
            header("Authorization", "Bearer $apiKey")
        }
        val text = resp.body<ByteArray>().decodeToString()
        // A body that is not valid JSON or not an object throws here. No status check is made, so
        // an error response body is parsed like a success.
        Json.parseToJsonElement(text) as JsonObject
    }

    /**
     * JsonNull is a JsonPrimitive whose content is the text "null", so it is excluded to give null
     * instead of that string.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive).takeIf { it !is JsonNull }?.content

    private fun int(o: JsonObject, k: String, fallback: Int = 0): Int =
        (o[k] as? JsonPrimitive)?.intOrNull ?: fallback

    private fun JsonObject.bool(k: String): Boolean =
        (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
}
