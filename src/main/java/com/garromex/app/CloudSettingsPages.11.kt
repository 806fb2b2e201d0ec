package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.cloud.Cloud
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.GroupedRows
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.SettingRow
import kotlin.comparisons.compareBy

// This file shows part of the CloudSettingsPages class: the devices page, with its
// rename field, save button, error line and the list of linked devices.
// Members used here but declared in other parts:
//   private fun getError(): String?
//   fun setError(s: String?)
//   private fun getDevices(): List<CloudDevice>?
//   private fun setConfirm(confirm: Confirm)
//   private fun getRenameTo(): String
//   private fun setRenameTo(s: String)
//   private fun loadDevices()
//   companion object Companion
//   private abstract class Confirm
internal class CloudSettingsPages(private val activity: ComponentActivity, private val prefs: () -> Prefs, private val changed: () -> Unit) {

        @Composable
    private fun DevicesPage(metrics: GbaTextMetrics, bodyMetrics: GbaTextMetrics) {
        // Keyed on Unit, so the list is fetched once each time this page enters composition, not
        // on every recomposition.
        LaunchedEffect(Unit) { loadDevices() }
        OptionListWindow(metrics, Modifier.fillMaxWidth().padding(bottom = metrics.u * 4)) {
            Column(
                Modifier.padding(metrics.u * 4),
                verticalArrangement = Arrangement.spacedBy(metrics.u * 2),
                horizontalAlignment = Alignment.Start,
            ) {
                GbaText(tr("THIS DEVICE'S NAME"), color = OptionColors.label, shadow = OptionColors.labelShadow, metrics = metrics)
                // Input is cut to 40 characters, so a longer paste keeps only its first 40.
                OptionTextField(renameTo, { renameTo = it.take(40) }, metrics = metrics)
                // Enabled only for a non-blank name that differs from the current one. The trimmed
                // name is saved locally before the server call, and the list reloads after the
                // reply whether or not it failed.
                OptionButton(
                    tk("SAVE NAME"), metrics = metrics,
                    enabled = renameTo.isNotBlank() && renameTo != Cloud.deviceName(activity),
                    onClick = {
                        prefs().cloudDeviceName = renameTo.trim()
                        // The server is told the new name together with the app version.
                        Cloud.query({ cloud -> cloud.api.renameDevice(renameTo.trim(), "1.7.1-beta.2") }) { _, reason ->
                            error = reason?.let(::reasonText); loadDevices()
                        }
                    },
                )
            }
        }
        // A successful rename sets error back to null, which hides this line.
        error?.let {
            GbaText(it.uppercase(), OptionColors.value,
                OptionColors.valueShadow, bodyMetrics, Modifier.padding(metrics.u * 4), 3)
        }
        val thisId = Cloud.thisDeviceId()
        // Copied to a local val so the null check below can smart-cast it.
        val deviceList = devices
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            // Null means loading. An empty list shows no rows. A device with no lastSeen counts as
            // 0, so it sorts after seen ones in its group.
            if (deviceList == null) {
                GbaText(tr("LOADING…"), color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                    metrics = bodyMetrics, modifier = Modifier.padding(metrics.u * 4))
            } else {
                // Active devices first, then the most recently seen ones.
                val rows = deviceList.sortedWith(compareBy({ it.revoked }, { -(it.lastSeen ?: 0L) })).map { device ->
                    SettingRow(
                        label = device.name.ifBlank { device.model },
                        selected = if (device.revoked) tk("REMOVED") else device.lastSeen?.let(::ago),
                        badge = if (device.did == thisId) tk("THIS DEVICE") else null,
                        enabled = !device.revoked && device.did != thisId,
                        detail = listOf(device.model, device.platform.uppercase(), device.appVersion)
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        onClick = { confirm = Confirm.RemoveDevice(device) },
                    )
                }
                // A tap runs the row's onClick, which only asks for confirmation. Removed devices
                // and this device are disabled rows.
                GroupedRows(rows, metrics, -1, { i -> rows[i].onClick() })
            }
        }
    }


}
