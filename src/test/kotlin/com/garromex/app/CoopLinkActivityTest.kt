/*
 * Checks that a co-op invite link reaches CoopLinkActivity, and that this activity passes the
 * ticket on to SettingsActivity; a link that does not parse starts nothing. Each test runs the
 * link activity first. The test then takes the intent it started and builds the settings activity
 * from that same intent, so the ticket travels the same path it would on a device. An empty
 * features/coop file is written when each test instance is built and deleted afterwards.
 */
package com.garromex.app

import android.content.Intent
import android.net.Uri
import com.garromex.app.companion.coop.CoopInvite
import com.garromex.app.companion.coop.CoopPeerId
import com.garromex.app.companion.coop.CoopTicket
import com.garromex.app.companion.coop.JvmCoopCrypto
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoopLinkActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so this empty file is written again before every
     * test, and off() removes it each time.
     */
    private val marker = File(AppStorage.root(app), "features").apply { mkdirs() }.resolve("coop").apply { writeText("") }

    @After
    fun off() { marker.delete() }

    private fun open(link: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)

    @Test
    fun anInviteLinkOpensTheLinkPartnerPageWithItsTicket() {
        // The peer key is random, so every run gets a different ticket. The assertions only
        // compare the encoded string with itself, so its exact value never matters.
        val ticket = CoopTicket(CoopPeerId.of(JvmCoopCrypto.publicKey(JvmCoopCrypto.randomBytes(32))), ByteArray(16), emptyList()).encode()
        val link = open(CoopInvite.link(ticket))
        // The manifest routes the link to CoopLinkActivity.
        assertEquals(CoopLinkActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        val linkActivity = Robolectric.buildActivity(CoopLinkActivity::class.java, link).setup()
        // nextStartedActivity pops the intent that CoopLinkActivity started. If nothing was
        // started it is null, and the !! on the next line fails the test.
        val forwarded = shadowOf(linkActivity.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, forwarded.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, forwarded).setup()
        try {
            assertEquals(ticket, settings.get().coopTicket)
            // The Link Partner page looks for Emerald saves off the main thread: the search ends within
            // the test, as its return to the main thread after the test would leave Compose's main
            // dispatcher waiting for good in the later tests.
            waitFor { "NO EMERALD SAVES" in settings.get().upperTexts() }
        } finally {
            // This runs in finally so that a failed wait or assertion still tears down both
            // activities and leaves no screen behind for the later tests.
            settings.pause().stop().destroyAndSettle()
            linkActivity.destroy()
        }
    }

    @Test
    fun aBrokenLinkOpensNothing() {
        // The link has the co-op scheme and path, but its ticket part does not decode, so no
        // forward is expected.
        val controller = Robolectric.buildActivity(CoopLinkActivity::class.java, open("garromex://coop/pdco123")).setup()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        controller.destroy()
    }
}
