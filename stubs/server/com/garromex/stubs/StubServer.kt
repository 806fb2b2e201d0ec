/*
 * Stand-in for the outside HTTP services the app talks to, for tests on this machine: the release
 * feed and its APK (releases site), the manual's docs.json and images (docs site), native packs
 * (packs site), the bug-report collector, ScreenScraper's api2, SteamGridDB's API v2 and the
 * RetroAchievements web API and media. One JDK HttpServer on 127.0.0.1 with an ephemeral port;
 * every answer is computed from what a test stores in it (releases, docs, packs, a small game
 * catalogue), and what it receives (bug reports) is kept for the test to read.
 */
package com.garromex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream

class StubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** `http://127.0.0.1:<port>`, the base every site of the app is pointed at in tests. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    // ---- what the test stores ---------------------------------------------------------------

    class Release(val version: String, val notes: String, val apk: ByteArray, val prerelease: Boolean = false)

    /** The release feed, served newest-last as the releases API lists them. */
    val releases = CopyOnWriteArrayList<Release>()

    /** The manual (docs.json body); null answers 404. */
    @Volatile var docs: String? = null

    /** A game of the catalogue that the ScreenScraper, SteamGridDB and RetroAchievements answers come from. */
    class Game(
        val id: Int,
        val name: String,
        val system: Int,
        val crc: String,
        val md5: String,
        val sha1: String,
        val cover: ByteArray,
        val coverAuthor: String = "",
    )

    val games = CopyOnWriteArrayList<Game>()

    /** ScreenScraper accounts (user to password) and the SteamGridDB / RetroAchievements keys accepted. */
    val accounts = mutableMapOf<String, String>()
    @Volatile var steamGridDbKey = ""
    @Volatile var raWebKey = ""

    /** A bug report as received: the meta header, the body (the zip) and the code given back. */
    class Report(val meta: String?, val contentType: String?, val body: ByteArray, val code: String)

    val reports = CopyOnWriteArrayList<Report>()

    /** Files served as they are under their path (packs, images). */
    private val files = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    /**
     * Stores [raw] gzipped under [path] and returns the SHA-256 of [raw] (lowercase hex) and the
     * gzip size, the figures a native pack declares.
     */
    fun putPack(path: String, raw: ByteArray): Pair<String, Long> {
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(raw) } }.toByteArray()
        files[path] = gz
        return hex(MessageDigest.getInstance("SHA-256").digest(raw)) to gz.size.toLong()
    }

    fun putFile(path: String, bytes: ByteArray) { files[path] = bytes }

    // ---- serving ----------------------------------------------------------------------------

    private val served = AtomicInteger()

    /** Requests answered so far. */
    val requests: Int get() = served.get()

    init {
        server.createContext("/") { ex ->
            served.incrementAndGet()
            try {
                route(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", (e.message ?: "error").toByteArray())
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = params(ex.requestURI.rawQuery)
        when {
            path == "/api/releases/v1/releases.json" -> json(ex, 200, releasesJson())
            path.startsWith("/dl/") && path.endsWith(".apk") -> {
                val tag = path.removePrefix("/dl/").substringBefore('/')
                val r = releases.firstOrNull { it.version == tag } ?: return notFound(ex)
                send(ex, 200, "application/vnd.android.package-archive", r.apk)
            }
            path == "/api/docs/v1/docs.json" -> docs(ex)
            path == "/api/bug-reports/v1/" -> bugReport(ex)
            path.startsWith("/api2/") -> screenScraper(ex, path.removePrefix("/api2/"), query)
            path.startsWith("/api/v2/") -> steamGridDb(ex, path.removePrefix("/api/v2/"), query)
            path == "/dorequest.php" -> raRequest(ex)
            path == "/API/API_GetGame.php" -> raGetGame(ex, query)
            path.startsWith("/media/") -> {
                val id = path.removePrefix("/media/").substringBefore('.').toIntOrNull()
                val g = games.firstOrNull { it.id == id } ?: return notFound(ex)
                send(ex, 200, "image/png", g.cover)
            }
            path.startsWith("/Images/") -> {
                val id = path.removePrefix("/Images/").substringBefore('.').toIntOrNull()
                val g = games.firstOrNull { it.id == id } ?: return notFound(ex)
                send(ex, 200, "image/png", g.cover)
            }
            else -> files[path]?.let { send(ex, 200, "application/octet-stream", it) } ?: notFound(ex)
        }
    }

    private fun releasesJson(): String = releases.joinToString(",", "[", "]") { r ->
        """{"tag_name":${q(r.version)},"body":${q(r.notes)},"draft":false,"prerelease":${r.prerelease},""" +
            """"html_url":${q("$base/releases/${r.version}")},"assets":[{"name":${q("garromex-${r.version}.apk")},""" +
            """"size":${r.apk.size},"browser_download_url":${q("$base/dl/${r.version}/garromex-${r.version}.apk")}}]}"""
    }

    private fun docs(ex: HttpExchange) {
        val body = docs ?: return notFound(ex)
        val etag = "\"" + hex(MessageDigest.getInstance("SHA-1").digest(body.toByteArray())) + "\""
        ex.responseHeaders.add("ETag", etag)
        if (ex.requestHeaders.getFirst("If-None-Match") == etag) {
            ex.sendResponseHeaders(304, -1)
            return
        }
        json(ex, 200, body)
    }

    private fun bugReport(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return json(ex, 405, """{"error":"method"}""")
        val body = ex.requestBody.readBytes()
        val meta = ex.requestHeaders.getFirst("X-GarroMex-Meta")
        if (body.isEmpty() || meta.isNullOrBlank()) return json(ex, 400, """{"error":"empty"}""")
        // The code is derived from the report's number, in the collector's 32-symbol alphabet.
        var n = reports.size + 1 + 0x2F5A1
        val code = buildString {
            repeat(6) { append(ALPHABET[n % 32]); n /= 32 }
        }.let { "PD-$it" }
        reports += Report(meta, ex.requestHeaders.getFirst("Content-Type"), body, code)
        json(ex, 201, """{"code":${q(code)}}""")
    }

    // ScreenScraper: the developer and user logins are checked, games are found by hash or name.
    private fun screenScraper(ex: HttpExchange, endpoint: String, p: Map<String, String>) {
        val user = p["ssid"].orEmpty()
        if (p["devid"].isNullOrBlank() || p["devpassword"].isNullOrBlank()) {
            return send(ex, 400, "text/plain", "Erreur : identifiants développeur manquants".toByteArray())
        }
        if (user.isNotEmpty() && accounts[user] != p["sspassword"]) {
            return send(ex, 401, "text/plain", "Erreur de login : Vérifier vos identifiants".toByteArray())
        }
        when (endpoint) {
            "ssuserInfos.php" -> json(ex, 200,
                """{"header":{"success":"true"},"response":{"ssuser":{"id":${q(user)},"niveau":"1","maxthreads":"1",""" +
                    """"requeststoday":"$requests","maxrequestsperday":"20000"}}}""")
            "jeuInfos.php" -> {
                val system = p["systemeid"]?.toIntOrNull()
                val g = games.firstOrNull { g ->
                    g.system == system && (g.crc.equals(p["crc"], true) || g.md5.equals(p["md5"], true) ||
                        g.sha1.equals(p["sha1"], true))
                } ?: return send(ex, 404, "text/plain", "Erreur : Rom/Iso/Dossier non trouvée !".toByteArray())
                json(ex, 200, """{"header":{"success":"true"},"response":{"jeu":${ssGame(g)}}}""")
            }
            "jeuRecherche.php" -> {
                val term = p["recherche"].orEmpty().lowercase()
                val system = p["systemeid"]?.toIntOrNull()
                val hits = games.filter { it.system == system && term.isNotEmpty() && term in it.name.lowercase() }
                json(ex, 200, """{"header":{"success":"true"},"response":{"jeux":${hits.joinToString(",", "[", "]") { ssGame(it) }}}}""")
            }
            else -> notFound(ex)
        }
    }

    private fun ssGame(g: Game) =
        """{"id":"${g.id}","noms":[{"region":"wor","text":${q(g.name)}}],"medias":[""" +
            """{"type":"box-2D","region":"wor","url":${q("$base/media/${g.id}.png")},"format":"png"}]}"""

    // SteamGridDB: a Bearer key, autocomplete by name, icons of a game in pages of 50.
    private fun steamGridDb(ex: HttpExchange, route: String, p: Map<String, String>) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $steamGridDbKey" || steamGridDbKey.isEmpty()) {
            return json(ex, 401, """{"success":false,"errors":["Invalid API key"]}""")
        }
        when {
            route.startsWith("search/autocomplete/") -> {
                val term = URLDecoder.decode(route.removePrefix("search/autocomplete/").replace("+", "%2B"), "UTF-8").lowercase()
                val hits = games.filter { term in it.name.lowercase() }
                json(ex, 200, """{"success":true,"data":${hits.joinToString(",", "[", "]") { """{"id":${it.id},"name":${q(it.name)}}""" }}}""")
            }
            route.startsWith("icons/game/") -> {
                val id = route.removePrefix("icons/game/").toIntOrNull()
                val g = games.firstOrNull { it.id == id }
                    ?: return json(ex, 404, """{"success":false,"errors":["Game not found"]}""")
                val page = p["page"]?.toIntOrNull() ?: 0
                val all = listOf(g)
                val items = all.drop(page * 50).take(50)
                json(ex, 200, """{"success":true,"page":$page,"total":${all.size},"limit":50,"data":""" +
                    items.joinToString(",", "[", "]") {
                        """{"id":${it.id * 10},"url":${q("$base/media/${it.id}.png")},"thumb":${q("$base/media/${it.id}.png")},""" +
                            """"author":{"name":"stub","steam64":${q(it.coverAuthor)}}}"""
                    } + "}")
            }
            else -> json(ex, 404, """{"success":false}""")
        }
    }

    // RetroAchievements: hash to game id, then the game's box art path under /Images/.
    private fun raRequest(ex: HttpExchange) {
        val form = params(ex.requestBody.readBytes().decodeToString())
        when (form["r"]) {
            "gameid" -> {
                val g = games.firstOrNull { it.md5.equals(form["m"], ignoreCase = true) }
                json(ex, 200, """{"Success":true,"GameID":${g?.id ?: 0}}""")
            }
            else -> json(ex, 200, """{"Success":false,"Error":"Unknown request"}""")
        }
    }

    private fun raGetGame(ex: HttpExchange, p: Map<String, String>) {
        if (raWebKey.isEmpty() || p["y"] != raWebKey) return json(ex, 401, """{"error":"Unauthenticated."}""")
        val g = games.firstOrNull { it.id == p["i"]?.toIntOrNull() } ?: return json(ex, 200, "{}")
        json(ex, 200, """{"Title":${q(g.name)},"ImageBoxArt":"/Images/${g.id}.png"}""")
    }

    // ---- helpers ----------------------------------------------------------------------------

    private fun notFound(ex: HttpExchange) = send(ex, 404, "text/plain", "not found".toByteArray())

    private fun json(ex: HttpExchange, status: Int, body: String) =
        send(ex, status, "application/json; charset=utf-8", body.toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    companion object {
        private const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        /** A JSON string literal. */
        fun q(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}
