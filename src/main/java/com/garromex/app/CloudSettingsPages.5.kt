package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudException
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.CoopQrCode
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.PageHint
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import java.io.File
import java.util.Locale

class CloudSettingsPages(
    private val activity: ComponentActivity,
    private val library: () -> List<File>,
    private val changed: () -> Unit,
) {
    /**
     * Held as Compose state so pages reading it recompose when it is set or cleared.
     */
    private var firstSync by mutableStateOf<Cloud.FirstSync?>(null)

    // Shows the link code with its QR code, or the state of the ticket when there is none to show.
    @Composable
    private fun CodePage(metrics: GbaTextMetrics, metrics1: GbaTextMetrics) {
        val ticket = getTicket()
        val s = tr("On your phone, scan this or open garromex.com/link and sign in. Or on a signed-in GarroMex, open CLOUD SYNC > ADD A DEVICE and type the code.")
        PageHint(s, metrics, metrics1)
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            val f = 4f
            Column(
                Modifier.fillMaxWidth().padding(metrics.u * f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An ended ticket is checked before its code is shown, so a stale code never stays
                // on screen even while the ticket object is still present.
                if (ticket != null && !getTicketEnded()) {
                    CoopQrCode(ticket.url, metrics)
                    Spacer(Modifier.height(metrics.u * f))
                    GbaText(
                        ticket.code,
                        OptionColors.value,
                        OptionColors.valueShadow,
                        rememberGbaTextMetrics(2.5f),
                    )
                    // The code and QR stay visible while the account is full, since this device is
                    // still waiting to be let in once a slot frees up.
                    if (getTicketFull()) {
                        GbaText(
                            tr("YOUR ACCOUNT HAS NO ROOM FOR ANOTHER DEVICE. REMOVE ONE UNDER DEVICES ON THE WEB AND THIS ONE SIGNS IN BY ITSELF."),
                            OptionColors.value,
                            OptionColors.valueShadow,
                            metrics1,
                            maxLines = 3,
                        )
                    } else {
                        GbaText(
                            tr("WAITING FOR YOUR OK\u2026"),
                            OptionColors.muted,
                            OptionColors.mutedShadow,
                            metrics1,
                        )
                    }
                } else if (getTicketEnded()) {
                    val error = getError()
                    // Locale.ROOT keeps the uppercased error the same on every device locale, such
                    // as a Turkish one, to match the all-caps text around it.
                    val s2 = if (error != null) error.uppercase(Locale.ROOT) else tr("THIS CODE ENDED. GET A NEW ONE.")
                    GbaText(
                        s2,
                        OptionColors.value,
                        OptionColors.valueShadow,
                        metrics1,
                        maxLines = 3,
                    )
                    Spacer(Modifier.height(metrics.u * f))
                    val s3 = tk("NEW CODE")
                    OptionButton(
                        s3,
                        metrics,
                        remember(this) { { newCode() } },
                        enabled = true,
                    )
                } else {
                    // No ticket and nothing ended means the request for a code is still in flight.
                    GbaText(
                        tr("GETTING A CODE\u2026"),
                        OptionColors.muted,
                        OptionColors.mutedShadow,
                        metrics1,
                    )
                }
            }
        }
    }

    // Runs after a sign-in attempt. A non-null reason means it failed and nothing changes;
    // otherwise the library is synced unless a first sync is still pending.
    private fun afterSignIn(why: CloudException.Reason?) {
        // A failed sign-in leaves firstSync as it was, so a pending first-sync choice is not lost.
        if (why != null) return
        firstSync = null
        changed()
        // The library list is read only here, right before a sync, and not at all while a first
        // sync still waits for its choice.
        if (!Cloud.firstSyncPending()) Cloud.syncLibrary(activity, library())
    }

}
