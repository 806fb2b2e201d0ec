package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.PageHint
import java.io.File

// FirstSyncPage relies on these members, declared with the rest of the class:
//   private var firstSync: Cloud.FirstSync?
//   internal var error: String?
//   private val notice: String?
//   private fun setConfirm(confirm: Confirm)
//   private val cloudSettings: CloudSettings?
//   private fun loadSettings()
//   companion object (Companion)
//   private abstract class Confirm
class CloudSettingsPages(
    private val activity: ComponentActivity,
    private val library: () -> List<File>,
    /** Step away without moving anything. */
    private val leave: () -> Unit,
    /** Called when the library may have changed. */
    private val changed: () -> Unit,
) {

        @Composable
        private fun FirstSyncPage(heading: GbaTextMetrics, body: GbaTextMetrics) {
            // Work out what the first sync would do, before anything moves.
            LaunchedEffect(Unit) {
                // Runs once when the page enters composition. The callback sets both fields
                // together, so a null reason clears any earlier error.
                Cloud.previewFirstSync(activity, library()) { sync, reason ->
                    firstSync = sync
                    error = reason?.let { reasonText(it) }
                }
            }
            PageHint(
                tr("Before anything moves, here is what your first sync on this device will do. Nothing is overwritten: where a game differs here and in the cloud, you pick when it starts."),
                heading, body,
            )
            OptionListWindow(heading, Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(heading.u * 4),
                    verticalArrangement = Arrangement.spacedBy(heading.u * 3),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Copied into a local so the smart cast to non-null holds; firstSync is a
                    // mutable property and could change between reads.
                    val sync = firstSync
                    // Until the preview answers there are no counts and no buttons, so the sync
                    // cannot start before the user has seen what it will do. A failed preview
                    // keeps showing its reason here instead of the waiting text.
                    if (sync == null) {
                        GbaText(
                            text = error?.uppercase() ?: tr("LOOKING AT YOUR GAMES…"),
                            color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                            metrics = body, maxLines = 3,
                        )
                    } else {
                        GbaText(
                            text = tr("GOING UP TO THE CLOUD: {0}", sync.up),
                            color = OptionColors.label, shadow = OptionColors.labelShadow,
                            metrics = heading,
                        )
                        GbaText(
                            text = tr("COMING DOWN FROM THE CLOUD: {0}", sync.down),
                            color = OptionColors.label, shadow = OptionColors.labelShadow,
                            metrics = heading,
                        )
                        GbaText(
                            text = tr("ALREADY THE SAME: {0}", sync.same),
                            color = OptionColors.label, shadow = OptionColors.labelShadow,
                            metrics = heading,
                        )
                        // Differing games are highlighted only when there is at least one, since
                        // each of them needs a choice from the user.
                        GbaText(
                            text = tr("DIFFERENT, YOU PICK WHEN EACH STARTS: {0}", sync.differ),
                            color = if (sync.differ > 0) OptionColors.value else OptionColors.label,
                            shadow = if (sync.differ > 0) OptionColors.valueShadow else OptionColors.labelShadow,
                            metrics = heading,
                        )
                        GbaText(
                            text = tr("A save that comes down is backed up here first."),
                            color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                            metrics = body, maxLines = 2,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(heading.u * 4),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // leave steps away without starting or moving anything.
                            OptionButton(tk("NOT NOW"), heading, onActivate = leave)
                            // changed() runs right after the sync is started and again from the
                            // callback handed to confirmFirstSync, so the library is refreshed on
                            // both occasions.
                            OptionButton(
                                label = tk("START SYNC"), metrics = heading, primary = true,
                                onActivate = {
                                    Cloud.confirmFirstSync(activity, library()) { changed() }
                                    changed()
                                },
                            )
                        }
                    }
                }
            }
            // Cloud settings only replace these once the user confirms.
            LaunchedEffect(Unit) { loadSettings() }
            Spacer(Modifier.height(heading.u * 4))
            OptionListWindow(heading, Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(heading.u * 4),
                    verticalArrangement = Arrangement.spacedBy(heading.u * 3),
                    horizontalAlignment = Alignment.Start,
                ) {
                    GbaText(
                        tr("SETTINGS"), OptionColors.label, OptionColors.labelShadow, heading,
                    )
                    // Read once so the enabled flag and the click handler both see the same value;
                    // the handler still null-checks because it runs later.
                    val settings = cloudSettings
                    GbaText(
                        text = if (settings != null) {
                            // The age is lowercased because it sits in the middle of a sentence.
                            tr(
                                "Settings from {0}, {1}: take them here before your saves if you like.",
                                settings.deviceName,
                                ago(settings.updatedAt).lowercase(),
                            )
                        } else {
                            tr("No settings in the cloud yet")
                        },
                        color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                        metrics = body,
                        maxLines = 3,
                    )
                    (error ?: notice)?.let {
                        // error wins over notice, and the same error that the preview sets also
                        // shows here, so a preview failure appears in both windows.
                        GbaText(
                            it.uppercase(), OptionColors.value, OptionColors.valueShadow,
                            body, maxLines = 3,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(heading.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Goes through a confirmation and never applies the settings directly, in
                        // line with settings only being replaced once the user confirms.
                        OptionButton(
                            label = tk("USE CLOUD SETTINGS"), metrics = heading,
                            enabled = settings != null,
                            onActivate = {
                                settings?.let { setConfirm(Confirm.UseSettings(it)) }
                            },
                        )
                        // Always enabled, because sending does not depend on anything already
                        // being in the cloud.
                        OptionButton(
                            label = tk("SEND MY SETTINGS"), metrics = heading,
                            onActivate = { setConfirm(Confirm.SendSettings) },
                        )
                    }
                }
            }
        }
}
