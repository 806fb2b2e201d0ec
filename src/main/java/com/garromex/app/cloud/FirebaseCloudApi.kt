/*
 * Implements the app's cloud interface on top of Firestore and Firebase Storage REST calls made
 * through an injected HTTP transport. Every request passes through send, which turns I/O errors
 * and 5xx replies into OFFLINE and updates the clock skew from each reply's Date header. Reads go
 * through get, list or query and are mapped field by field into app records. Writes are batched
 * into one commit each. Saves upload the blob first and then commit metadata that names its fresh
 * id. Friend and trade actions go through callable functions on auth, and refusal maps other
 * failed replies to the reason the person sees.
 */
package com.garromex.app.cloud

import java.io.IOException
import java.security.SecureRandom
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cloud, written against the Firestore and Firebase Storage REST APIs.
 *
 * Firestore holds heads, history, leases, devices, friends, settings and
 * limits; Storage holds the game files themselves. So this class sends only
 * metadata to Firestore and only file bytes to Storage.
 */
class FirebaseCloudApi(
    private val auth: CloudAuth,
    private val transport: HttpTransport,
    override val deviceName: String,
    private val clock: () -> Long = System::currentTimeMillis,
) : CloudApi {

    /**
     * These getters are evaluated again on every access, so a change of session in auth takes
     * effect on the next call without rebuilding this object.
     */
    private val endpoints get() = auth.endpoints
    /**
     * With no session, any access to uid or deviceId throws SIGNED_OUT, usually before a request
     * is built.
     */
    private val session: CloudSession get() = auth.session ?: throw CloudException(CloudException.Reason.SIGNED_OUT)
    private val uid get() = session.uid
    override val deviceId: String get() = session.did
    override val accountUid: String get() = session.uid
    /**
     * userDoc is the resource name that commit writes must use, while userUrl is the HTTP URL that
     * get and list fetch; both point at the same user document.
     */
    private val userDoc
        get() = "projects/${endpoints.project}/databases/(default)/documents/users/$uid"
    private val userUrl get() = "${endpoints.documents}/users/$uid"

    /**
     * Holds server time minus local time in milliseconds and is written by send after each reply
     * that has a Date header. It is volatile so that readers on other threads see the latest
     * value. It is 0 until the first dated reply arrives.
     */
    @Volatile private var skew = 0L
    override fun serverNow() = clock() + skew

    /**
     * list follows every page, so this returns all heads rather than the first 300.
     */
    override fun heads(): List<CloudHead> =
        list("$userUrl/games").map { Companion.head(it) }

    /**
     * get turns a 404 into null, so a game with no head yields null instead of an error.
     */
    override fun head(gameKey: String): CloudHead? =
        get("$userUrl/games/$gameKey")?.let { Companion.head(it) }

    /**
     * Runs in a fixed order: size check, blob upload under a new id, then one commit that creates
     * the version and moves the head. The metadata is only written after the bytes exist in
     * Storage.
     */
    override fun push(gameKey: String, upload: SaveUpload, expected: CloudHead?): CloudHead {
        checkSize(upload)
        val versionId = newId()
        putBlob("users/$uid/saves/$gameKey/$versionId", upload.bytes, "application/octet-stream", null)
        // The new rev is one past the expected one. Expected rev 4 gives rev 5 with parentRev 4.
        // With no expected head, this gives rev 1 with parentRev 0.
        val rev = (expected?.rev ?: 0) + 1

        // The summary is added only when it is present and not empty, so an empty summary leaves
        // no field behind.
        val version = mapOf<String, Any>(
            "kind" to upload.kind.id, "rev" to rev, "sha1" to upload.sha1,
            "size" to upload.bytes.size, "platform" to upload.platform,
            "deviceId" to deviceId, "deviceName" to deviceName.take(40),
            "pinned" to false,
        ) + (upload.summary?.takeIf { !it.empty }?.let { mapOf("summary" to it.toMap()) } ?: emptyMap())

        // The head carries the same identity fields as the version, plus parentRev, versionId and
        // a title cut to 80 characters.
        val head = mapOf<String, Any>(
            "rev" to rev, "parentRev" to (expected?.rev ?: 0),
            "versionId" to versionId, "kind" to upload.kind.id,
            "sha1" to upload.sha1, "size" to upload.bytes.size,
            "platform" to upload.platform, "title" to upload.title.take(80),
            "deviceId" to deviceId, "deviceName" to deviceName.take(40),
        ) + (upload.summary?.takeIf { !it.empty }?.let { mapOf("summary" to it.toMap()) } ?: emptyMap())

        // Version and head commit together or not at all. If the head moved
        // under us the precondition fails the whole batch.
        val writes = JSONArray()
            .put(FirestoreJson.write("$userDoc/games/$gameKey/versions/$versionId",
                version, create = false, serverStamps = listOf("createdAt"), exists = false))
            .put(FirestoreJson.write("$userDoc/games/$gameKey",
                head,
                create = false,
                serverStamps = listOf("updatedAt"),
                exists = if (expected == null) false else null,
                precondition = expected?.updateTime))

        // A reply that reaches this point is below 500, because send has already thrown OFFLINE
        // for server errors.
        val commit = commit(writes)
        if (!commit.ok) {
            // A head that moved is reported as a conflict rather than a refusal.
            val current = head(gameKey)
            // Nulls compare equal here. Take a first push (expected null) where another device has
            // already created the head at rev 1: 1 differs from null, so this throws a conflict
            // that carries that head. If the revs match, the failure had some other cause, and
            // refusal classifies it.
            if (current?.rev != expected?.rev) throw CloudConflict(current)
            throw commit.refusal()
        }
        // Reading the head back gives the caller the server's updateTime, which the next push
        // needs as its precondition.
        return head(gameKey) ?: throw CloudException(CloudException.Reason.OFFLINE, "head gone")
    }

    /**
     * Stores a diverging save as an extra version only. The head is left alone, so the copy takes
     * no rev, and baseRev records which rev it split from.
     */
    override fun keepConflict(gameKey: String, upload: SaveUpload, baseRev: Int): CloudVersion {
        checkSize(upload)
        val versionId = newId()
        putBlob("users/$uid/saves/$gameKey/$versionId", upload.bytes, "application/octet-stream", null)
        // An unpinned conflict copy expires thirty days after it lands.
        val expireAt = serverNow() + 30L * 24 * 60 * 60 * 1000
        val version = mapOf<String, Any>(
            "kind" to VersionKind.CONFLICT.id, "baseRev" to baseRev,
            "sha1" to upload.sha1, "size" to upload.bytes.size,
            "platform" to upload.platform, "deviceId" to deviceId,
            "deviceName" to deviceName.take(40), "pinned" to false,
            "expireAt" to FirestoreJson.Ts(expireAt),
        ) + (upload.summary?.takeIf { !it.empty }?.let { mapOf("summary" to it.toMap()) } ?: emptyMap())

        // exists = false makes this a create-only write for the fresh id.
        val writes = JSONArray().put(FirestoreJson.write(
            "$userDoc/games/$gameKey/versions/$versionId", version, create = false,
            serverStamps = listOf("createdAt"), exists = false))
        val commit = commit(writes)
        // The createdAt in the returned record comes from serverNow on this device, so it can
        // differ slightly from the server stamp that versions later reads.
        if (!commit.ok) throw commit.refusal()
        // Built locally, so the caller need not list the versions again.
        return CloudVersion(
            id = versionId, kind = VersionKind.CONFLICT, rev = null, baseRev = baseRev,
            sha1 = upload.sha1, size = upload.bytes.size, platform = upload.platform,
            deviceId = deviceId, deviceName = deviceName, createdAt = serverNow(),
            pinned = false, expireAt = expireAt, summary = upload.summary)
    }

    /**
     * Storage reads use the Firebase authorization scheme, not Bearer, and the whole object comes
     * back in memory.
     */
    override fun download(gameKey: String, versionId: String): ByteArray {
        // `alt=media` turns the object's metadata endpoint into its bytes.
        val r = send(HttpRequest("GET",
            "${blobUrl("users/$uid/saves/$gameKey/$versionId")}?alt=media", storageAuth()))
        // A missing object is not treated specially here; a 404 goes through refusal like any
        // other failed reply.
        if (!r.ok) throw r.refusal()
        return r.body
    }

    /**
     * Missing fields become empty strings or 0. Versions with no createdAt therefore sort last,
     * and rev stays null for conflict copies, which never store one.
     */
    override fun versions(gameKey: String): List<CloudVersion> =
        list("$userUrl/games/$gameKey/versions").map {
            CloudVersion(
                id = it.id, kind = VersionKind.of(it.str("kind")),
                rev = it.int("rev"), baseRev = it.int("baseRev"),
                sha1 = it.str("sha1").orEmpty(), size = it.int("size") ?: 0,
                platform = it.str("platform").orEmpty(),
                deviceId = it.str("deviceId").orEmpty(),
                deviceName = it.str("deviceName").orEmpty(),
                createdAt = it.time("createdAt") ?: 0,
                pinned = it.bool("pinned") == true,
                expireAt = it.time("expireAt"),
                summary = SaveSummary.of(it.map("summary")))
        }.sortedByDescending { it.createdAt }

    /**
     * Sends one write to the version document: pinned true names expireAt in the mask without a
     * value, and unpinning a non-conflict copy changes only pinned.
     */
    override fun setPinned(gameKey: String, version: CloudVersion, pinned: Boolean) {
        val fields = mutableMapOf<String, Any>("pinned" to pinned)
        // Unpinning a conflict copy re-arms its expiry; pinning clears the
        // expiry through the mask. Other copies never had one.
        if (!pinned && version.kind == VersionKind.CONFLICT)
            fields["expireAt"] = FirestoreJson.Ts(serverNow() + 30L * 24 * 60 * 60 * 1000)
        // Unpinning a conflict copy gives it a new expiry of serverNow plus 30 days, counted from
        // the moment of unpinning.
        val mask = if (pinned) listOf("expireAt") else emptyList()
        val commit = commit(JSONArray().put(FirestoreJson.write(
            "$userDoc/games/$gameKey/versions/${version.id}",
            fields, mask = mask)))
        if (!commit.ok) throw commit.refusal()
    }

    /**
     * A lease with no heartbeat reads as 0, the oldest possible time.
     */
    override fun lease(gameKey: String): CloudLease? =
        get("$userUrl/leases/$gameKey")?.let {
            CloudLease(it.str("deviceId").orEmpty(), it.str("deviceName").orEmpty(),
                it.time("heartbeat") ?: 0)
        }

    /**
     * Each call overwrites the same lease document, so calling it again refreshes the
     * server-stamped heartbeat and moves the lease to this device.
     */
    override fun holdLease(gameKey: String) {
        val writes = JSONArray().put(FirestoreJson.write(
            "$userDoc/leases/$gameKey",
            mapOf("deviceId" to deviceId, "deviceName" to deviceName.take(40)),
            create = false, serverStamps = listOf("heartbeat")))
        // With a 403 the method returns normally, so the caller goes on as if it held the lease.
        val commit = commit(writes)
        // A refused lease write (403) is not treated as a failure.
        if (!commit.ok && commit.code != 403)
            throw commit.refusal()
    }

    /**
     * Deletes the lease only when it names this device. A missing lease, or one held by another
     * device, is left untouched.
     */
    override fun dropLease(gameKey: String) {
        val lease = lease(gameKey) ?: return
        if (lease.deviceId != deviceId) return
        // The DELETE reply is not checked, so a refusal below 500 passes silently. I/O errors and
        // 5xx replies still throw from send.
        send(HttpRequest("DELETE", "$userUrl/leases/$gameKey", bearer()))
    }

    /**
     * revoked is true only when the stored value is exactly true; a missing field reads as not
     * revoked.
     */
    override fun devices(): List<CloudDevice> =
        list("$userUrl/devices").map {
            CloudDevice(it.id, it.str("name").orEmpty(), it.str("model").orEmpty(),
                it.str("platform").orEmpty(), it.str("appVersion").orEmpty(),
                it.time("lastSeen"), it.bool("revoked") == true)
        }

    /**
     * Marks any device of this account by id, including this one, and adds no timestamp.
     */
    override fun revoke(did: String) {
        val writes = JSONArray().put(FirestoreJson.write(
            "$userDoc/devices/$did", mapOf("revoked" to true)))
        val commit = commit(writes)
        if (!commit.ok) throw commit.refusal()
    }

    /**
     * Always targets this device's own document, with the name cut to 40 characters and the app
     * version cut to 20.
     */
    override fun renameDevice(name: String, appVersion: String) {
        // apply adds the transform to the write object that FirestoreJson.write returns, so the
        // field update and the server stamp go in the same write.
        val writes = JSONArray().put(FirestoreJson.write(
            "$userDoc/devices/$deviceId",
            mapOf("name" to name.take(40), "appVersion" to appVersion.take(20))).apply {
            // `lastSeen` is stamped with the server's clock, not the device's.
            put("updateTransforms", JSONArray().put(JSONObject()
                .put("fieldPath", "lastSeen").put("setToServerValue", "REQUEST_TIME")))
        })
        val commit = commit(writes)
        if (!commit.ok) throw commit.refusal()
    }

    /**
     * A missing user document, a missing field, or a value outside 1..50 all give 10. For example,
     * a stored 0 or 99 reads as 10.
     */
    override fun keepVersions(): Int =
        (get(userUrl)?.int("keepVersions") ?: 10).takeIf { it in 1..50 } ?: 10

    /**
     * An out-of-range n fails with IllegalArgumentException before any request is sent.
     */
    override fun setKeepVersions(n: Int) {
        require(n in 1..50)
        val commit = commit(JSONArray().put(FirestoreJson.write(
            userDoc, mapOf("keepVersions" to n), create = false,
            serverStamps = listOf("updatedAt"))))
        if (!commit.ok) throw commit.refusal()
    }

    /**
     * The summary document and its item list go in one batch, so readers never see one updated
     * without the other.
     */
    override fun putAchievements(gameKey: String, snapshot: RaSnapshot) {
        val writes = JSONArray()
            .put(FirestoreJson.write("$userDoc/achievements/$gameKey",
                snapshot.summaryFields() + mapOf(
                    "deviceId" to deviceId, "deviceName" to deviceName.take(40)),
                create = false, serverStamps = listOf("updatedAt")))
            .put(FirestoreJson.write("$userDoc/achievements/$gameKey/list/current",
                mapOf("items" to snapshot.itemFields()),
                create = false, serverStamps = listOf("updatedAt")))
        val commit = commit(writes)
        if (!commit.ok) throw commit.refusal()
    }

    /**
     * Counts missing from the document read as 0, and a missing updatedAt reads as 0.
     */
    override fun achievements(): List<CloudAchievementsInfo> =
        list("$userUrl/achievements").map {
            CloudAchievementsInfo(it.id, it.int("gameId") ?: 0,
                RaCounts(it.int("total") ?: 0, it.int("unlocked") ?: 0,
                         it.int("points") ?: 0, it.int("pointsUnlocked") ?: 0),
                it.str("deviceName").orEmpty(), it.time("updatedAt") ?: 0)
        }

    /**
     * Only the single document named current is read; the result is null when it does not exist.
     */
    override fun settings(): CloudSettings? =
        get("$userUrl/settings/current")?.let {
            CloudSettings(it.str("text").orEmpty(),
                it.str("deviceId").orEmpty(), it.str("deviceName").orEmpty(),
                it.str("appVersion").orEmpty(), it.time("updatedAt") ?: 0)
        }

    override fun putSettings(text: String, appVersion: String) {
        // The limit counts UTF-16 characters, not bytes, and is checked before any request.
        if (text.length > 900_000)
            throw CloudException(CloudException.Reason.LIMIT, "settings too big")
        val writes = JSONArray().put(FirestoreJson.write(
            "$userDoc/settings/current",
            mapOf("text" to text, "deviceId" to deviceId,
                "deviceName" to deviceName.take(40), "appVersion" to appVersion.take(20)),
            create = false, serverStamps = listOf("updatedAt")))
        val commit = commit(writes)
        if (!commit.ok) throw commit.refusal()
    }

    // -- Cloud function callables. --

    private fun callFn(name: String, data: JSONObject = JSONObject()): JSONObject =
        auth.call(name, data, auth.idToken())

    /**
     * optString and optInt turn missing fields into "" and 0, so a thin reply still gives a
     * FriendInfo.
     */
    override fun friendInfo(): FriendInfo {
        val r = callFn("friendInfo")
        return FriendInfo(r.optString("code"), r.optString("name"), r.optInt("friends"), r.optInt("max"))
    }

    /**
     * Returns "" if the reply has no code.
     */
    override fun newFriendCode() = callFn("newFriendCode").optString("code")

    override fun setFriendName(name: String) =
        callFn("setFriendName", JSONObject().put("name", name)).optString("name")

    /**
     * since is stamped with serverNow on this device, not read back from the cloud.
     */
    override fun addFriend(code: String): CloudFriend {
        val r = callFn("addFriend", JSONObject().put("code", code))
        return CloudFriend(r.optString("uid"), r.optString("name"), serverNow())
    }

    /**
     * The reply is ignored; only an exception from auth.call reports failure.
     */
    override fun removeFriend(uid: String) {
        callFn("removeFriend", JSONObject().put("uid", uid))
    }

    /**
     * The reason sent is always "other".
     */
    override fun reportFriend(uid: String) {
        callFn("reportFriend", JSONObject().put("uid", uid).put("reason", "other"))
    }

    /**
     * The person's friends, sorted by name.
     */
    override fun friends(): List<CloudFriend> =
        list("$userUrl/friends").map { CloudFriend(it.id, it.str("name").orEmpty(), it.time("since") ?: 0) }
            .sortedBy { it.name.lowercase() }

    /**
     * A friend's shared games, newest first.
     */
    override fun sharedGames(uid: String): List<SharedGame> =
        list("${endpoints.documents}/users/$uid/shared")
            .map { d ->
                val s = (d.map("summary") ?: emptyMap<String, Any>())
                // Summary values come from the nested summary map, and anything missing or not a
                // number becomes null. Party entries that are not maps, or that TradeMon.of
                // rejects, are dropped.
                SharedGame(
                    gameKey = d.id,
                    title = d.str("title").orEmpty(),
                    platform = d.str("platform").orEmpty(),
                    trainer = s["trainer"] as? String,
                    playMinutes = (s["playMinutes"] as? Number)?.toInt(),
                    badges = (s["badges"] as? Number)?.toInt(),
                    dexCaught = (s["dexCaught"] as? Number)?.toInt(),
                    party = ((d.fields["party"] as? List<*>) ?: emptyList<Any?>())
                        .mapNotNull { TradeMon.of(it as? Map<*, *>) },
                    updatedAt = d.time("updatedAt") ?: 0,
                )
            }
            .sortedByDescending { it.updatedAt }

    /**
     * Runs two equality queries, one for trades sent by this account and one for trades sent to
     * it, then joins them and sorts newest first.
     */
    override fun trades(): List<CloudTrade> =
        (query("cloudTrades", "from", uid) + query("cloudTrades", "to", uid))
            .map { it.trade() }.sortedByDescending { it.updatedAt }

    /**
     * The record bytes travel as Base64. The returned id is "" if the reply has none.
     */
    override fun tradeOffer(to: String, record: ByteArray, mon: TradeMon, game: TradeGame) =
        callFn("tradeOffer", JSONObject().put("to", to).put("record", b64(record))
            .put("mon", JSONObject(mon.toMap())).put("game", JSONObject(game.toMap())))
            .optString("id")

    /**
     * Without an answer, only the id and the new state are sent.
     */
    override fun tradeStep(id: String, state: String, answer: Triple<ByteArray, TradeMon, TradeGame>?) {
        val body = JSONObject().put("id", id).put("state", state)
        // The chained puts act on the same body object, so all three answer fields are added only
        // when answer is not null.
        if (answer != null) body.put("record", b64(answer.first))
            .put("mon", JSONObject(answer.second.toMap())).put("game", JSONObject(answer.third.toMap()))
        callFn("tradeStep", body)
    }

    /**
     * Standard Base64 alphabet with padding, which tradeSide decodes with the matching decoder.
     */
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    /**
     * A missing offer becomes a side with every part null, while a missing answer stays null.
     */
    private fun FirestoreJson.Doc.trade() = CloudTrade(
        id, str("from").orEmpty(), str("to").orEmpty(),
        str("fromName").orEmpty(), str("toName").orEmpty(), str("state").orEmpty(),
        tradeSide(map("offer")) ?: TradeSideInfo(null, null, null), tradeSide(map("answer")), time("updatedAt") ?: 0)

    /**
     * A record that is not valid Base64 becomes null instead of throwing.
     */
    private fun tradeSide(m: Map<String, Any?>?) = m?.let {
        TradeSideInfo((it["record"] as? String)?.let { r -> runCatching { Base64.getDecoder().decode(r) }.getOrNull() },
            TradeMon.of(it["mon"] as? Map<*, *>), TradeGame.of(it["game"] as? Map<*, *>))
    }

    /**
     * Builds a single-field EQUAL filter over the named collection and runs it at the documents
     * root.
     */
    private fun query(collection: String, field: String, value: String): List<FirestoreJson.Doc> {
        val q = JSONObject().put("structuredQuery", JSONObject()
            .put("from", JSONArray().put(JSONObject().put("collectionId", collection)))
            .put("where", JSONObject().put("fieldFilter", JSONObject()
                .put("field", JSONObject().put("fieldPath", field)).put("op", "EQUAL")
                .put("value", FirestoreJson.value(value)))))
        val r = send(HttpRequest("POST", "${endpoints.documents}:runQuery", bearer() + mapOf("Content-Type" to "application/json"), q.toString().toByteArray()))
        if (!r.ok) throw r.refusal()
        val arr = JSONArray(String(r.body))
        // runQuery returns an array in which some entries carry no document; those are skipped.
        // Only one reply is read.
        return (0 until arr.length()).mapNotNull { arr.getJSONObject(it).optJSONObject("document")?.let(FirestoreJson::doc) }
    }

    /**
     * What the person's account holds and is allowed, as the cloud reports it.
     */
    override fun account(): CloudAccount {
        // Plan and limits fall back to a default CloudAccount, while usage counts fall back to 0.
        val st = auth.status()
        val limits = st.optJSONObject("limits") ?: JSONObject()
        // until is null when it is missing, JSON null, or not positive.
        val d = CloudAccount()
        return CloudAccount(
            plan = st.optString("plan", d.plan),
            maxBytes = limits.optLong("maxBytes", d.maxBytes),
            maxSaves = limits.optInt("maxSaves", d.maxSaves),
            maxDevices = limits.optInt("maxDevices", d.maxDevices),
            usedBytes = st.optLong("usedBytes", 0),
            saveCount = st.optInt("saveCount", 0),
            gameCount = st.optInt("gameCount", 0),
            until = if (st.isNull("until")) null else st.optLong("until").takeIf { it > 0 },
            expired = st.optBoolean("expired", false))
    }

    // -- Shared artwork: a PNG uploaded once, a mark per account. --

    /**
     * Whether the account already has the artwork with this digest.
     */
    override fun hasArt(sha256: String): Boolean = get("$userUrl/art/$sha256") != null

    /**
     * Uploads to the incoming prefix, never the shared one.
     */
    override fun uploadArt(sha256: String, png: ByteArray) {
        // The digest must be 64 lowercase hex characters and the image at most 2,097,152 bytes;
        // otherwise the call throws before uploading.
        require(sha256.matches(Regex("[0-9a-f]{64}")) && png.size <= 2 * 1024 * 1024)
        putBlob("users/$uid/art-incoming/$sha256", png, "image/png", null)
    }

    /**
     * Records which artwork sheet and layout the game uses; the sheet itself is uploaded
     * separately through uploadArt.
     */
    override fun setGameArt(gameKey: String, art: GameArt) {
        val write = JSONArray().put(FirestoreJson.write(
            "$userDoc/gameArt/$gameKey",
            mapOf("sheet" to art.sheet, "cols" to art.cols,
                "cell" to art.cell, "count" to art.count, "egg" to art.egg),
            create = false, serverStamps = listOf("updatedAt")))
        val commit = commit(write)
        if (!commit.ok) throw commit.refusal()
    }

    /**
     * Whether the account already has the rules with this digest.
     */
    override fun hasRules(sha256: String): Boolean = get("$userUrl/rules/$sha256") != null

    /**
     * Same digest rule and 2 MiB cap as artwork, checked before any request.
     */
    override fun uploadRules(sha256: String, gz: ByteArray) {
        require(sha256.matches(Regex("[0-9a-f]{64}")) && gz.size <= 2 * 1024 * 1024)
        // Gzipped, to the incoming prefix.
        putBlob("users/$uid/rules-incoming/$sha256", gz, "application/gzip", null)
    }

    /**
     * Points the game at a rules sheet by name, with a server-stamped updatedAt.
     */
    override fun setGameRules(gameKey: String, sheet: String) {
        val write = JSONArray().put(FirestoreJson.write(
            "$userDoc/gameRules/$gameKey", mapOf("sheet" to sheet),
            create = false, serverStamps = listOf("updatedAt")))
        val commit = commit(write)
        if (!commit.ok) throw commit.refusal()
    }

    /**
     * Same shape as the artwork gate above: covers go to their own incoming
     * prefix, limited to the allowed image types.
     */
    override fun hasCover(sha256: String): Boolean = get("$userUrl/cover/$sha256") != null

    override fun uploadCover(sha256: String, bytes: ByteArray, contentType: String) {
        // Covers are capped at 1 MiB, half the artwork limit, and their content type must be in
        // CoverImage.TYPES.
        require(sha256.matches(Regex("[0-9a-f]{64}")) && bytes.size <= 1024 * 1024
            && contentType in CoverImage.TYPES)
        putBlob("users/$uid/cover-incoming/$sha256", bytes, contentType, null)
    }

    /**
     * Stores the cover digest and its source; the image bytes go up through uploadCover.
     */
    override fun setGameCover(gameKey: String, sha256: String, source: String) {
        val write = JSONArray().put(FirestoreJson.write(
            "$userDoc/gameCover/$gameKey", mapOf("cover" to sha256, "source" to source),
            create = false, serverStamps = listOf("updatedAt")))
        val commit = commit(write)
        if (!commit.ok) throw commit.refusal()
    }

    // -- plumbing ----------------------------------------------------------

    // Empty or oversized saves never leave the device.
    private fun checkSize(u: SaveUpload) {
        // The upper bound depends on the platform through CloudLimits.
        if (u.bytes.isEmpty() || u.bytes.size > CloudLimits.maxSave(u.platform))
            throw CloudException(CloudException.Reason.LIMIT, "size")
    }

    /**
     * A token is fetched from auth for every request rather than cached here.
     */
    private fun bearer() = mapOf("Authorization" to "Bearer ${auth.idToken()}")

    /**
     * Storage requests use the Firebase scheme; Firestore requests use bearer.
     */
    private fun storageAuth() = mapOf("Authorization" to "Firebase ${auth.idToken()}")

    /**
     * The whole path is encoded as one object name, so its slashes belong to the name rather than
     * the URL.
     */
    private fun blobUrl(path: String) =
        "${endpoints.storage}/b/${endpoints.bucket}/o/${CloudAuth.enc(path)}"

    /**
     * Sends the bytes as a single POST with the object name in the query string.
     */
    private fun putBlob(path: String, bytes: ByteArray, type: String, metadata: Map<String, String>?) {
        val r = send(HttpRequest("POST",
            "${endpoints.storage}/b/${endpoints.bucket}/o?name=${CloudAuth.enc(path)}",
            storageAuth() + mapOf("Content-Type" to type), bytes))
        if (!r.ok) throw r.refusal()
    }

    /**
     * Returns the raw reply; each caller decides which codes count as failure.
     */
    private fun commit(writes: JSONArray): HttpResponse {
        val body = JSONObject().put("writes", writes).toString().toByteArray()
        return send(HttpRequest("POST", "${endpoints.documents}:commit",
            bearer() + mapOf("Content-Type" to "application/json"), body))
    }

    /**
     * Only 404 means absent; every other failed reply throws.
     */
    private fun get(url: String): FirestoreJson.Doc? {
        val r = send(HttpRequest("GET", url, bearer()))
        if (r.code == 404) return null
        if (!r.ok) throw r.refusal()
        return FirestoreJson.doc(r.json())
    }

    /**
     * Fetches pages of 300 and follows nextPageToken until it is empty, keeping every page in
     * memory. A failure on any page throws, and the pages already read are discarded.
     */
    private fun list(url: String): List<FirestoreJson.Doc> {
        val out = ArrayList<FirestoreJson.Doc>()
        var page: String? = null
        do {
            val u = url + "?pageSize=300" + (page?.let { "&pageToken=${CloudAuth.enc(it)}" } ?: "")
            val r = send(HttpRequest("GET", u, bearer()))
            if (!r.ok) throw r.refusal()
            val json = r.json()
            out += FirestoreJson.docs(json)
            page = json.optString("nextPageToken").takeIf { it.isNotEmpty() }
        } while (page != null)
        return out
    }

    /**
     * Skew is updated even from error replies, before the 5xx check, so a failing server still
     * keeps the clock in step.
     */
    private fun send(request: HttpRequest): HttpResponse {
        val r = try {
            transport.send(request, null)
        } catch (e: IOException) {
            throw CloudException(CloudException.Reason.OFFLINE, "offline", e)
        }
        // The server's Date header keeps serverNow() in step with the server clock.
        r.header("Date")?.let {
            runCatching {
                val server = ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
                // If the server says 10,000 while clock() gives 9,400, skew becomes 600 and
                // serverNow adds 600 to the local time. A Date header that will not parse leaves
                // skew as it was.
                skew = server - clock()
            }
        }
        if (r.code >= 500) throw CloudException(CloudException.Reason.OFFLINE, "server ${r.code}")
        return r
    }

    /**
     * What a refusal from the cloud means for the person.
     *
     * A 400, 403 or 409 is not one thing: the account status decides whether
     * it is an invitation, pause, revocation, ended plan, a limit or a full
     * cloud.
     */
    private fun HttpResponse.refusal(): CloudException {
        // g holds the error status and message, cut to 160 characters, or "" when the body is not
        // JSON.
        val g = runCatching { json().optJSONObject("error")
            ?.let { "${it.optString("status")} ${it.optString("message")}" } }.getOrNull()
            ?.take(160).orEmpty()
        // 401 means the session is gone, and 429 means too many requests, which is reported as a
        // limit.
        return when (code) {
            401 -> CloudException(CloudException.Reason.SIGNED_OUT, "$code")
            429 -> CloudException(CloudException.Reason.LIMIT, "$code")
            403, 400, 409 -> {
                // The first matching case wins, so an account that is not invited is reported as
                // such even if it is also paused or expired. If the status lookup fails, the reply
                // is reported as a plain refusal.
                val st = runCatching { auth.status() }.getOrNull()
                when {
                    st == null -> CloudException(CloudException.Reason.REFUSED, "$code")
                    !st.optBoolean("invited") -> CloudException(CloudException.Reason.NOT_INVITED)
                    !st.optBoolean("enabled") -> CloudException(CloudException.Reason.PAUSED)
                    st.optBoolean("revoked") -> CloudException(CloudException.Reason.REVOKED)
                    st.optBoolean("expired") -> CloudException(CloudException.Reason.PLAN_ENDED)
                    // With at least 2 MiB left and the game count under its
                    // limit, the cloud is not full: report a limit instead.
                    spaceLeft(st) >= 2L * 1024 * 1024 &&
                        st.optInt("gameCount", 0) < (st.optJSONObject("limits")
                            ?.optInt("maxSaves", Int.MAX_VALUE) ?: Int.MAX_VALUE) ->
                        CloudException(CloudException.Reason.LIMIT, "$code $g")
                    else -> CloudException(CloudException.Reason.FULL, "$code $g")
                }
            }
            else -> CloudException(CloudException.Reason.REFUSED, "$code")
        }
    }

    /**
     * maxBytes falls back to 1 GiB. The result can be negative when usage is over the limit. With
     * a 1 GiB limit and 1 GiB minus 1 MiB used, 1 MiB is left, which is under 2 MiB, so refusal
     * reports FULL.
     */
    private fun spaceLeft(st: JSONObject): Long =
        (st.optJSONObject("limits")?.optLong("maxBytes", 1024L * 1024 * 1024) ?: 1024L * 1024 * 1024) -
            st.optLong("usedBytes", 0)

    companion object {
        // 62 characters, matching the bound passed to nextInt.
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()

        // Firestore's auto-id shape: twenty base62 characters from a secure
        // random source.
        fun newId(): String =
            CharArray(20) { ID_CHARS[random.nextInt(62)] }.concatToString()

        // updateTime is kept from the document so that push can use it as the precondition for the
        // next head write.
        fun head(d: FirestoreJson.Doc) = CloudHead(
            gameKey = d.id, rev = d.int("rev") ?: 0, versionId = d.str("versionId").orEmpty(),
            kind = VersionKind.of(d.str("kind")), sha1 = d.str("sha1").orEmpty(),
            size = d.int("size") ?: 0, platform = d.str("platform").orEmpty(),
            title = d.str("title").orEmpty(), deviceId = d.str("deviceId").orEmpty(),
            deviceName = d.str("deviceName").orEmpty(), updatedAt = d.time("updatedAt") ?: 0,
            updateTime = d.updateTime,
            summary = SaveSummary.of(d.map("summary")))
    }
}
