package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.cloud.Cloud
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import java.io.File
import java.util.Locale

class CloudSettingsPages(
    private val activity: ComponentActivity,
    private val library: () -> List<File>
) {
    /** Account page content: the signed-in account, this device, the sync status and a sync button. */
    @Composable
    private fun accountPageContent(
        metrics: GbaTextMetrics,
        status: Cloud.Status,
        syncRowMetrics: GbaTextMetrics,
        pages: CloudSettingsPages,
        prefs: Prefs
    ) {
        // One padding unit count, scaled by metrics.u, sets the column's side inset, the button
        // row's vertical gap and the button spacing.
        val pad = 4
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(horizontal = metrics.u * pad, vertical = metrics.u * 2)
        ) {
            GbaText(
                tr("SIGNED IN AS"), OptionColors.label, OptionColors.labelShadow,
                metrics
            )
            // Locale.ROOT keeps the uppercasing the same on every device locale. With no email,
            // the translated placeholder is shown instead.
            GbaText(
                (status.email ?: tr("YOUR ACCOUNT")).uppercase(Locale.ROOT), OptionColors.value,
                OptionColors.valueShadow, metrics
            )
            GbaText(
                tr("THIS DEVICE: {0}", status.deviceName.uppercase(Locale.ROOT)), OptionColors.muted,
                OptionColors.mutedShadow, syncRowMetrics
            )
            // A reported problem switches the status line to the value colours. Up to three lines
            // are allowed so a longer message can wrap.
            GbaText(
                pages.statusLine(),
                if (status.problem != null) OptionColors.value else OptionColors.muted,
                if (status.problem != null) OptionColors.valueShadow else OptionColors.mutedShadow,
                syncRowMetrics, maxLines = 3
            )

            Row(
                modifier = Modifier.padding(vertical = metrics.u * pad),
                horizontalArrangement = Arrangement.spacedBy(metrics.u * pad),
                verticalAlignment = Alignment.Top
            ) {
                // The library list is read at click time, so each sync gets the current files. The
                // button stays highlighted only while idle and with cloudSyncSaves on.
                OptionButton(
                    label = tk(if (status.busy) "SYNCING…" else "SYNC NOW"),
                    metrics = metrics,
                    onClick = { Cloud.syncLibrary(pages.activity, pages.library()) },
                    enabled = true,
                    selected = !status.busy && prefs.cloudSyncSaves
                )
            }
        }
    }

}
