package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudKeys
import com.garromex.app.cloud.CloudLimits
import com.garromex.app.cloud.CloudSync
import com.garromex.app.cloud.CloudVersion
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionConfirm
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionOverlay
import com.garromex.app.companion.ui.OptionSelector
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.OptionTitleWindow

import java.io.File

/**
 * Builds the overlays for the cloud sync option page. prefs and library are functions, so each use
 * reads their current values.
 */
class CloudSettingsPages(
    private val activity: ComponentActivity,
    private val prefs: () -> Prefs,
    private val library: () -> List<File>,
    /** Called once the cloud status changes, after a sign-out or account deletion. */
    private val changed: () -> Unit,
) {
    /** The picker drawn over this page. */
    private sealed class Picker {
        /**
         * Actions for one cloud version of the current game.
         */
        class Version(val v: CloudVersion) : Picker()

        /**
         * Chooses another local game of the same console to receive version v.
         */
        class OtherGame(val v: CloudVersion) : Picker()

        /**
         * Chooses how many older saves the cloud keeps per game.
         */
        object Keep : Picker()
    }

    /** The confirmations and flows drawn over the current option page. */
    @Composable
    fun Overlays(m: GbaTextMetrics, small: GbaTextMetrics) {
        // At most one picker is drawn at a time. Every branch that starts a cloud call clears it
        // first, so the menu closes at once and the callback only sets the error.
        when (val p = picker) {
            is Picker.Version -> {
                val fh = game
                // rom is null when no game is open or this game's ROM isn't on this device. That
                // hides RESTORE and shows the description below.
                val rom = if (fh != null) Cloud.romForKey(fh.gameKey) else null
                val actions = buildList {
                    // RESTORE only for another version of this game, when its ROM is here.
                    if (fh != null && p.v.id != fh.versionId && rom != null) add("RESTORE")
                    add(if (p.v.pinned) "UNPIN" else "PIN")
                    add("USE FOR ANOTHER GAME")
                    add("SAVE TO DOWNLOADS")
                }
                // An empty current value matches none of the actions, so none shows as selected.
                OptionSelector(
                    title = ago(p.v.createdAt),
                    options = actions,
                    currentValue = "",
                    valueToString = ::actionLabel,
                    metrics = m,
                    onSelected = { a ->
                        when (a) {
                            "RESTORE" -> {
                                picker = null
                                // Safe: the guard above made rom non-null.
                                Cloud.copyInto(activity, rom!!, fh!!.gameKey, p.v, null) { outcome ->
                                    error =
                                        if (outcome is CloudSync.Outcome.Downloaded) null
                                        else tr(
                                            "That didn't work. Try again in a moment.",
                                        )
                                }
                            }
                            "PIN", "UNPIN" -> {
                                picker = null
                                // This asks for the opposite of the pinned state captured when the
                                // picker opened. Success just clears the error.
                                Cloud.query(
                                    { it.api.pin(p.v.id, !p.v.pinned) },
                                    onDone = { _, reason ->
                                        error =
                                            if (reason == null) null else reasonText(reason)
                                    },
                                )
                            }
                            "USE FOR ANOTHER GAME" -> {
                                // The picker is replaced, not cleared, so the game chooser works
                                // on the same version p.v.
                                picker = Picker.OtherGame(p.v)
                            }
                            "SAVE TO DOWNLOADS" -> {
                                picker = null
                                Cloud.saveToDownloads(activity, p.v) { outcome ->
                                    error =
                                        if (outcome is CloudSync.Outcome.Downloaded) null
                                        else tr(
                                            "That didn't work. Try again in a moment.",
                                        )
                                }
                            }
                        }
                    },
                    onBack = { picker = null },
                    description =
                        if (rom == null)
                            "This game isn't on this device: RESTORE works where it is"
                        else null,
                )
            }
            is Picker.OtherGame -> {
                val fh = game
                // Only games of the same console whose cached key differs from this game's are
                // offered. With no current game the list is empty and the notice below is shown
                // instead.
                val choices = library().filter {
                    fh != null && CloudKeys.cached(activity, it) != fh.gameKey &&
                        Cloud.platformOf(it) == fh.platform
                }
                // fh is checked again here so the selector's callbacks can use it without null
                // checks.
                if (fh != null && choices.isNotEmpty()) {
                    OptionSelector(
                        title = tk("USE FOR ANOTHER GAME"),
                        options = choices,
                        currentValue = choices.first(),
                        valueToString = { f ->
                            GameTitles.label(activity, prefs(), f)
                        },
                        metrics = m,
                        onSelected = { f ->
                            picker = null
                            Cloud.copyInto(activity, f, fh.gameKey, p.v, null) { outcome ->
                                error =
                                    if (outcome is CloudSync.Outcome.Downloaded) null
                                    else tr(
                                        "That didn't work. Try again in a moment.",
                                    )
                            }
                        },
                        onBack = { picker = null },
                        description =
                            "It becomes that game's newest save, here and in the cloud; its old one is backed up and kept",
                    )
                } else {
                    // This one-button notice closes on confirm or back. cancelLabel = null leaves
                    // no cancel button.
                    OptionConfirm(
                        title = tk("USE FOR ANOTHER GAME"),
                        message =
                            tr("No other game on this device of the same console."),
                        confirmLabel = tk("OK"),
                        metrics = m,
                        onConfirm = { picker = null },
                        onBack = { picker = null },
                        cancelLabel = null,
                    )
                }
            }
            // Keep is an object, so it is matched without is.
            Picker.Keep -> {
                OptionSelector(
                    title = tk("BACKUPS PER GAME"),
                    options = CloudLimits.KEEP_CHOICES,
                    currentValue = keep,
                    valueToString = { n -> "$n" },
                    metrics = m,
                    onSelected = { n ->
                        picker = null
                        Cloud.query({ it.api.setKeepVersions(n) }) { _, reason ->
                            if (reason == null) keep = n else error = reasonText(reason)
                        }
                    },
                    onBack = { picker = null },
                    description =
                        "Older saves past this are deleted from the cloud; pinned ones stay",
                )
            }
            null -> { }
        }
        // This is separate from the picker above, so a confirmation and a picker can be drawn
        // together, the confirmation on top.
        when (val c = confirm) {
            Confirm.Delete -> {
                // The account goes only once DELETE is typed.
                OptionOverlay(onDismiss = { confirm = null }) {
                    Column {
                        // The title sits in its own window above the body window.
                        OptionTitleWindow(tk("DELETE CLOUD DATA?"), m)
                        OptionListWindow(m, Modifier.fillMaxWidth()) {
                            val pad = m.u * 4
                            Column(
                                verticalArrangement = Arrangement.spacedBy(pad),
                                modifier = Modifier.padding(pad),
                            ) {
                                GbaText(
                                    tr("Every save and older save in the cloud is deleted, then the account. This can't be undone. The saves on your devices stay. Type DELETE to go on."),
                                    OptionColors.label,
                                    OptionColors.labelShadow,
                                    small,
                                    maxLines = 6,
                                )
                                // Nothing is sent while typing. The text only gates the DELETE
                                // button below.
                                OptionTextField(
                                    value = deleteWord,
                                    onValueChange = { deleteWord = it },
                                    metrics = m,
                                    defaultText = "DELETE",
                                )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(pad),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    OptionButton(
                                        label = tk("CANCEL"),
                                        metrics = m,
                                        onClick = { confirm = null },
                                    )
                                    OptionButton(
                                        label = tk("DELETE"),
                                        metrics = m,
                                        danger = true,
                                        enabled = deleteWord.trim() == "DELETE",
                                        onClick = {
                                            confirm = null
                                            Cloud.deleteAccount { reason ->
                                                error =
                                                    if (reason == null) null
                                                    else reasonText(reason)
                                                // This runs on success and failure alike, so the
                                                // caller re-reads the cloud status either way.
                                                changed()
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Confirm.SignOut -> {
                OptionConfirm(
                    title = tk("SIGN OUT?"),
                    message =
                        tr("This device stops syncing. Its saves stay, and the cloud keeps yours."),
                    confirmLabel = tk("SIGN OUT"),
                    metrics = m,
                    onConfirm = {
                        confirm = null
                        Cloud.signOut()
                        changed()
                    },
                    onBack = { confirm = null },
                )
            }
            Confirm.SendSettings -> {
                OptionConfirm(
                    title = tk("SEND YOUR SETTINGS?"),
                    message =
                        tr("Your settings, buttons, hotkeys and cheats replace the ones in the cloud. Sign-ins and keys never go."),
                    confirmLabel = tk("SEND"),
                    metrics = m,
                    onConfirm = {
                        confirm = null
                        Cloud.query({ it.api.putSettings(SettingsFile.exportText(activity), "1.7.1-beta.2") }) { _, reason ->
                            error = reason?.let(::reasonText)
                            if (reason == null) notice =
                                tr("Settings sent. On another device, open CLOUD SYNC and pick USE CLOUD SETTINGS.")
                            // Settings are reloaded whether or not the send worked, so the page
                            // shows what the server holds.
                            loadSettings()
                        }
                    },
                    onBack = { confirm = null },
                )
            }
            is Confirm.UseSettings -> {
                OptionConfirm(
                    title = tk("USE THE CLOUD'S SETTINGS?"),
                    message = tr(
                        "Every setting here becomes the one from {0}, then the app starts again. This device's sign-ins, keys and cloud setup stay.",
                        c.s.deviceName,
                    ),
                    confirmLabel = tk("USE THEM"),
                    metrics = m,
                    onConfirm = {
                        confirm = null
                        useCloudSettings()
                    },
                    onBack = { confirm = null },
                )
            }
            is Confirm.RemoveDevice -> {
                OptionConfirm(
                    title = tk("REMOVE THIS DEVICE?"),
                    message = tr(
                        "{0} is signed out of your cloud at once. Its saves on that device stay.",
                        c.d.name,
                    ),
                    confirmLabel = tk("REMOVE"),
                    metrics = m,
                    onConfirm = {
                        confirm = null
                        Cloud.query({ it.api.revoke(c.d.did) }) { _, reason ->
                            error = reason?.let(::reasonText)
                            // The device list is reloaded on both outcomes, so a failed removal
                            // still shows the current list.
                            loadDevices()
                        }
                    },
                    onBack = { confirm = null },
                )
            }
            null -> { }
        }
    }
}
