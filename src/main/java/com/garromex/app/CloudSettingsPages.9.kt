package com.garromex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.garromex.app.cloud.DeviceInfo
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.PageHint

class CloudSettingsPages(
    private val changed: () -> Unit) {

    enum class Page { HOME, CODE, ADD_DEVICE, SAVES, GAME, DEVICES, FRIENDS }
    var page by mutableStateOf(Page.HOME)

    private var error by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)
    private var code by mutableStateOf("")
    private var waiting by mutableStateOf<DeviceInfo?>(null)

    // Add-device page: enter the code shown on the new device, look it up, then
    // approve or decline the device that is waiting with that code.
    @Composable
    private fun AddDevicePage(metrics: GbaTextMetrics, mutedMetrics: GbaTextMetrics) {
        PageHint(
            tr("On the new device, open CLOUD SYNC and pick USE A CODE. Type the code it " +
                "shows here. Only approve a code that's on your own device's screen right now."),
            metrics, mutedMetrics)
        OptionListWindow(
            metrics,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding(metrics.u * 4),
                verticalArrangement = Arrangement.spacedBy(metrics.u * 4),
            ) {
                // The delegated state property can't be smart-cast, so a local copy lets the else
                // branch use it as non-null.
                val waitingDevice = waiting
                if (waitingDevice == null) {
                    OptionTextField(
                        value = code,
                        onValueChange = remember(this@CloudSettingsPages) {
                            {
                                value: String ->
                                code = value.uppercase().take(9)
                                // Any edit clears the previous lookup error so it doesn't linger
                                // against a new code.
                                error = null
                            }
                        },
                        metrics = metrics,
                        placeholder = "XXXX-XXXX",
                        singleLine = true,
                    )
                    // The lookup needs exactly eight letters or digits; the dash doesn't count.
                    val typed = code.count { it.isLetterOrDigit() }
                    OptionButton(
                        tk(if (busy) "LOOKING…" else "LOOK UP"),
                        metrics,
                        onClick = remember(this@CloudSettingsPages) {
                            {
                                // While busy, the button stays disabled, so a second lookup can't
                                // start before the first one answers.
                                busy = true
                                Cloud.lookUpLink(code) { found, failure ->
                                    busy = false
                                    // A found device switches this page to the approve-or-decline
                                    // view on the next recomposition.
                                    waiting = found
                                    error = if (failure == null) null
                                        // REFUSED means no device is waiting with this code.
                                        else if (failure == CloudException.Reason.REFUSED)
                                            tr("No device is waiting with that code")
                                        else reasonText(failure)
                                }
                            }
                        },
                        selected = true,
                        enabled = !busy && typed == 8,
                    )
                } else {
                    GbaText(tr("THIS DEVICE WANTS TO JOIN YOUR CLOUD"), OptionColors.label, OptionColors.labelShadow, metrics)
                    GbaText(waitingDevice.name.uppercase(), OptionColors.value, OptionColors.valueShadow, metrics)
                    // A null model or an empty version is left out; a model "X" with version "2.1"
                    // reads "X  GarroMex 2.1".
                    val detail = listOfNotNull(
                        waitingDevice.model,
                        waitingDevice.appVersion.takeIf { it.isNotEmpty() }?.let { "GarroMex $it" },
                    ).joinToString("  ")
                    GbaText(detail, OptionColors.muted, OptionColors.mutedShadow, mutedMetrics)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OptionButton(
                            tk("DECLINE"),
                            metrics,
                            onClick = remember(this@CloudSettingsPages) {
                                {
                                    // Declining resets the page and goes home whatever the
                                    // outcome, so a failure here is never shown.
                                    Cloud.answerLink(code, false) {
                                        waiting = null
                                        code = ""
                                        page = Page.HOME
                                    }
                                }
                            },
                        )
                        OptionButton(
                            tk("APPROVE"),
                            metrics,
                            onClick = remember(this@CloudSettingsPages) {
                                {
                                    // On failure the waiting device and code are kept, so the
                                    // error shows under the same device and APPROVE can be pressed
                                    // again.
                                    Cloud.answerLink(code, true) { failure ->
                                        error = failure?.let { reasonText(it) }
                                        if (failure == null) {
                                            waiting = null
                                            code = ""
                                            page = Page.HOME
                                        }
                                    }
                                }
                            },
                            selected = true,
                        )
                    }
                }
                // Errors from lookup and approval share this line and show in both views.
                error?.let {
                    GbaText(it.uppercase(), OptionColors.value, OptionColors.valueShadow, mutedMetrics, maxLines = 3)
                }
            }
        }
    }
}
