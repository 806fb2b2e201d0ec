package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.times
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudAuth
import com.garromex.app.cloud.GoogleSignIn
import com.garromex.app.cloud.LinkTicket
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.PageHint
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class CloudSettingsPages(
    private val activity: ComponentActivity,
    private val changed: () -> Unit,
) {
    // which page is showing.
    enum class Page { HOME, CODE, ADD_DEVICE, SAVES, GAME, DEVICES, FRIENDS }

    

    

    @Composable
    private fun SignInPage(small: GbaTextMetrics, text: GbaTextMetrics) {
        // A pending second factor replaces the whole sign-in page.
        if (Cloud.secondFactor != null) { SecondFactorPage(small, text); return }
        val scope = rememberCoroutineScope()
        PageHint(tr("Keep every game's save in the cloud and pick up where you left off on any device. Cloud sync is invite only while it's tested."), small, text)
        OptionListWindow(small, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(4 * small.u), verticalArrangement = Arrangement.spacedBy(4 * small.u)) {
                // google sign-in only where it can work
                if (GoogleSignIn.possible(Cloud.endpoints().webClientId)) {
                    OptionButton(tk(if (busy) "SIGNING IN…" else "SIGN IN WITH GOOGLE"), small, selected = true, enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = { error = null; busy = true; scope.launch { signInWithGoogle(this@CloudSettingsPages) } })
                }
                // the no-keyboard path
                OptionButton(tk("USE A CODE"), small, enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = { newCode() })
                GbaText(tr("A code works without a keyboard or a Google account: scan it with your phone, or type it on a device that's already signed in."), small = text, color = OptionColors.muted, shadow = OptionColors.mutedShadow, sidePadding = 4)
                error?.let { GbaText(it.uppercase(), small = text, color = OptionColors.value, shadow = OptionColors.valueShadow, sidePadding = 4) }
            }
        }
    }

    // ==== the link-code sign-in ====
    // Requests a code and polls until the sign-in lands or the ticket ends.

    private fun newCode() {
        // Clear old flags and the ticket first; nulling the ticket also makes any earlier poller
        // stop, since it compares by identity.
        error = null; ticketEnded = false; ticketFull = false
        ticket = null; page = Page.CODE
        Cloud.startLink(activity) { t, fail ->
            ticket = t
            // A failure with no reason still marks the ticket ended but leaves error null.
            if (t == null) { error = fail?.let { reasonText(it) }; ticketEnded = true }
            else startPolling(t)
        }
    }

    private fun startPolling(t: LinkTicket) {
        val worker = Thread({
            while (ticket === t && page == Page.CODE) {
                Thread.sleep(3_000)
                // Checked again after the sleep so a ticket dropped in the meantime is never
                // polled.
                if (ticket !== t || page != Page.CODE) break // backed out, or a newer code took over
                val done = CountDownLatch(1)
                var state: CloudAuth.LinkState? = null
                Cloud.pollLink(t) { state = it; done.countDown() }
                // If no reply comes within 30 seconds, state stays null and the loop polls again,
                // so one cycle takes 3 seconds plus at most 30.
                done.await(30, TimeUnit.SECONDS)
                // State is only changed on the UI thread, and each branch re-checks the ticket
                // because a newer code may have replaced it during the poll.
                activity.runOnUiThread {
                    when (state) {
                        CloudAuth.LinkState.SIGNED_IN -> if (ticket === t) { ticket = null; page = Page.HOME; afterSignIn(null) }
                        CloudAuth.LinkState.EXPIRED, CloudAuth.LinkState.SPENT -> if (ticket === t) ticketEnded = true
                        CloudAuth.LinkState.FULL -> if (ticket === t) ticketFull = true
                        CloudAuth.LinkState.PENDING -> if (ticket === t) ticketFull = false
                        null -> {}
                    }
                }
                // keep polling while the ticket is pending, full or unanswered; any other reply ends it
                if (state == CloudAuth.LinkState.PENDING || state == CloudAuth.LinkState.FULL || state == null) continue
                // Signed in, expired or spent ends this worker.
                return@Thread
            }
        }, "garromex-cloud-link")
        // Daemon, so the poller never holds the JVM open by itself.
        worker.isDaemon = true
        worker.start()
    }

}
