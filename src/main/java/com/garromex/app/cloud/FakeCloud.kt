/*
 * Keeps every piece of cloud state in public maps and lists on one FakeCloud object, which tests
 * can read or change directly. Each Device is an inner CloudApi handle bound to one device id, and
 * all handles share that state. Every Device call runs gate and then reads or changes the shared
 * collections. A push checks the expected revision, stores a copied blob and version, moves the
 * head and then prunes. The clock `now` moves forward 1000 ms on each push and each conflict copy,
 * and a device must be registered through device() first, because gate rejects unknown ids as
 * REVOKED.
 */
package com.garromex.app.cloud

/**
 * In-memory [CloudApi] for tests and the preview. A push must name the
 * current head, anything else is a [CloudConflict]; old versions are pruned
 * to [keep] per game and to the account's save limit.
 */
class FakeCloud(var now: Long = 1_800_000_000_000L) {

    /**
     * Holds one game's head, its versions and their bytes. Blob keys are version ids, so prune can
     * remove a version and its bytes together.
     */
    class Game(
        var head: CloudHead? = null,
        val versions: MutableList<CloudVersion> = mutableListOf(),
        val blobs: MutableMap<String, ByteArray> = mutableMapOf()
    )

    /**
     * Keyed by game key. Insertion order makes heads() list games in the order they were first
     * pushed.
     */
    val games = LinkedHashMap<String, Game>()
    val leases = mutableMapOf<String, CloudLease>()
    val devices = LinkedHashMap<String, CloudDevice>()
    val art = mutableMapOf<String, ByteArray>()
    val gameArt = mutableMapOf<String, GameArt>()
    val rules = mutableMapOf<String, ByteArray>()
    val gameRules = mutableMapOf<String, String>()
    val covers = mutableMapOf<String, ByteArray>()
    /**
     * Game key mapped to the pair (cover sha256, source), as set by setGameCover.
     */
    val gameCovers = mutableMapOf<String, Pair<String, String>>()
    /** true = an uploaded cover lands immediately. When false it only lands on
     *  the first [Device.hasCover] check, which still reports it missing. */
    var coversAtOnce = true
    /**
     * Covers uploaded while coversAtOnce is false wait here until the next hasCover call for their
     * hash.
     */
    private val coversChecking = mutableMapOf<String, ByteArray>()
    /**
     * Number of newest non-conflict versions kept per game before pruning. setKeepVersions limits
     * it to 1..50.
     */
    var keep = 10
    var settings: CloudSettings? = null
    /**
     * The info's updatedAt drives the 10-second throttle in putAchievements.
     */
    val achievements = LinkedHashMap<String, Pair<RaSnapshot, CloudAchievementsInfo>>()
    /**
     * Stored without a dash. friendInfo inserts the dash after the fifth character.
     */
    var friendCode = "K7QF2M9XAB"
    var friendName = "Trainer"
    val friends = mutableListOf<CloudFriend>()
    val friendGames = mutableMapOf<String, List<SharedGame>>()
    val trades = mutableListOf<CloudTrade>()
    /** Friends that addFriend can find, keyed by their code without the dash. */
    val codes = mutableMapOf<String, CloudFriend>()
    /**
     * This account's uid. tradeOffer records it as the offering side, and tradeStep uses it to
     * pick the caller's side.
     */
    val uid = "me"
    var limits = CloudAccount()
    var enabled = true
    var invited = true
    /**
     * One counter shared by push and keepConflict, so version ids are unique across all games.
     */
    private var ids = 0
    var artUploads = 0
    var coverUploads = 0

    /**
     * Counts the blobs of every version, conflict copies included, across all games.
     */
    fun usedBytes() = games.values.sumOf { g -> g.blobs.values.sumOf { it.size.toLong() } }

    /**
     * The default id comes from the current count, so after two devices it is "did-3". Registering
     * an existing id again overwrites it with revoked = false.
     */
    fun device(name: String, did: String = "did-${devices.size + 1}"): Device {
        devices[did] = CloudDevice(did, name, "Model", "android", "1.6.1", now, false)
        return Device(did, name)
    }

    private fun prune(g: Game) {
        // Prune each game to its kept versions first.
        val over = (g.versions
            .filter { v -> v.kind != VersionKind.CONFLICT }
            .sortedByDescending { v -> v.createdAt }
            .drop(keep)
            .filter { v -> !v.pinned && v.id != g.head?.versionId })
            .map { v -> v.id }.toSet()
        // Example: with keep = 10 and 12 non-conflict versions, the two oldest are removed unless
        // pinned or the head. Conflict copies are neither counted nor removed here.
        g.versions.removeAll { it.id in over }
        over.forEach { g.blobs.remove(it) }
        // Then get back under the save quota. Old non-conflict versions go
        // first; pinned versions and heads are never removed.
        val every = games.flatMap { (_, gg) -> gg.versions.map { gg to it } }
        val excess = every.size - limits.maxSaves
        if (excess > 0) {
            // compareBy puts false before true, so non-conflict versions go first, oldest first.
            // Example: maxSaves 5 and 7 versions give excess 2. If fewer removable versions exist,
            // the total stays above the limit.
            every
                .filter { (gg, v) -> !v.pinned && v.id != gg.head?.versionId }
                .sortedWith(compareBy({ it.second.kind == VersionKind.CONFLICT }, { it.second.createdAt }))
                .take(excess)
                .forEach { (gg, v) -> gg.versions.remove(v); gg.blobs.remove(v.id) }
        }
    }

    /**
     * Inner class, so every handle reads and writes the outer object's state. Only `online`
     * belongs to a single handle.
     */
    inner class Device(override val deviceId: String, override val deviceName: String) : CloudApi {
        var online = true

        /**
         * The checks run in order, so an offline device reports OFFLINE even if revoked. An
         * unknown id makes `revoked` null, which is not false, so it reports REVOKED.
         */
        private fun gate() {
            if (!online) throw CloudException(CloudException.Reason.OFFLINE)
            if (!invited) throw CloudException(CloudException.Reason.NOT_INVITED)
            if (!enabled) throw CloudException(CloudException.Reason.PAUSED)
            if (devices[deviceId]?.revoked != false)
                throw CloudException(CloudException.Reason.REVOKED)
        }

        override fun serverNow(): Long { gate(); return now }

        override fun heads(): List<CloudHead> { gate(); return games.values.mapNotNull { it.head } }

        override fun head(gameKey: String): CloudHead? { gate(); return games[gameKey]?.head }

        override fun push(gameKey: String, upload: SaveUpload, expected: CloudHead?): CloudHead {
            gate()
            // Empty or oversized saves fail with LIMIT before any space or quota check.
            if (upload.bytes.isEmpty() || upload.bytes.size > CloudLimits.maxSave(upload.platform))
                throw CloudException(CloudException.Reason.LIMIT)
            // Space is checked against the current blobs, before pruning could free any old
            // versions.
            if (usedBytes() + upload.bytes.size > limits.maxBytes)
                throw CloudException(CloudException.Reason.FULL, "space")
            // Only a game without a head counts against the save quota.
            if (games[gameKey]?.head == null
                && games.count { (_, g) -> g.head != null } >= limits.maxSaves)
                throw CloudException(CloudException.Reason.FULL, "saves")
            // The entry is created before the revision check, so a conflicting push for an unknown
            // key still leaves an empty Game behind.
            val g = games.getOrPut(gameKey) { Game() }
            // Only revisions are compared. A null expected head matches a game without a head, and
            // the conflict carries the current head.
            if (g.head?.rev != expected?.rev) throw CloudConflict(g.head)

            // Each write moves the clock, so createdAt strictly increases and prune and versions()
            // get a stable order.
            now += 1000
            // Example: counter 3 gives "v3xxxxxx". padEnd never shortens ids that are already
            // eight characters or longer.
            val vid = "v${++ids}".padEnd(8, 'x')
            // After the check, expected rev equals the head's rev, so the first push gets rev 1
            // and each later one adds 1.
            val rev = (expected?.rev ?: 0) + 1
            // Copying means later changes to the caller's array do not alter the stored save.
            g.blobs[vid] = upload.bytes.copyOf()
            g.versions += CloudVersion(vid, upload.kind, rev, baseRev = null,
                sha1 = upload.sha1, size = upload.bytes.size,
                platform = upload.platform, deviceId = deviceId, deviceName = deviceName,
                createdAt = now, pinned = false, expireAt = null, summary = upload.summary)
            val head = CloudHead(gameKey, rev, vid, upload.kind, upload.sha1,
                upload.bytes.size, upload.platform, upload.title, deviceId, deviceName,
                now, "t$now", upload.summary)
            g.head = head
            // Pruning runs after the head moves, so the new version is protected as the head.
            prune(g)
            return head
        }

        /**
         * No size, space, quota or revision check and no pruning. The copy gets rev null and the
         * given baseRev, and the head stays unchanged.
         */
        override fun keepConflict(gameKey: String, upload: SaveUpload, baseRev: Int): CloudVersion {
            gate()
            val g = games.getOrPut(gameKey) { Game() }
            now += 1000
            val vid = "v${++ids}".padEnd(8, 'x')
            g.blobs[vid] = upload.bytes.copyOf()
            // Conflict copies expire after 30 days.
            val v = CloudVersion(vid, VersionKind.CONFLICT, rev = null, baseRev = baseRev,
                sha1 = upload.sha1, size = upload.bytes.size,
                platform = upload.platform, deviceId = deviceId, deviceName = deviceName,
                createdAt = now, pinned = false, expireAt = now + 2_592_000_000L,
                summary = upload.summary)
            g.versions += v
            return v
        }

        /**
         * Returns a copy. A missing game or version fails with REFUSED "404".
         */
        override fun download(gameKey: String, versionId: String): ByteArray {
            gate()
            return games[gameKey]?.blobs?.get(versionId)?.copyOf()
                ?: throw CloudException(CloudException.Reason.REFUSED, "404")
        }

        override fun versions(gameKey: String): List<CloudVersion> {
            gate()
            // Newest first. An unknown game gives an empty list.
            return (games[gameKey]?.versions ?: emptyList()).sortedByDescending { it.createdAt }
        }

        /**
         * Matches by version id only. An unknown game or version is ignored without error.
         */
        override fun setPinned(gameKey: String, version: CloudVersion, pinned: Boolean) {
            gate()
            val g = games[gameKey] ?: return
            val i = g.versions.indexOfFirst { it.id == version.id }
            if (i < 0) return
            val v = g.versions[i]
            // Pinning clears the expiry. Unpinning keeps any existing expiry, else gives conflict
            // copies 30 days from now and other versions none.
            g.versions[i] = v.copy(pinned = pinned,
                expireAt = if (pinned) null else v.expireAt
                    ?: if (v.kind == VersionKind.CONFLICT) now + 2_592_000_000L else null)
        }

        override fun lease(gameKey: String): CloudLease? { gate(); return leases[gameKey] }

        /**
         * Overwrites any lease, including one held by another device.
         */
        override fun holdLease(gameKey: String) {
            gate(); leases[gameKey] = CloudLease(deviceId, deviceName, now)
        }

        override fun dropLease(gameKey: String) {
            // Removes the lease only when this device holds it; otherwise nothing happens.
            gate(); if (leases[gameKey]?.deviceId == deviceId) leases.remove(gameKey)
        }

        /**
         * The list is built before gate runs, but gate still throws before the caller gets it.
         */
        override fun devices() = devices.values.toList().also { gate() }

        override fun revoke(did: String) {
            gate()
            // Any device may revoke any id, itself included, after which its own gate throws
            // REVOKED. Unknown ids are ignored.
            devices[did]?.let { devices[did] = it.copy(revoked = true) }
        }

        override fun renameDevice(name: String, appVersion: String) {
            gate()
            // Also stamps lastSeen with the current clock.
            devices[deviceId]?.let {
                devices[deviceId] = it.copy(name = name, appVersion = appVersion,
                    lastSeen = now)
            }
        }

        override fun putAchievements(gameKey: String, snapshot: RaSnapshot) {
            gate()
            // Example: last update at 1000 and now 9000 gives 8000 < 10000, so the put is refused.
            // Without a write or a test moving `now`, a second put for the same game always fails.
            achievements[gameKey]?.second?.let {
                if (now - it.updatedAt < 10_000L)
                    throw CloudException(CloudException.Reason.REFUSED, "achievements: too soon")
            }
            achievements[gameKey] = snapshot to CloudAchievementsInfo(
                gameKey, snapshot.gameId, snapshot.counts, deviceName, now)
        }

        override fun achievements() =
            achievements.values.map { it.second }.also { gate() }

        override fun settings() = settings.also { gate() }

        override fun putSettings(text: String, appVersion: String) {
            gate()
            // The limit is measured in characters, not bytes.
            if (text.length > 900_000)
                throw CloudException(CloudException.Reason.LIMIT, "settings too big")
            settings = CloudSettings(text, deviceId, deviceName, appVersion, now)
        }

        override val accountUid get() = uid

        /**
         * Example: "K7QF2M9XAB" is shown as "K7QF2-M9XAB".
         */
        override fun friendInfo() = FriendInfo(
            friendCode.take(5) + "-" + friendCode.drop(5), friendName, friends.size, 50
        ).also { gate() }

        override fun newFriendCode(): String {
            gate()
            // Always sets the same code and returns it in dashed form, matching what friendInfo
            // then shows.
            friendCode = "N3WC0D3XYZ"
            return "N3WC0-D3XYZ"
        }

        override fun setFriendName(name: String): String {
            gate()
            friendName = name.trim()
            return friendName
        }

        override fun addFriend(code: String): CloudFriend {
            gate()
            // Example: "k7qf2-m9xab" becomes "K7QF2M9XAB", the form used as keys in codes.
            val key = code.uppercase().replace("-", "")
            val f = codes[key]
                ?: throw CloudException(CloudException.Reason.REFUSED, "addFriend", said = "no such code")
            if (friends.any { it.uid == f.uid })
                throw CloudException(CloudException.Reason.REFUSED, "addFriend", said = "already friends")
            // The stored friend gets since; the returned one is the entry from codes without it.
            friends += f.copy(since = now)
            return f
        }

        override fun removeFriend(uid: String) {
            gate()
            friends.removeIf { it.uid == uid }
            // A pending offer with the removed friend is declined.
            trades.replaceAll {
                if (it.state == "offered" && (it.from == uid || it.to == uid))
                    it.copy(state = "declined") else it
            }
        }

        /**
         * Reporting has exactly the same effect as removing the friend.
         */
        override fun reportFriend(uid: String) = removeFriend(uid)

        override fun friends() = friends.toList().also { gate() }

        override fun sharedGames(uid: String) =
            (friendGames[uid] ?: emptyList()).also { gate() }

        /**
         * Most recently updated trades come first.
         */
        override fun trades() = trades.sortedByDescending { it.updatedAt }.also { gate() }

        /**
         * Only a current friend can receive an offer. A new trade starts in "escrow" with this
         * account as sender, the offer side filled in and no answer.
         */
        override fun tradeOffer(to: String, record: ByteArray, mon: TradeMon, game: TradeGame): String {
            gate()
            if (friends.none { it.uid == to })
                throw CloudException(CloudException.Reason.REFUSED, "tradeOffer",
                    said = "not friends")
            // Ids follow the list size, so the third trade is "trade3xxxxxx". Trades are never
            // removed, so ids stay unique.
            val id = "trade${trades.size + 1}xxxxxx"
            trades += CloudTrade(id, uid, to, friendName,
                friends.first { it.uid == to }.name, "escrow",
                TradeSideInfo(record, mon, game), null, now)
            return id
        }

        override fun tradeStep(id: String, state: String, answer: Triple<ByteArray, TradeMon, TradeGame>?) {
            gate()
            val i = trades.indexOfFirst { it.id == id }
            val t = trades.getOrNull(i)
                ?: throw CloudException(CloudException.Reason.REFUSED, "tradeStep", said = "no such trade")
            // Every handle shares the uid "me", so any trade not sent by this account counts as
            // the receiving side.
            val side = if (t.from == uid) "from" else "to"
            // A state with no entry for the side allows no move. Example: the receiver on an
            // "escrow" trade is refused with "moved: escrow".
            val legal = TRADE_STEPS[side]?.get(t.state) ?: emptyList()
            if (state !in legal)
                throw CloudException(CloudException.Reason.REFUSED, "tradeStep",
                    said = "moved: ${t.state}")
            // Example path: sender escrow→offered, receiver offered→accepting→accepted, sender
            // accepted→done.
            trades[i] = when (state) {
                "accepting" -> t.copy(state = state, updatedAt = now,
                    answer = answer?.let { TradeSideInfo(it.first, it.second, it.third) })
                // The receiver going back to offered drops its answer.
                "offered" -> t.copy(state = state, updatedAt = now,
                    answer = if (side == "to") null else t.answer)
                // A finished trade no longer keeps the record bytes of either side.
                "closed", "done" -> t.copy(state = state, updatedAt = now,
                    offer = t.offer.copy(record = null), answer = t.answer?.copy(record = null))
                else -> t.copy(state = state, updatedAt = now)
            }
        }

        override fun account(): CloudAccount {
            gate()
            // saveCount includes conflict copies. gameCount counts only games with a head.
            return limits.copy(usedBytes = usedBytes(),
                saveCount = games.values.sumOf { it.versions.size },
                gameCount = games.values.count { it.head != null })
        }

        override fun keepVersions(): Int { gate(); return keep }

        override fun setKeepVersions(n: Int) {
            gate()
            // Out-of-range values throw IllegalArgumentException, not CloudException. Stored
            // versions are only pruned on the next push.
            require(n in 1..50)
            keep = n
        }

        override fun hasArt(sha256: String): Boolean { gate(); return sha256 in art }

        override fun uploadArt(sha256: String, png: ByteArray) {
            gate()
            // Counts every attempt, including uploads rejected below.
            artUploads++
            if (SpriteSheet.sha256(png) == sha256 && png.size <= 2_097_152)
                art[sha256] = png
        }

        override fun setGameArt(gameKey: String, art: GameArt) {
            gate(); gameArt[gameKey] = art
        }

        override fun hasRules(sha256: String): Boolean { gate(); return sha256 in rules }

        override fun uploadRules(sha256: String, gz: ByteArray) {
            gate()
            // Same rules as uploadArt but without an upload counter.
            if (SpriteSheet.sha256(gz) == sha256 && gz.size <= 2_097_152)
                rules[sha256] = gz
        }

        override fun setGameRules(gameKey: String, sheet: String) {
            gate(); gameRules[gameKey] = sheet
        }

        override fun hasCover(sha256: String): Boolean {
            gate()
            // A cover still being checked lands now, but this check reports it missing.
            val landed = coversChecking.remove(sha256)
            // A caller polling the same hash therefore sees false once and true afterwards.
            if (landed != null) {
                covers[sha256] = landed
                return false
            }
            return sha256 in covers
        }

        override fun uploadCover(sha256: String, bytes: ByteArray, contentType: String) {
            gate()
            coverUploads++
            val cover = CoverImage.of(bytes)
            // Rejected silently if the hash differs, the size exceeds 1 MiB, or CoverImage.of
            // gives null or a cover that does not fit.
            if (SpriteSheet.sha256(bytes) == sha256
                && bytes.size <= 1_048_576
                && cover != null && cover.fits
            ) {
                (if (coversAtOnce) covers else coversChecking)[sha256] = bytes
            }
        }

        override fun setGameCover(gameKey: String, sha256: String, source: String) {
            gate()
            // A cover still waiting in coversChecking counts as missing here, so this fails until
            // hasCover has moved it.
            if (sha256 !in covers || source !in CloudCovers.SOURCES)
                throw CloudException(CloudException.Reason.REFUSED)
            gameCovers[gameKey] = sha256 to source
        }
    }

    companion object {
        /** Allowed trade state moves, by the caller's side of the trade and the current state. */
        val TRADE_STEPS = mapOf(
            "from" to mapOf(
                "escrow" to listOf("offered", "returning"),
                "offered" to listOf("returning"),
                "declined" to listOf("returning"),
                "returning" to listOf("closed"),
                "accepted" to listOf("done")),
            "to" to mapOf(
                "offered" to listOf("declined", "accepting"),
                "accepting" to listOf("offered", "accepted"))
        )

        /** Preview data: two devices, a few games, one lease and achievements for one game. */
        fun preview(): FakeCloud {
            val cloud = FakeCloud()
            // Explicit ids let the lease below refer to "phone".
            val thor = cloud.device("AYN Thor", "thor")
            val phone = cloud.device("Pixel 8", "phone")
            // Each call pushes a 131072-byte save filled with the seed byte, using the current
            // head as expected, so it never conflicts.
            fun seed(dev: Device, game: String, key: String, bytes: Int, t: Int, seed: Byte) {
                dev.push(game, SaveUpload(ByteArray(131072) { seed }, game.take(39) + seed,
                    "gba", key, SaveSummary("RED", 12345L, bytes, t, 120, 88, bytes.toLong())),
                    dev.head(game))
            }
            seed(thor, "1".repeat(40), "FireRed", 1260, 5, 1)
            // Builds on the first FireRed push, giving rev 2 with the head on the phone.
            seed(phone, "1".repeat(40), "FireRed", 1335, 6, 2)
            seed(thor, "2".repeat(40), "Emerald", 600, 3, 3)
            seed(thor, "3".repeat(40), "Crystal", 210, 2, 4)
            // The phone holds the Emerald lease, set directly without going through a Device.
            cloud.leases["2".repeat(40)] = CloudLease("phone", "Pixel 8", cloud.now)
            // Creates 80 entries; the fifth argument is 1 for i from 1 to 23 and 0 for the rest.
            val achievements = (1..80).map { i ->
                CloudAchievement(i, "Achievement $i", "", 5, if (i < 24) 1 else 0, 0, null)
            }
            val snap = RaSnapshot(515, "FireRed", "red", achievements)
            cloud.achievements["1".repeat(40)] = snap to CloudAchievementsInfo(
                "1".repeat(40), 515, snap.counts, "AYN Thor", cloud.now)
            return cloud
        }
    }
}
