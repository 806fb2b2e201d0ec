package com.garromex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudVersion
import com.garromex.app.cloud.VersionKind
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.GroupedRows
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.PageHint
import com.garromex.app.companion.ui.SettingRow

internal class CloudSettingsPages(private val changed: () -> Unit) {

    enum class Page { HOME, CODE, ADD_DEVICE, SAVES, GAME, DEVICES, FRIENDS }

    // The choice dialog currently open on the game page, if any.
    private sealed class Picker {
        class Version(val v: CloudVersion) : Picker()
        class OtherGame(val v: CloudVersion) : Picker()
        object Keep : Picker()
    }

    @Composable
    private fun SavesPage(compact: GbaTextMetrics, body: GbaTextMetrics) {
        // Keyed on Unit, so heads reload each time this page enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { loadHeads() }
        val list = heads
        val tags = Cloud.tags
        OptionListWindow(compact, Modifier.fillMaxWidth()) {
            when {
                // When heads are null, a load error replaces the loading text; the text may run to
                // three lines.
                list == null -> GbaText(error?.uppercase() ?: tr("LOADING…"), modifier = Modifier.padding(compact.u * 4), color = OptionColors.muted, shadow = OptionColors.mutedShadow, metrics = body, maxLines = 3)
                list.isEmpty() -> GbaText(tr("NO SAVES IN THE CLOUD YET"), modifier = Modifier.padding(compact.u * 4), color = OptionColors.muted, shadow = OptionColors.mutedShadow, metrics = body)
                else -> {
                    // Most recently updated first.
                    val rows = list
                        .sortedByDescending { it.updatedAt }
                        .map { h ->
                            val here = Cloud.romForKey(h.gameKey)
                            // CONFLICT is flagged only when this device has the ROM and its tag,
                            // looked up by absolute path, says so.
                            val conflict = here != null && tags[here.absolutePath] == Cloud.Tag.CONFLICT
                            // Clicking clears versions first, so the game page shows LOADING
                            // instead of the previous game's list until loadVersions fills it.
                            SettingRow(
                                title = h.title.ifBlank { tk("A GAME") },
                                value = ago(h.updatedAt),
                                flag = if (conflict) tk("CONFLICT") else null,
                                onClick = {
                                    game = h; versions = null; page = Page.GAME; loadVersions(h)
                                },
                                summary = listOfNotNull(
                                    tr("From {0}", h.deviceName),
                                    playTime(h.summary?.playMinutes),
                                    achievementCounts[h.gameKey]
                                        ?.counts?.let { tr("{0}/{1} achievements", it.unlocked, it.total) },
                                    if (here == null) tr("Not on this device") else null,
                                ).joinToString(separator = " · "),
                                locked = true)
                        }
                    // The clicked index is passed back to that row's own onClick.
                    GroupedRows(rows, compact, -1, { rows[it].onClick() })
                }
            }
        }
    }

    @Composable
    private fun GamePage(compact: GbaTextMetrics, body: GbaTextMetrics) {
        // With no game selected the page draws nothing.
        val h = game ?: return
        PageHint(tr("The newest save is first. RESTORE makes an older one the newest, on every device; the one it replaces stays here. Conflict copies are kept {0} days.", 30), compact, body)
        // An error takes precedence over a notice.
        (error ?: notice)?.let {
            GbaText(it.uppercase(), modifier = Modifier.padding(bottom = compact.u * 4),
                color = OptionColors.value, shadow = OptionColors.valueShadow, metrics = body, maxLines = 3)
        }
        val list = versions
        OptionListWindow(compact, Modifier.fillMaxWidth()) {
            // No error text is shown inside the window; any error appears in the line above it.
            if (list == null) GbaText(tr("LOADING…"), modifier = Modifier.padding(compact.u * 4), color = OptionColors.muted, shadow = OptionColors.mutedShadow, metrics = body)
            else {
                val rows = list.map { v ->
                    SettingRow(
                        title = ago(v.createdAt),
                        value = if (v.id == h.versionId) tk("NEWEST") else null,
                        flag = when {
                            // Only one flag fits, so a conflict copy outranks a pin, and a pin
                            // outranks the kind label.
                            v.kind == VersionKind.CONFLICT -> tk("CONFLICT")
                            v.pinned -> tk("PINNED")
                            v.kind == VersionKind.RESTORED -> tk("RESTORED")
                            v.kind == VersionKind.UPLOADED -> tk("UPLOADED")
                            v.kind == VersionKind.EDITED -> tk("EDITED")
                            else -> null
                        },
                        onClick = { picker = Picker.Version(v) },
                        summary = listOfNotNull(
                            tr("From {0}", v.deviceName),
                            playTime(v.summary?.playMinutes),
                            v.summary?.badges?.let { tr("{0} badges", it) },
                        ).joinToString(separator = " · "))
                }
                GroupedRows(rows, compact, -1, { rows[it].onClick() })
            }
        }
    }

}
