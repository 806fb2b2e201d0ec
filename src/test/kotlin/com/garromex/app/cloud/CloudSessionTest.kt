package com.garromex.app.cloud

import com.garromex.app.FeatureFlags
import com.garromex.stubs.FirebaseStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudSessionTest {
    private val server = FirebaseStub()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = server.close()

    @Test
    fun aSignInIsKeptAcrossRestartsAndItsTokenIsRenewed() {
        server.invited += "ana@example.com"
        val endpoints = server.base.let { s ->
            CloudEndpoints("", "garromex", "", "", "$s/identitytoolkit/v1", "$s/identitytoolkit/v2",
                "$s/securetoken/v1", "$s/firestore/v1", "$s/storage/v0", "$s/functions")
        }
        var now = System.currentTimeMillis()
        fun auth() = CloudAuth(endpoints, UrlTransport(), CloudTokenStore(app), clock = { now })
        val first = auth().apply { signInWithGoogle(server.googleToken("ana@example.com"), DeviceInfo("Thor", "Model")) }
        val token = first.idToken()
        // A restart reads the session back from the app's files.
        val again = auth()
        assertEquals(first.session, again.session)
        // With less than five minutes left the token is renewed, and the new one is taken.
        now += 56 * 60_000
        assertNotEquals(token, again.idToken())
        assertEquals(listOf("Thor"), FirebaseCloudApi(again, UrlTransport(), "Thor").devices().map { it.name })
        again.signOut()
        assertNull(auth().session)
    }

    @Test
    fun theCloudStaysClosedBehindItsMarkerAndSigningGates() {
        assertFalse(FeatureFlags.cloudSync(app))
        // This build is not signed with the pinned certificates: no attestation headers go out.
        val signer = CloudSigner.of(app)
        assertFalse(CloudOrigin.allowed(signer))
        assertTrue(CloudOrigin.headers(signer).isEmpty())
        // Every certificate must be pinned, and only the official packages count.
        val pinned = CloudOrigin.OFFICIAL_CERTS.first()
        assertFalse(CloudOrigin.allowed(CloudOrigin.Signer("com.garromex.app", listOf(pinned, "00"), listOf("00"))))
        assertFalse(CloudOrigin.allowed(CloudOrigin.Signer("com.example.copy", listOf(pinned), listOf("00"))))
    }
}
