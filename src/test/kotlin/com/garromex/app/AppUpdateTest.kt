/*
 * Checks the release feed's version rule against a local server. The feed's only release is an
 * older beta than the running version, so nothing is offered even with betas allowed.
 */
package com.garromex.app

import com.garromex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The release feed's version rule (the library's offer, download and install are LibraryScreenTest's). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val server = StubServer()

    @After fun stop() { server.close(); applyHosts(Prefs(RuntimeEnvironment.getApplication())) }

    @Test
    fun noReleaseIsOfferedWhenTheFeedHasNothingNewer() {
        server.releases += StubServer.Release("1.7.1-beta.1", "", ByteArray(10), prerelease = true)
        AppUpdater.site = server.base
        // 1.7.1-beta.1 is older than the running 1.7.1-beta.2, so check finds nothing newer and
        // returns null.
        assertNull(AppUpdater.check("1.7.1-beta.2", betas = true))
    }
}
