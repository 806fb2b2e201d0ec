package com.garromex.app.cloud

import java.io.UnsupportedEncodingException
import org.json.JSONException

/**
 * The sync engine's seam to the cloud. A save that moved underneath a push
 * comes back as [CloudConflict]; anything else that goes wrong is a plain
 * error.
 */
interface CloudApi {

    /** The synced settings as the cloud holds them. */
    fun settings(): CloudSettings?

    /** The cloud heads, one per game. */
    fun heads(): List<CloudHead>

    /** One game's cloud head. */
    fun head(gameKey: String): CloudHead?

    /** One game's save history. */
    fun versions(gameKey: String): List<CloudVersion>

    /** How many unpinned versions each game keeps. */
    fun keepVersions(): Int

    /**
     * Changes the count that [keepVersions] reports; pinned versions sit outside that count.
     */
    fun setKeepVersions(n: Int)

    /** Protect a version from the trim, or release it again. */
    fun setPinned(gameKey: String, version: CloudVersion, pinned: Boolean)

    /** One game's bytes, by the version id [push] handed back. */
    fun download(gameKey: String, versionId: String): ByteArray

    /** Store a losing copy as its own version, hung off [baseRev], without
     *  moving the head. */
    @Throws(CloudException::class, UnsupportedEncodingException::class, JSONException::class)
    fun keepConflict(gameKey: String, upload: SaveUpload, baseRev: Int): CloudVersion

    /** Store bytes under a head -- but only if [expected] is still the head.
     *  Throws [CloudConflict] when another device moved first. */
    @Throws(CloudConflict::class, CloudException::class, UnsupportedEncodingException::class,
        JSONException::class)
    /**
     * On success the returned head is the one to pass as [expected] next time; a CloudConflict's
     * head may be null.
     */
    fun push(gameKey: String, upload: SaveUpload, expected: CloudHead?): CloudHead

    /** The cloud's time, in epoch millis. */
    fun serverNow(): Long

    /** Tell the cloud this device has the game open. */
    @Throws(CloudException::class, JSONException::class)
    fun holdLease(gameKey: String)

    /** The device closed the game: let the lease go. */
    @Throws(CloudException::class)
    fun dropLease(gameKey: String)

    /** Who holds this game open right now. */
    fun lease(gameKey: String): CloudLease?

    /** Whether the cloud already holds an art sheet under this hash. */
    fun hasArt(sha256: String): Boolean

    /** Upload a game's art sheet under its content hash. */
    @Throws(CloudException::class, UnsupportedEncodingException::class)
    fun uploadArt(sha256: String, png: ByteArray)

    /** Point a game at an art sheet. */
    @Throws(CloudException::class, JSONException::class)
    fun setGameArt(gameKey: String, art: GameArt)

    /** Whether the cloud already holds rules bytes under this hash. */
    fun hasRules(sha256: String): Boolean

    /** Upload gzipped rules bytes under their hash. */
    @Throws(CloudException::class, UnsupportedEncodingException::class)
    fun uploadRules(sha256: String, gz: ByteArray)

    /** Point a game at already-uploaded rules. */
    @Throws(CloudException::class, JSONException::class)
    fun setGameRules(gameKey: String, sheet: String)

    /** The same three calls again, for a game's cover. */
    fun hasCover(sha256: String): Boolean

    /**
     * Unlike the art and rules uploads, the bytes travel with an explicit content type.
     */
    @Throws(CloudException::class, UnsupportedEncodingException::class)
    fun uploadCover(sha256: String, bytes: ByteArray, contentType: String)

    /**
     * Point the game at a cover already uploaded under [sha256].
     */
    @Throws(CloudException::class, JSONException::class)
    fun setGameCover(gameKey: String, sha256: String, source: String)

    /** Upload this device's achievement snapshot for a game. */
    @Throws(CloudException::class, JSONException::class)
    fun putAchievements(gameKey: String, snapshot: RaSnapshot)

    /** The stored achievement snapshots. */
    fun achievements(): List<CloudAchievementsInfo>

    /** Friends. [setFriendName] sets the name friends see. */
    fun newFriendCode(): String

    fun friendInfo(): FriendInfo

    /**
     * Returns a String rather than Unit; callers should use the returned name over the one they
     * passed.
     */
    fun setFriendName(name: String): String

    fun addFriend(code: String): CloudFriend

    fun friends(): List<CloudFriend>

    /**
     * Both this and [reportFriend] take the friend's uid as [CloudFriend] lists it.
     */
    fun removeFriend(uid: String)

    fun reportFriend(uid: String)

    /** One friend's shared games, by uid. */
    fun sharedGames(uid: String): List<SharedGame>

    /** Offer a trade to a friend; returns the trade's id. */
    fun tradeOffer(
        to: String, record: ByteArray, mon: TradeMon, game: TradeGame,
    ): String

    /**
     * All trades visible to this account; [tradeStep] moves one of them by its id.
     */
    fun trades(): List<CloudTrade>

    /** Move a trade to [state], optionally with an answering offer. */
    fun tradeStep(id: String, state: String,
                  answer: Triple<ByteArray, TradeMon, TradeGame>? = null)

    fun revoke(did: String)

    fun devices(): List<CloudDevice>

    /**
     * The app version is sent along with the new name.
     */
    fun renameDevice(name: String, appVersion: String)

    /**
     * The signed-in account, unlike [deviceId], is shared by all of its devices.
     */
    val accountUid: String

    /** What the signed-in account can do. */
    fun account(): CloudAccount

    /** What this device presents as. */
    val deviceId: String
    val deviceName: String

    /** Publish the synced settings. */
    fun putSettings(text: String, appVersion: String)
}
