package com.garromex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudException
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.PageHint

class CloudSettingsPages (
    private val changed: () -> Unit
) {
    /**
     * The second-factor step: a six-digit field for the authenticator code and CANCEL/OK buttons.
     * CANCEL drops the pending factor; OK sends the code and, once it is accepted, finishes the sign-in.
     */
    @Composable
    private fun SecondFactorPage(metrics: GbaTextMetrics, panel: GbaTextMetrics) {
        PageHint(tr("This account has an authenticator app. Type the 6-digit code it shows now."),
            metrics, panel)
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(metrics.u * 4f),
                verticalArrangement = Arrangement.spacedBy(metrics.u * 4f),
                horizontalAlignment = Alignment.Start) {
                // Typed or pasted text keeps only digits, cut to six, and any shown error clears
                // on each edit.
                OptionTextField(
                    value = code,
                    onValueChange = { typed ->
                        code = typed.filter { it.isDigit() }.take(6)
                        error = null
                    },
                    metrics = metrics,
                    placeholder = "123456",
                    numeric = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 4f),
                    verticalAlignment = Alignment.Top) {
                    // Disabled while busy, so the pending factor is not dropped during a check.
                    OptionButton(tk("CANCEL"), metrics,
                        onChoose = {
                            Cloud.cancelSecondFactor()
                            code = ""
                            error = null
                        },
                        enabled = !busy)
                    // Busy is raised before the call and lowered in the callback, so OK stays
                    // disabled while a check is pending. It is also disabled until exactly six
                    // digits are typed.
                    OptionButton(tk(if (busy) "CHECKING…" else "OK"), metrics,
                        onChoose = {
                            busy = true
                            Cloud.finishSecondFactor(code) { failure ->
                                busy = false
                                // A null failure means success and clears the error. A refused
                                // code gets its own hint, and every other reason goes through
                                // reasonText.
                                error = failure?.let {
                                    if (it == CloudException.Reason.REFUSED) tr("That code didn't work. Type the one it shows now.")
                                    else reasonText(it)
                                }
                                // The code is cleared only on success. After a failure the typed
                                // digits stay so they can be corrected.
                                if (failure == null) {
                                    code = ""
                                    afterSignIn(null)
                                }
                            }
                        },
                        primary = true,
                        enabled = !busy && code.length == 6)
                }
                error?.let { GbaText(it.uppercase(), OptionColors.value, OptionColors.valueShadow, panel, maxLines = 3) }
            }
        }
    }
}
