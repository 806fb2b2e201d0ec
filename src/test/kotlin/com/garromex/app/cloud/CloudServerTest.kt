package com.garromex.app.cloud

import com.garromex.stubs.FirebaseStub
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The cloud client (CloudAuth, FirebaseCloudApi over UrlTransport) against the Firebase stand-in. */
class CloudServerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = FirebaseStub()
    private val endpoints = server.base.let { s ->
        CloudEndpoints("", "garromex", "", "", "$s/identitytoolkit/v1", "$s/identitytoolkit/v2",
            "$s/securetoken/v1", "$s/firestore/v1", "$s/storage/v0", "$s/functions")
    }

    @After fun stop() = server.close()

    private fun auth() = CloudAuth(endpoints, UrlTransport(), MemorySessionStore())
    private fun api(a: CloudAuth, name: String) = FirebaseCloudApi(a, UrlTransport(), name)
    private fun google(email: String, device: String) = auth().also {
        it.signInWithGoogle(server.googleToken(email), DeviceInfo(device, "Model"))
    }
    private fun upload(bytes: ByteArray, kind: VersionKind = VersionKind.SAVE) = SaveUpload(bytes,
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }, "gba", "Quest", null, kind)
    private fun reason(block: () -> Unit): CloudException.Reason? =
        try { block(); null } catch (e: CloudException) { e.reason }

    /** Each device's sync engine on the account ha@example.com (the test invites it), its game and a save written to it. */
    private val engines = HashMap<String, CloudSync>()
    private fun engine(name: String) = engines.getOrPut(name) { CloudSync(api(google("ha@example.com", name), name),
        SyncState(File(tmp.root, "$name/state.json")), object : SaveHooks { override fun backup(save: File) = true }) }
    private fun game(name: String) = LocalGame("quest", "Quest", "gb", File(tmp.root, "$name/quest.sav"))
    private fun write(name: String, step: Int) = ByteArray(0x8000) { (it * step).toByte() }
        .also { game(name).save.apply { parentFile!!.mkdirs(); writeBytes(it) } }

    @Test
    fun aSaveUploadedOnOneDeviceIsListedAndDownloadedOnAnother() {
        server.invited += "ana@example.com"
        val thor = google("ana@example.com", "Thor")
        // The second device signs in with a link code that the first one approves.
        val phone = auth()
        val ticket = phone.startLink(DeviceInfo("Phone", "Pixel"))
        assertEquals(CloudAuth.LinkState.PENDING, phone.pollLink(ticket))
        assertEquals("Phone", thor.lookUpLink(ticket.code).name)
        thor.answerLink(ticket.code, true)
        assertEquals(CloudAuth.LinkState.DONE, phone.pollLink(ticket))
        assertEquals(thor.session!!.uid, phone.session!!.uid)

        val a = api(thor, "Thor")
        val b = api(phone, "Phone")
        val save = ByteArray(0x8000) { (it * 13).toByte() }
        val head = a.push("quest", upload(save), null)
        val listed = b.heads().single()
        assertEquals(listOf("quest", "Thor"), listOf(listed.gameKey, listed.deviceName))
        assertArrayEquals(save, b.download("quest", listed.versionId))
        // A push against a head that has moved is a conflict, and the head stays.
        val other = save.copyOf().also { it[0] = 1 }
        try { b.push("quest", upload(other), null); fail() } catch (e: CloudConflict) { assertEquals(1, e.head?.rev) }
        b.push("quest", upload(other), head)
        assertEquals(listOf(2, 1), a.versions("quest").map { it.rev })
        assertEquals(setOf("Thor", "Phone"), a.devices().map { it.name }.toSet())
    }

    @Test
    fun theSecondFactorAsksForTheAuthenticatorCode() {
        server.invited += "bo@example.com"
        val secret = server.enrollTotp("bo@example.com")
        val auth = auth()
        val need = try {
            auth.signInWithGoogle(server.googleToken("bo@example.com"), DeviceInfo("Thor", "Model")); null
        } catch (e: CloudAuth.SecondFactorNeeded) { e }!!
        assertNull(auth.session)
        assertEquals(CloudException.Reason.REFUSED, reason { auth.finishSecondFactor(need, "000000".takeIf { it != server.totp(secret) } ?: "111111") })
        auth.finishSecondFactor(need, server.totp(secret))
        assertEquals("bo@example.com", auth.session?.email)
    }

    @Test
    fun theGatesComeBackAsTheirReasons() {
        // Invite only: an account not on the list never signs in.
        assertEquals(CloudException.Reason.NOT_INVITED, reason { google("cy@example.com", "Thor") })
        server.invited += "cy@example.com"
        val thor = google("cy@example.com", "Thor")
        val phone = google("cy@example.com", "Phone")
        val a = api(thor, "Thor")
        a.push("quest", upload(ByteArray(512) { 7 }), null)
        // A device removed on another one is told so.
        a.revoke(phone.session!!.did)
        assertEquals(CloudException.Reason.REVOKED, reason { api(phone, "Phone").heads() })
        // An ended plan keeps the saves readable and takes no new ones; a paused cloud takes nothing.
        server.account("cy@example.com")!!.expired = true
        assertEquals(1, a.heads().size)
        assertEquals(CloudException.Reason.PLAN_ENDED, reason { a.push("quest", upload(ByteArray(512) { 8 }), a.head("quest")) })
        server.account("cy@example.com")!!.enabled = false
        assertEquals(CloudException.Reason.PAUSED, reason { a.heads() })
    }

    @Test
    fun aLinkCodeDeclinedSignsNothingInAndAFullDeviceListTakesTheNewDeviceOnceOneIsRevoked() {
        server.invited += "jo@example.com"
        val thor = google("jo@example.com", "Thor")
        server.account("jo@example.com")!!.maxDevices = 2
        val tab = google("jo@example.com", "Tab")
        val phone = auth()
        // Declined on the signed-in device: the new one is told so and holds no session.
        val declined = phone.startLink(DeviceInfo("Phone", "Pixel"))
        thor.answerLink(declined.code, false)
        assertEquals(CloudAuth.LinkState.DECLINED, phone.pollLink(declined))
        assertNull(phone.session)
        // Approved while both places are taken: the list is full until one device is revoked.
        val ticket = phone.startLink(DeviceInfo("Phone", "Pixel"))
        thor.answerLink(ticket.code, true)
        assertEquals(CloudAuth.LinkState.FULL, phone.pollLink(ticket))
        val a = api(thor, "Thor")
        a.revoke(tab.session!!.did)
        assertEquals(listOf("Tab"), a.devices().filter { it.revoked }.map { it.name })
        assertEquals(CloudAuth.LinkState.DONE, phone.pollLink(ticket))
        assertEquals(setOf("Thor", "Phone"), a.devices().filterNot { it.revoked }.map { it.name }.toSet())
    }

    @Test
    fun settingsSentFromOneDeviceAreReadOnAnother() {
        server.invited += "di@example.com"
        api(google("di@example.com", "Thor"), "Thor").putSettings("volume=40", "1.7.1")
        val s = api(google("di@example.com", "Phone"), "Phone").settings()!!
        assertEquals(listOf("volume=40", "Thor"), listOf(s.text, s.deviceName))
    }

    @Test
    fun deletingTheAccountForgetsTheSessionAndTheSaves() {
        server.invited += "ed@example.com"
        val auth = google("ed@example.com", "Thor")
        api(auth, "Thor").push("quest", upload(ByteArray(512) { 3 }), null)
        auth.deleteAccount()
        assertNull(auth.session)
        assertTrue(server.objectNames("users/").isEmpty())
        assertTrue(api(google("ed@example.com", "Thor"), "Thor").heads().isEmpty())
    }

    @Test
    fun friendsAddEachOtherByCodeAndATradeMovesThroughItsSteps() {
        server.invited += listOf("fa@example.com", "gu@example.com")
        val fa = api(google("fa@example.com", "Thor"), "Thor")
        val gu = api(google("gu@example.com", "Phone"), "Phone")
        assertEquals("Gu", gu.setFriendName(" Gu "))
        val friend = fa.addFriend(gu.friendInfo().code.lowercase())
        assertEquals("Gu", friend.name)
        assertEquals(listOf(fa.accountUid), gu.friends().map { it.uid })
        assertEquals(CloudException.Reason.REFUSED, reason { fa.addFriend(gu.friendInfo().code) })

        val mon = TradeMon(25, 25, 12, "PIKACHU", null, false, false, listOf(13, 13))
        val game = TradeGame("quest", "Quest", "kanto", true, true, true)
        val id = fa.tradeOffer(friend.uid, byteArrayOf(1, 2, 3), mon, game)
        fa.tradeStep(id, "offered")
        val seen = gu.trades().single()
        assertEquals(listOf("offered", "PIKACHU"), listOf(seen.state, seen.offer.mon?.name))
        assertArrayEquals(byteArrayOf(1, 2, 3), seen.offer.record)
        // Only the receiver may decline, and a declined offer goes back and closes.
        assertEquals(CloudException.Reason.REFUSED, reason { fa.tradeStep(id, "declined") })
        gu.tradeStep(id, "declined")
        fa.tradeStep(id, "returning")
        fa.tradeStep(id, "closed")
        assertNull(fa.trades().single().offer.record)
    }

    @Test
    fun aSaveSyncedOnOneDeviceComesDownOnAnother() {
        server.invited += "ha@example.com"
        val save = ByteArray(0x8000) { (it * 5).toByte() }
        game("thor").save.apply { parentFile!!.mkdirs(); writeBytes(save) }
        assertSame(CloudSync.Outcome.Uploaded, engine("thor").sync(game("thor")))
        assertSame(CloudSync.Outcome.Downloaded, engine("phone").sync(game("phone")))
        assertArrayEquals(save, game("phone").save.readBytes())
    }

    @Test
    fun savesChangedOnBothDevicesMeetAsAConflictAndTheKeptOneReachesTheOther() {
        server.invited += "ha@example.com"
        write("thor", 5)
        assertSame(CloudSync.Outcome.Uploaded, engine("thor").sync(game("thor")))
        assertSame(CloudSync.Outcome.Downloaded, engine("phone").sync(game("phone")))
        write("thor", 7)
        assertSame(CloudSync.Outcome.Uploaded, engine("thor").sync(game("thor")))
        val mine = write("phone", 11)
        // Both moved on since their last sync: the phone's save is left alone and the user asked.
        val met = engine("phone").sync(game("phone"))
        assertTrue(met is CloudSync.Outcome.Conflict && !met.first)
        assertArrayEquals(mine, game("phone").save.readBytes())
        assertSame(CloudSync.Outcome.Uploaded, engine("phone").keepLocal(game("phone")))
        assertSame(CloudSync.Outcome.Downloaded, engine("thor").sync(game("thor")))
        assertArrayEquals(mine, game("thor").save.readBytes())
    }

    @Test
    fun aNewerCloudSaveWaitsWhilePlayingAndComesDownBeforeTheNextLaunch() {
        server.invited += "ha@example.com"
        val first = ByteArray(0x8000) { (it * 5).toByte() }.also { game("thor").save.apply { parentFile!!.mkdirs(); writeBytes(it) } }
        assertSame(CloudSync.Outcome.Uploaded, engine("thor").sync(game("thor")))
        assertSame(CloudSync.Outcome.Downloaded, engine("phone").syncOrSuggest(game("phone"), false))
        val newer = ByteArray(0x8000) { (it * 7).toByte() }.also { game("thor").save.writeBytes(it) }
        assertSame(CloudSync.Outcome.Uploaded, engine("thor").afterPlay(game("thor")))
        // After play the phone's cartridge is the game's own: the newer save waits for the next launch.
        assertTrue(engine("phone").afterPlay(game("phone")) is CloudSync.Outcome.Waiting)
        assertArrayEquals(first, game("phone").save.readBytes())
        assertSame(CloudSync.Outcome.Downloaded, engine("phone").syncOrSuggest(game("phone"), false))
        assertArrayEquals(newer, game("phone").save.readBytes())
    }

    @Test
    fun anOlderSaveIsAskedAboutAsARollbackAndSentOnlyByTheUsersChoice() {
        server.invited += "ha@example.com"
        val older = write("thor", 5)
        assertSame(CloudSync.Outcome.Uploaded, engine("thor").sync(game("thor")))
        write("thor", 7)
        assertSame(CloudSync.Outcome.Uploaded, engine("thor").sync(game("thor")))
        assertSame(CloudSync.Outcome.Downloaded, engine("phone").sync(game("phone")))
        // The phone goes back to the cloud's older version (an old state loaded): the library's launch shows CloudRollbackWindow.
        write("phone", 5)
        assertTrue(engine("phone").sync(game("phone")) is CloudSync.Outcome.Rollback)
        // DECIDE LATER (Cloud.resolve with null): sync stays off for the game and nothing is sent.
        engine("phone").decideLater(game("phone"))
        assertSame(CloudSync.Outcome.Nothing, engine("phone").sync(game("phone")))
        assertEquals(2, engine("thor").api.head("quest")?.rev)
        // SEND IT ANYWAY (Cloud.resolve with true): the older save becomes the newest and reaches the other device.
        assertSame(CloudSync.Outcome.Uploaded, engine("phone").keepLocal(game("phone")))
        assertSame(CloudSync.Outcome.Downloaded, engine("thor").sync(game("thor")))
        assertArrayEquals(older, game("thor").save.readBytes())
    }

    @Test
    fun twoSavesMetOnTheFirstSyncAreAConflictAndUseTheCloudsKeepsThisDevicesAsACopy() {
        server.invited += "ha@example.com"
        val theirs = write("thor", 5)
        assertSame(CloudSync.Outcome.Uploaded, engine("thor").sync(game("thor")))
        write("phone", 11)
        // No sync yet on the phone: CloudConflictWindow says the saves differ (unrelated) rather than both moved on.
        val met = engine("phone").sync(game("phone"))
        assertTrue(met is CloudSync.Outcome.Conflict && met.first)
        // USE THE CLOUD'S (Cloud.resolve with false): the phone's save stays as a conflict copy, the cloud's comes down.
        assertSame(CloudSync.Outcome.Downloaded, engine("phone").keepCloud(game("phone")))
        assertArrayEquals(theirs, game("phone").save.readBytes())
        assertEquals(1, engine("thor").api.versions("quest").count { it.kind == VersionKind.CONFLICT })
        assertSame(CloudSync.Outcome.InStep, engine("phone").sync(game("phone")))
    }

    @Test
    fun anOpenGamesLeaseIsSeenOnAnotherDeviceAndOnlyItsHolderFreesIt() {
        server.invited += "lu@example.com"
        val thor = api(google("lu@example.com", "Thor"), "Thor")
        val phone = api(google("lu@example.com", "Phone"), "Phone")
        thor.holdLease("quest")
        val lease = checkNotNull(phone.lease("quest"))
        assertEquals(listOf(thor.deviceId, "Thor"), listOf(lease.deviceId, lease.deviceName))
        // Live: beforeLaunch counts another device's lease beaten in the last six minutes.
        assertTrue(phone.serverNow() - lease.heartbeat < 360_000L)
        phone.dropLease("quest")
        assertEquals(thor.deviceId, phone.lease("quest")?.deviceId)
        thor.dropLease("quest")
        assertNull(phone.lease("quest"))
    }
}
