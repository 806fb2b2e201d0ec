/*
 * Stand-in for the Firebase REST services the cloud sync talks to, for tests on this machine:
 * Identity Toolkit v1/v2 (signInWithIdp with a Google ID token, signInWithCustomToken, the TOTP
 * second factor's mfaSignIn:finalize), Secure Token (refresh), Firestore v1 (documents get, list,
 * delete, commit with masks, server stamps and preconditions, runQuery with one EQUAL filter),
 * Firebase Storage v0 (upload and download of objects) and the callable functions the app calls
 * (registerDevice, startLink/pollLink/getLink/approveLink, cloudStatus, deleteAccount, friendInfo,
 * newFriendCode, setFriendName, addFriend, removeFriend, reportFriend, tradeOffer, tradeStep).
 * One JDK HttpServer on the loopback address with an ephemeral port; every path sits under one
 * base URL (identitytoolkit/v1, identitytoolkit/v2, securetoken/v1, firestore/v1, storage/v0,
 * functions). Accounts, tokens, documents and objects are kept in memory. Google sign-in is
 * stood in for by ID tokens the test registers with [googleToken].
 */
package com.garromex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.TreeMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request is handled under one lock: the server context hands the exchange to route, which
 * picks identity, callable-function, Firestore or Storage handling by path prefix and gets back a
 * Reply that is then written out. Sign-in fills maps of ID and refresh tokens. Functions,
 * Firestore and Storage accept only a Bearer ID token found in that map that is unexpired and
 * whose account still exists. A token minted for a device carries its device id, which ties access
 * to that device's revoked flag. Documents and objects sit in sorted maps keyed by path, so a
 * collection is a key range, and each write takes a fresh, strictly increasing stamp.
 */
class FirebaseStub(val apiKey: String = "", val project: String = "garromex") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** `http://127.0.0.1:<port>`, the base the app's cloud site setting is pointed at. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** One account: its plan and gates as cloudStatus reports them. */
    class Account(val uid: String, val email: String) {
        var plan = "free"
        var until: Long? = null
        var expired = false
        var enabled = true
        var maxBytes = 1024L * 1024 * 1024
        var maxSaves = 300
        var maxDevices = 5
        var totpSecret: ByteArray? = null
        var friendCode = ""
        var friendName = "Trainer"
    }

    /** Emails allowed in while [inviteOnly]; others are refused by the blocking function. */
    val invited = mutableSetOf<String>()
    @Volatile var inviteOnly = true

    private val accounts = LinkedHashMap<String, Account>()
    private val googleTokens = HashMap<String, String>()
    private class Token(val uid: String, val did: String?, val expiresAt: Long)
    private val idTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val customTokens = HashMap<String, Token>()
    private val pending = HashMap<String, String>()
    private class Link(val device: JSONObject, val secret: String, val expiresAt: Long) {
        var uid: String? = null
        var answer: Boolean? = null
        var did: String? = null
    }
    private val links = HashMap<String, Link>()

    /** Documents by path below `documents/`, as Firestore's typed `fields` with their times. */
    private class Doc(val fields: JSONObject, val createTime: String, val updateTime: String)
    private val docs = TreeMap<String, Doc>()
    /** Storage objects by name. */
    private val objects = TreeMap<String, ByteArray>()

    private val random = SecureRandom()
    private var lastStamp = 0L
    private val lock = Any()

    /** A Google ID token for [email] that signInWithIdp accepts (the Google sign-in stand-in). */
    fun googleToken(email: String): String = synchronized(lock) {
        "google-" + id(16).also { googleTokens["google-$it"] = email }
    }

    fun account(email: String): Account? = synchronized(lock) { accounts.values.firstOrNull { it.email == email } }

    /** Turns on the authenticator factor for [email]'s account and returns its secret. */
    fun enrollTotp(email: String): ByteArray = synchronized(lock) {
        val a = accounts.values.firstOrNull { it.email == email } ?: newAccount(email)
        ByteArray(20).also { random.nextBytes(it); a.totpSecret = it }
    }

    /** The RFC 6238 code (six digits, 30-second steps, HMAC-SHA1) of [secret] at [millis]. */
    fun totp(secret: ByteArray, millis: Long = System.currentTimeMillis()): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(millis / 30_000).array())
        val o = h[h.size - 1].toInt() and 15
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (n % 1_000_000).toString().padStart(6, '0')
    }

    /** Marks a device revoked, as the web page's device list does. */
    fun revoke(uid: String, did: String) = synchronized(lock) {
        docs["users/$uid/devices/$did"]?.let { put("users/$uid/devices/$did", JSONObject(it.fields.toString()).put("revoked", value(true)), it) }
    }

    /** Object names under [prefix], for a test to look at. */
    fun objectNames(prefix: String): List<String> = synchronized(lock) { objects.keys.filter { it.startsWith(prefix) } }

    /** Requests received, for a test that shows nothing was asked. */
    @Volatile var requests = 0
        private set

    init {
        server.createContext("/") { ex ->
            requests++
            try {
                val r = synchronized(lock) { route(ex) }
                ex.responseHeaders.add("Content-Type", r.type)
                ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
                if (r.body.isNotEmpty()) ex.responseBody.use { it.write(r.body) }
            } catch (t: Throwable) {
                // Any exception in a handler, such as a malformed JSON body, ends as a bare 500
                // with no error body, whereas Firebase answers bad input with a 400 and an error
                // object.
                runCatching { ex.sendResponseHeaders(500, -1) }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    // ---- routing ----------------------------------------------------------------------------

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private fun json(o: Any, code: Int = 200) = Reply(code, o.toString().toByteArray())

    private fun error(code: Int, status: String, message: String) =
        json(JSONObject().put("error", JSONObject().put("code", code).put("status", status).put("message", message)), code)

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val query = params(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        val method = ex.requestMethod
        val auth = ex.requestHeaders.getFirst("Authorization")
        return when {
            path.startsWith("/identitytoolkit/") || path.startsWith("/securetoken/") ->
                if (query["key"] != apiKey) error(400, "INVALID_ARGUMENT", "API key not valid")
                else identity(path, body)
            path.startsWith("/functions/") -> function(path.removePrefix("/functions/"), body, auth)
            path.startsWith("/firestore/v1/projects/$project/databases/(default)/documents") ->
                firestore(method, path.substringAfter("/documents").let { URLDecoder.decode(it, "UTF-8") }, query, body, auth)
            path.startsWith("/storage/v0/b/") -> storage(method, path, query, body, auth)
            else -> error(404, "NOT_FOUND", path)
        }
    }

    private fun params(q: String?): Map<String, String> = (q ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun id(n: Int) = CharArray(n) { ID[random.nextInt(ID.length)] }.concatToString()

    private fun bearer(auth: String?): Token? {
        val t = idTokens[auth?.substringAfter(' ') ?: return null] ?: return null
        return t.takeIf { it.expiresAt > System.currentTimeMillis() && it.uid in accounts }
    }

    // ---- identity ---------------------------------------------------------------------------

    private fun newAccount(email: String) = Account("u" + id(12), email).also {
        it.friendCode = id(10).uppercase()
        accounts[it.uid] = it
    }

    /**
     * The token is an unsigned JWT with alg none and an empty signature part, unlike Firebase's ID
     * tokens, which are RS256-signed. The stub recognises a token only by exact lookup in idTokens
     * and never by its contents.
     */
    private fun jwt(claims: JSONObject) = listOf(JSONObject().put("alg", "none"), claims)
        .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray()) }

    private fun signIn(uid: String, did: String?): JSONObject {
        val a = accounts.getValue(uid)
        val t = Token(uid, did, System.currentTimeMillis() + 3_600_000)
        val idToken = jwt(JSONObject().put("user_id", uid).put("sub", uid).put("email", a.email).put("jti", id(8)))
        val refresh = id(32)
        idTokens[idToken] = t
        refreshTokens[refresh] = t
        return JSONObject().put("idToken", idToken).put("refreshToken", refresh).put("expiresIn", "3600")
            .put("localId", uid).put("email", a.email)
    }

    private fun identity(path: String, body: ByteArray): Reply {
        val text = body.decodeToString()
        return when (path.substringAfterLast('/')) {
            "accounts:signInWithIdp" -> {
                val post = params(JSONObject(text).optString("postBody"))
                // The Google ID token is only looked up among those made by googleToken, with no
                // signature or audience check, unlike Firebase, which verifies the token with
                // Google.
                val email = googleTokens[post["id_token"]] ?: return error(400, "INVALID_ARGUMENT", "INVALID_IDP_RESPONSE")
                if (inviteOnly && email !in invited)
                    return error(400, "INVALID_ARGUMENT", "BLOCKING_FUNCTION : HTTP Cloud Function returned an error: invite only")
                val a = accounts.values.firstOrNull { it.email == email } ?: newAccount(email)
                if (a.totpSecret != null) {
                    val p = id(24).also { pending[it] = a.uid }
                    json(JSONObject().put("mfaPendingCredential", p).put("email", email).put("mfaInfo",
                        JSONArray().put(JSONObject().put("mfaEnrollmentId", "totp-1").put("totpInfo", JSONObject()))))
                } else json(signIn(a.uid, null))
            }
            "mfaSignIn:finalize" -> {
                val o = JSONObject(text)
                val uid = pending[o.optString("mfaPendingCredential")] ?: return error(400, "INVALID_ARGUMENT", "INVALID_PENDING_TOKEN")
                val code = o.optJSONObject("totpVerificationInfo")?.optString("verificationCode")
                val now = System.currentTimeMillis()
                val secret = accounts.getValue(uid).totpSecret!!
                if (listOf(now - 30_000, now).none { totp(secret, it) == code })
                    return error(400, "INVALID_ARGUMENT", "INVALID_MFA_PENDING_CREDENTIAL")
                pending.remove(o.optString("mfaPendingCredential"))
                json(signIn(uid, null))
            }
            "accounts:signInWithCustomToken" -> {
                val t = customTokens.remove(JSONObject(text).optString("token")) ?: return error(400, "INVALID_ARGUMENT", "INVALID_CUSTOM_TOKEN")
                json(signIn(t.uid, t.did))
            }
            "token" -> {
                val rt = params(text)["refresh_token"]
                val t = refreshTokens[rt]?.takeIf { it.uid in accounts }
                    ?: return error(400, "INVALID_ARGUMENT", "INVALID_REFRESH_TOKEN")
                // A new ID token; the refresh token stays the same.
                val s = signIn(t.uid, t.did)
                refreshTokens.remove(s.getString("refreshToken"))
                // Firebase's Secure Token reply also carries user_id, project_id and token_type;
                // this stub sends only these three fields.
                json(JSONObject().put("id_token", s.getString("idToken")).put("refresh_token", rt).put("expires_in", "3600"))
            }
            else -> error(404, "NOT_FOUND", path)
        }
    }

    // ---- callable functions ----------------------------------------------------------------

    private fun fnError(status: String, message: String, code: Int) =
        json(JSONObject().put("error", JSONObject().put("status", status).put("message", message)), code)

    private fun function(name: String, body: ByteArray, auth: String?): Reply {
        val data = runCatching { JSONObject(body.decodeToString()).optJSONObject("data") }.getOrNull() ?: JSONObject()
        val me = bearer(auth)
        fun ok(o: JSONObject) = json(JSONObject().put("result", o))
        // Linking a new device needs no sign-in; everything else does.
        when (name) {
            "startLink" -> {
                val code = id(8).uppercase()
                links[code] = Link(data.optJSONObject("device") ?: JSONObject(), id(24), System.currentTimeMillis() + 600_000)
                return ok(JSONObject().put("code", code).put("secret", links.getValue(code).secret)
                    .put("url", "$base/link?c=$code").put("expiresIn", 600))
            }
            "pollLink" -> {
                val l = links[data.optString("code")]?.takeIf { it.secret == data.optString("secret") }
                    ?: return fnError("NOT_FOUND", "no such code", 404)
                return ok(when {
                    l.expiresAt < System.currentTimeMillis() -> JSONObject().put("state", "expired")
                    l.answer == null -> JSONObject().put("state", "pending")
                    l.answer == false -> JSONObject().put("state", "declined")
                    else -> {
                        if (l.did == null) l.did = addDevice(l.uid!!, l.device) ?: return fnError("RESOURCE_EXHAUSTED", "devices", 429)
                        links.remove(data.optString("code"))
                        JSONObject().put("state", "approved").put("did", l.did).put("customToken", mint(l.uid!!, l.did!!))
                    }
                })
            }
        }
        me ?: return fnError("UNAUTHENTICATED", "sign in", 401)
        val a = accounts.getValue(me.uid)
        // The status answers whatever the gates say, so the app can tell which one it is.
        if (name == "cloudStatus") return ok(status(a, me))
        if (!a.enabled) return fnError("UNAVAILABLE", "cloud paused", 503)
        if (inviteOnly && a.email !in invited) return fnError("PERMISSION_DENIED", "invite only", 403)
        if (status(a, me).getBoolean("revoked")) return fnError("PERMISSION_DENIED", "revoked", 403)
        return when (name) {
            "registerDevice" -> {
                val did = addDevice(a.uid, data.optJSONObject("device") ?: JSONObject())
                    ?: return fnError("RESOURCE_EXHAUSTED", "devices", 429)
                ok(JSONObject().put("did", did).put("customToken", mint(a.uid, did)))
            }
            "getLink" -> {
                val l = links[data.optString("code").uppercase()]?.takeIf { it.expiresAt > System.currentTimeMillis() }
                    ?: return fnError("NOT_FOUND", "no such code", 404)
                ok(JSONObject().put("device", l.device))
            }
            "approveLink" -> {
                val l = links[data.optString("code").uppercase()] ?: return fnError("NOT_FOUND", "no such code", 404)
                l.uid = a.uid; l.answer = data.optBoolean("approve")
                ok(JSONObject())
            }
            "deleteAccount" -> {
                if (data.optString("confirm") != "DELETE") return fnError("INVALID_ARGUMENT", "confirm", 400)
                docs.keys.filter { it.startsWith("users/${a.uid}/") || it == "users/${a.uid}" }.forEach { docs.remove(it) }
                objects.keys.filter { it.startsWith("users/${a.uid}/") }.forEach { objects.remove(it) }
                accounts.remove(a.uid)
                ok(JSONObject())
            }
            "friendInfo" -> ok(JSONObject().put("code", a.friendCode.chunked(5).joinToString("-")).put("name", a.friendName)
                .put("friends", list("users/${a.uid}/friends").size).put("max", MAX_FRIENDS))
            "newFriendCode" -> { a.friendCode = id(10).uppercase(); ok(JSONObject().put("code", a.friendCode.chunked(5).joinToString("-"))) }
            "setFriendName" -> {
                a.friendName = data.optString("name").trim().take(20).ifEmpty { a.friendName }
                ok(JSONObject().put("name", a.friendName))
            }
            "addFriend" -> {
                val code = data.optString("code").uppercase().replace("-", "")
                val f = accounts.values.firstOrNull { it.friendCode == code && it.uid != a.uid }
                    ?: return fnError("NOT_FOUND", "no such code", 404)
                if (docs.containsKey("users/${a.uid}/friends/${f.uid}")) return fnError("ALREADY_EXISTS", "already friends", 409)
                if (list("users/${a.uid}/friends").size >= MAX_FRIENDS) return fnError("RESOURCE_EXHAUSTED", "friends", 429)
                val now = stamp()
                put("users/${a.uid}/friends/${f.uid}", fields(mapOf("name" to f.friendName, "since" to Ts(now))), null)
                put("users/${f.uid}/friends/${a.uid}", fields(mapOf("name" to a.friendName, "since" to Ts(now))), null)
                ok(JSONObject().put("uid", f.uid).put("name", f.friendName))
            }
            "removeFriend", "reportFriend" -> {
                val f = data.optString("uid")
                docs.remove("users/${a.uid}/friends/$f"); docs.remove("users/$f/friends/${a.uid}")
                // An open offer between the two is declined.
                trades().filter { (_, t) -> t.str("state") == "offered" && setOf(t.str("from"), t.str("to")) == setOf(a.uid, f) }
                    .forEach { (p, _) -> update(p, mapOf("state" to "declined")) }
                ok(JSONObject())
            }
            "tradeOffer" -> {
                val to = data.optString("to")
                val f = docs["users/${a.uid}/friends/$to"] ?: return fnError("FAILED_PRECONDITION", "not friends", 400)
                val tid = id(20)
                put("cloudTrades/$tid", fields(mapOf("from" to a.uid, "to" to to, "fromName" to a.friendName,
                    "toName" to (f.fields.optJSONObject("name")?.optString("stringValue") ?: ""), "state" to "escrow",
                    "offer" to side(data), "updatedAt" to Ts(stamp()))), null)
                ok(JSONObject().put("id", tid))
            }
            "tradeStep" -> {
                val p = "cloudTrades/${data.optString("id")}"
                val t = docs[p]?.let { Fields(it.fields) }?.takeIf { a.uid == it.str("from") || a.uid == it.str("to") }
                    ?: return fnError("NOT_FOUND", "no such trade", 404)
                val state = data.optString("state")
                val side = if (t.str("from") == a.uid) "from" else "to"
                if (state !in (TRADE_STEPS[side]?.get(t.str("state")) ?: emptyList()))
                    return fnError("FAILED_PRECONDITION", "moved: ${t.str("state")}", 400)
                val change = mutableMapOf<String, Any?>("state" to state, "updatedAt" to Ts(stamp()))
                when (state) {
                    "accepting" -> change["answer"] = if (data.has("record")) side(data) else null
                    "offered" -> if (side == "to") change["answer"] = null
                }
                update(p, change)
                // A finished trade keeps no record bytes of either side.
                if (state == "closed" || state == "done") {
                    val f = JSONObject(docs.getValue(p).fields.toString())
                    for (k in listOf("offer", "answer")) f.optJSONObject(k)?.optJSONObject("mapValue")?.optJSONObject("fields")?.remove("record")
                    put(p, f, docs[p])
                }
                ok(JSONObject())
            }
            else -> fnError("NOT_FOUND", "no function $name", 404)
        }
    }

    private fun side(data: JSONObject): Map<String, Any?> =
        mapOf("record" to data.optString("record"), "mon" to data.optJSONObject("mon"), "game" to data.optJSONObject("game"))

    private fun mint(uid: String, did: String) = id(32).also { customTokens[it] = Token(uid, did, System.currentTimeMillis() + 600_000) }

    private fun addDevice(uid: String, d: JSONObject): String? {
        val a = accounts.getValue(uid)
        val live = list("users/$uid/devices").count { (_, f) -> f.bool("revoked") != true }
        if (live >= a.maxDevices) return null
        val did = "d" + id(11)
        put("users/$uid/devices/$did", fields(mapOf("name" to d.optString("name"), "model" to d.optString("model"),
            "platform" to d.optString("platform"), "appVersion" to d.optString("appVersion"),
            "lastSeen" to Ts(stamp()), "revoked" to false)), null)
        return did
    }

    private fun status(a: Account, me: Token?): JSONObject {
        val mine = objects.filterKeys { it.startsWith("users/${a.uid}/saves/") }
        return JSONObject().put("plan", a.plan).put("until", a.until ?: JSONObject.NULL).put("expired", a.expired)
            .put("enabled", a.enabled).put("invited", !inviteOnly || a.email in invited)
            .put("revoked", me?.did?.let { docs["users/${a.uid}/devices/$it"]?.let { d -> Fields(d.fields).bool("revoked") } } == true)
            .put("usedBytes", mine.values.sumOf { it.size.toLong() }).put("saveCount", mine.size)
            .put("gameCount", list("users/${a.uid}/games").size)
            .put("limits", JSONObject().put("maxBytes", a.maxBytes).put("maxSaves", a.maxSaves).put("maxDevices", a.maxDevices))
    }

    // ---- Firestore --------------------------------------------------------------------------

    private class Ts(val millis: Long)

    /** Read access to a document's typed fields. */
    private class Fields(val f: JSONObject) {
        fun str(k: String): String? = f.optJSONObject(k)?.optString("stringValue", null)
        fun bool(k: String): Boolean? = f.optJSONObject(k)?.takeIf { it.has("booleanValue") }?.getBoolean("booleanValue")
    }

    private fun value(v: Any?): JSONObject = when (v) {
        null, JSONObject.NULL -> JSONObject().put("nullValue", JSONObject.NULL)
        is String -> JSONObject().put("stringValue", v)
        is Boolean -> JSONObject().put("booleanValue", v)
        is Int, is Long -> JSONObject().put("integerValue", v.toString())
        is Number -> JSONObject().put("doubleValue", v.toDouble())
        is Ts -> JSONObject().put("timestampValue", Instant.ofEpochMilli(v.millis).toString())
        is JSONObject -> JSONObject().put("mapValue", JSONObject().put("fields", fields(v.keys().asSequence().associateWith { v.get(it) })))
        is JSONArray -> JSONObject().put("arrayValue", JSONObject().put("values", JSONArray((0 until v.length()).map { value(v.get(it)) })))
        is Map<*, *> -> JSONObject().put("mapValue", JSONObject().put("fields", fields(v)))
        else -> throw IllegalArgumentException("not a value: $v")
    }

    private fun fields(m: Map<*, *>) = JSONObject().apply { for ((k, v) in m) put(k as String, value(v)) }

    /** A strictly increasing server time, so every write has its own updateTime. */
    private fun stamp(): Long = maxOf(System.currentTimeMillis(), lastStamp + 1).also { lastStamp = it }

    private fun time(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private fun put(path: String, f: JSONObject, was: Doc?) {
        val now = time(stamp())
        docs[path] = Doc(f, was?.createTime ?: now, now)
    }

    private fun update(path: String, change: Map<String, Any?>) {
        val d = docs[path] ?: return
        val f = JSONObject(d.fields.toString())
        for ((k, v) in change) f.put(k, value(v))
        put(path, f, d)
    }

    private fun docJson(path: String, d: Doc) = JSONObject()
        .put("name", "projects/$project/databases/(default)/documents/$path")
        .put("fields", d.fields).put("createTime", d.createTime).put("updateTime", d.updateTime)

    private fun list(collection: String): List<Pair<String, Fields>> =
        docs.subMap("$collection/", "$collection/\uffff").filterKeys { !it.removePrefix("$collection/").contains('/') }
            .map { (k, d) -> k to Fields(d.fields) }

    private fun trades() = list("cloudTrades")

    /** Firestore's rules: an account reads and writes its own tree, reads its friends' shared
     *  games, and reads the trades it is part of. A revoked device, a paused account or an
     *  uninvited one is refused. */
    private fun allowed(t: Token, path: String, write: Boolean): Boolean {
        val a = accounts.getValue(t.uid)
        if (!a.enabled || (inviteOnly && a.email !in invited)) return false
        // An ended plan keeps the saves readable, but nothing new goes up.
        if (write && a.expired) return false
        if (t.did != null && docs["users/${t.uid}/devices/${t.did}"]?.let { Fields(it.fields).bool("revoked") } != false) return false
        val seg = path.split('/')
        if (seg.getOrNull(0) == "users" && seg.getOrNull(1) == t.uid) return true
        if (!write && seg.getOrNull(0) == "users" && seg.getOrNull(2) == "shared") return docs.containsKey("users/${t.uid}/friends/${seg[1]}")
        return false
    }

    private fun firestore(method: String, rest: String, query: Map<String, String>, body: ByteArray, auth: String?): Reply {
        val t = bearer(auth) ?: return error(401, "UNAUTHENTICATED", "sign in")
        val path = rest.removePrefix("/")
        return when {
            // Only update writes are handled. A commit holding a delete or transform-only write
            // throws on getJSONObject and so answers 500, whereas Firestore's commit also takes
            // those kinds of write.
            method == "POST" && rest == ":commit" -> commit(t, JSONObject(body.decodeToString()).optJSONArray("writes") ?: JSONArray())
            method == "POST" && rest == ":runQuery" -> {
                val q = JSONObject(body.decodeToString()).getJSONObject("structuredQuery")
                val from = q.getJSONArray("from").getJSONObject(0).getString("collectionId")
                val ff = q.getJSONObject("where").getJSONObject("fieldFilter")
                val field = ff.getJSONObject("field").getString("fieldPath")
                val want = ff.getJSONObject("value").toString()
                // The filter's op is ignored and values are matched by their JSON text, so only an
                // EQUAL on an identical typed value works. Results are also cut down to documents
                // naming the caller as from or to, whereas Firestore refuses a query its rules
                // would not allow rather than filtering it.
                val hits = list(from).filter { (_, f) -> f.f.optJSONObject(field)?.toString() == want }
                    .filter { (_, f) -> f.str("from") == t.uid || f.str("to") == t.uid }
                val out = JSONArray(hits.map { (p, _) -> JSONObject().put("document", docJson(p, docs.getValue(p))) })
                if (hits.isEmpty()) out.put(JSONObject().put("readTime", time(stamp())))
                json(out)
            }
            !allowed(t, path, method != "GET") -> error(403, "PERMISSION_DENIED", "Missing or insufficient permissions.")
            // Any currentDocument precondition given in the query is ignored here, unlike
            // Firestore's documents.delete, which honours it.
            method == "DELETE" -> { docs.remove(path); json(JSONObject()) }
            method == "GET" && path.split('/').size % 2 == 0 ->
                docs[path]?.let { json(docJson(path, it)) } ?: error(404, "NOT_FOUND", "No document to get")
            method == "GET" -> {
                val all = list(path)
                val size = query["pageSize"]?.toIntOrNull() ?: 300
                val from = query["pageToken"]?.toIntOrNull() ?: 0
                val page = all.drop(from).take(size)
                json(JSONObject().put("documents", JSONArray(page.map { (p, _) -> docJson(p, docs.getValue(p)) })).apply {
                    if (from + size < all.size) put("nextPageToken", (from + size).toString())
                })
            }
            else -> error(400, "INVALID_ARGUMENT", method)
        }
    }

    /** All writes or none: every precondition is checked before anything changes. */
    private fun commit(t: Token, writes: JSONArray): Reply {
        val ws = (0 until writes.length()).map { writes.getJSONObject(it) }
        val prefix = "projects/$project/databases/(default)/documents/"
        for (w in ws) {
            val path = w.getJSONObject("update").getString("name").removePrefix(prefix)
            if (!allowed(t, path, true)) return error(403, "PERMISSION_DENIED", "Missing or insufficient permissions.")
            val cur = w.optJSONObject("currentDocument") ?: continue
            val d = docs[path]
            if (cur.has("exists") && cur.getBoolean("exists") != (d != null))
                return if (d != null) error(409, "ALREADY_EXISTS", "Document already exists: $path")
                else error(404, "NOT_FOUND", "No document to update: $path")
            if (cur.has("updateTime") && cur.getString("updateTime") != d?.updateTime)
                return error(400, "FAILED_PRECONDITION", "the stored version does not match the required base version")
        }
        val now = stamp()
        val results = JSONArray()
        for (w in ws) {
            val u = w.getJSONObject("update")
            val path = u.getString("name").removePrefix(prefix)
            val was = docs[path]
            val given = u.optJSONObject("fields") ?: JSONObject()
            val f = if (w.has("updateMask")) {
                val f = JSONObject(was?.fields?.toString() ?: "{}")
                val mask = w.getJSONObject("updateMask").getJSONArray("fieldPaths")
                for (i in 0 until mask.length()) mask.getString(i).let { k -> if (given.has(k)) f.put(k, given.get(k)) else f.remove(k) }
                f
            } else given
            // Every transform is applied as a server timestamp whatever kind it names, unlike
            // Firestore, which also has increment, maximum, minimum and array transforms.
            w.optJSONArray("updateTransforms")?.let { tr ->
                for (i in 0 until tr.length()) f.put(tr.getJSONObject(i).getString("fieldPath"), value(Ts(now)))
            }
            put(path, f, was)
            results.put(JSONObject().put("updateTime", docs.getValue(path).updateTime))
        }
        return json(JSONObject().put("writeResults", results).put("commitTime", time(now)))
    }

    // ---- Storage ----------------------------------------------------------------------------

    private fun storage(method: String, path: String, query: Map<String, String>, body: ByteArray, auth: String?): Reply {
        val t = bearer(auth) ?: return error(401, "UNAUTHENTICATED", "sign in")
        val name = if (path.endsWith("/o")) query["name"] ?: "" else URLDecoder.decode(path.substringAfter("/o/"), "UTF-8")
        if (!allowed(t, name, method != "GET")) return error(403, "PERMISSION_DENIED", "Permission denied.")
        return when (method) {
            "POST" -> {
                // The request body is stored as sent, so a multipart upload would keep its framing
                // bytes, whereas Firebase Storage parses an uploadType=multipart body into
                // metadata and data.
                objects[name] = body
                incoming(t.uid, name, body)
                json(JSONObject().put("name", name).put("size", body.size.toString()))
            }
            "GET" -> objects[name]?.let { if (query["alt"] == "media") Reply(200, it, "application/octet-stream")
                else json(JSONObject().put("name", name).put("size", it.size.toString())) } ?: error(404, "NOT_FOUND", "No such object: $name")
            else -> error(400, "INVALID_ARGUMENT", method)
        }
    }

    /** What the server does with an art, rules or cover upload: the bytes must hash to their
     *  name; then the account is marked as holding them. */
    private fun incoming(uid: String, name: String, body: ByteArray) {
        val m = Regex("users/$uid/(art|rules|cover)-incoming/([0-9a-f]{64})").matchEntire(name) ?: return
        val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        objects.remove(name)
        if (sha != m.groupValues[2]) return
        objects["shared/${m.groupValues[1]}/$sha"] = body
        put("users/$uid/${m.groupValues[1]}/$sha", fields(mapOf("size" to body.size)), null)
    }

    companion object {
        private const val ID = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        const val MAX_FRIENDS = 50

        /** Allowed trade moves, by the caller's side and the trade's current state. */
        val TRADE_STEPS = mapOf(
            "from" to mapOf("escrow" to listOf("offered", "returning"), "offered" to listOf("returning"),
                "declined" to listOf("returning"), "returning" to listOf("closed"), "accepted" to listOf("done")),
            "to" to mapOf("offered" to listOf("declined", "accepting"), "accepting" to listOf("offered", "accepted")),
        )
    }
}
