/*
 * Renders the Link Partner pair page with a stub host and reads its text from Compose semantics.
 * The page loads asynchronously, so the test polls while idling the main looper. A second test
 * runs the real AndroidCoopPairingHost on loopback. It starts an address host serving an invite
 * link, reads the port from the address it reports, and fetches the ticket back. An address with
 * no port fails straight away. texts() walks the view tree down to each Compose root and collects
 * the text of every semantics node.
 */
package com.garromex.app

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.coop.CoopInvite
import com.garromex.app.companion.coop.CoopPair
import com.garromex.app.companion.coop.CoopSession
import com.garromex.app.companion.ui.CoopSaveChoice
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import com.garromex.app.companion.ui.theme.AppTheme
import okio.Path.Companion.toPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The Link Partner pair page lists the saves its host offers; one that cannot pair says why. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-xxhdpi")
class CoopSettingsPagesTest {
    /**
     * In this stub only saveChoices returns data. Every other host operation does nothing, and the
     * relay settings are fixed.
     */
    private class Host : CoopPairingHost {
        override val defaultRelay = ""
        override var relayOverride: String? = null
        override val relayOnly = true
        override fun fetchInvite(address: String, result: (Result<String>) -> Unit) {}
        override fun copyLink(link: String) {}
        override fun shareLink(link: String) {}
        /**
         * The test expects two lines from these two saves: "Paired with ALEX" and "Save in the
         * game once first".
         */
        override fun saveChoices(pairs: List<CoopPair>) = listOf(
            CoopSaveChoice("/saves/a.sav".toPath(), "EMERALD A", null, "ALEX"),
            CoopSaveChoice("/saves/b.sav".toPath(), "EMERALD B", null, null),
        )
        override fun startAddressHost(link: () -> String?, address: (String?) -> Unit) {}
        override fun stopAddressHost() {}
    }

    @Test
    fun thePairPageListsTheOfferedSavesAndWhyTheyCannotPair() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric needs ComponentActivity registered in the package manager before it can
        // build it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val pages = CoopSettingsPages({ CoopSession.bind(app, Prefs(app)) }, Host(), {})
        try {
            activity.setContent { AppTheme { val m = rememberGbaTextMetrics(); pages.PairPage(m, m) {} } }
            val want = listOf("Paired with ALEX", "Save in the game once first")
            // The test polls for up to 5 s, sleeping 20 ms each time. Idling the main looper runs
            // work that was posted back from other threads, so the page can recompose with the
            // loaded saves.
            val end = System.currentTimeMillis() + 5_000
            var shown = texts(activity)
            while (!shown.containsAll(want) && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                ShadowLooper.idleMainLooper()
                shown = texts(activity)
            }
            // The failure message lists every text found. Both the reasons and the two save titles
            // must be shown.
            assertTrue(shown.toString(), shown.containsAll(want + listOf("EMERALD A", "EMERALD B")))
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /** A device's address host serves its invite; another fetches it by that address, and an address that does not parse fails at once. */
    @Test
    fun anInviteIsFetchedFromTheAddressHostByItsAddress() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val host = AndroidCoopPairingHost(controller.get()) { Prefs(app) }
        // The ticket is "pdco" followed by 56 'a' characters, 60 characters in all.
        val ticket = "pdco" + "a".repeat(56)
        try {
            val address = java.util.concurrent.LinkedBlockingQueue<String>()
            // The callback may pass null. orEmpty turns it into an empty string, because a
            // LinkedBlockingQueue rejects null.
            host.startAddressHost({ CoopInvite.link(ticket) }) { address.add(it.orEmpty()) }
            // The address names this device's network address, or nothing where it has none; the port is the host's.
            val port = address.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!.substringAfterLast(':', "47321")
            val got = java.util.concurrent.LinkedBlockingQueue<Result<String>>()
            host.fetchInvite("127.0.0.1:$port") { got.add(it) }
            assertEquals(ticket, got.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!.getOrNull())
            // poll() does not wait here. The result must already be in the queue when fetchInvite
            // returns; otherwise poll gives null and the !! fails.
            host.fetchInvite("127.0.0.1") { got.add(it) }
            assertTrue(got.poll()!!.isFailure)
        } finally {
            // The host is stopped in finally so that its port is released even when an assertion
            // fails.
            host.stopAddressHost()
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * Semantics are read unmerged, so every node is visited. A node's Text entries are joined into
     * one string. Nodes that have no Text are skipped.
     */
    private fun texts(activity: ComponentActivity): List<String> {
        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } }
    }
}
