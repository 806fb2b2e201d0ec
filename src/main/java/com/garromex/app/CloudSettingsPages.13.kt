package com.garromex.app

import androidx.activity.ComponentActivity
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudDevice
import com.garromex.app.cloud.CloudException
import com.garromex.app.cloud.CloudFiles
import com.garromex.app.cloud.CloudHead
import com.garromex.app.cloud.CloudSettings
import com.garromex.app.cloud.CloudVersion
import com.garromex.app.companion.i18n.tr
import java.io.File

class CloudSettingsPages(private val activity: ComponentActivity) {
    enum class Page { HOME, CODE, ADD_DEVICE, SAVES, GAME, DEVICES, FRIENDS }

    // The confirmation that is being asked for.
    private sealed class Confirm {
        object Delete : Confirm()
        class RemoveDevice(val d: CloudDevice) : Confirm()
        object SendSettings : Confirm()
        object SignOut : Confirm()
        class UseSettings(val s: CloudSettings) : Confirm()
    }

    // The picker that is open: a version's actions, another game for a version, or keep.
    private sealed class Picker {
        class Version(val v: CloudVersion) : Picker()
        class OtherGame(val v: CloudVersion) : Picker()
        object Keep : Picker()
    }

    private fun overlaysAction(pages: CloudSettingsPages, picker: Picker, head: CloudHead?, file: File?, a: String) {
        // The picker is closed before dispatching, so only "USE FOR ANOTHER GAME" leaves one open.
        // Its version is read from the parameter, which still holds the closed picker.
        pages.picker = null
        when (a) {
            "USE FOR ANOTHER GAME" -> pages.picker = Picker.OtherGame((picker as Picker.Version).v)
            "SAVE TO DOWNLOADS" -> {
                val who = (head?.title?.ifBlank { null } ?: "save")
                // A blank or missing title falls back to "save", giving a name such as "save (5
                // min ago).sav".
                val trail = "(${ago((picker as Picker.Version).v.createdAt).lowercase()}).sav"
                // A cloud error takes priority. Otherwise a null path shows the Downloads failure,
                // and the notice is set only when a path came back.
                Cloud.query({ e ->
                    CloudFiles.toDownloads(pages.activity, "$who $trail", e.api.download(head!!.gameKey, picker.v.id))
                }) { path, err ->
                    pages.error = err?.let(::reasonText)
                        ?: if (path == null) tr("Couldn't write to Downloads") else null
                    pages.notice = path?.let { tr("In Downloads as {0}", it) }
                }
            }
            "RESTORE" -> {
                Cloud.query({ e ->
                    val game = Cloud.localGame(pages.activity, file!!)
                        ?: throw IllegalStateException("no game")
                    e.restore(game, (picker as Picker.Version).v)
                }) { _, err ->
                    pages.error = err?.let(::reasonText)
                    // Versions reload even when the restore failed, so the list shows whatever
                    // state the cloud is now in.
                    if (head != null) pages.loadVersions(head)
                }
            }
            // Any other action toggles the pin; "PIN" pins, the rest unpin.
            else -> Cloud.query({ it.api.setPinned(head!!.gameKey, (picker as Picker.Version).v, a == "PIN") }) { _, err ->
                pages.error = err?.let(::reasonText)
                if (head != null) pages.loadVersions(head)
            }
        }
    }

    // Fetches the cloud game heads and the achievement info per game key.
    private fun loadHeads() {
        Cloud.query({ it.api.heads() }) { list, err ->
            heads = list ?: heads
            error = err?.let(::reasonText)
        }
        // Achievement errors are not shown, and a failed fetch keeps the previous counts.
        Cloud.query({ it.api.achievements() }) { list, _ ->
            if (list != null) achievementCounts = list.associateBy { it.gameKey }
        }
    }

    private fun loadVersions(h: CloudHead) {
        Cloud.query({ it.api.versions(h.gameKey) }) { list, err ->
            versions = list ?: emptyList()
            error = err?.let(::reasonText)
        }
    }

    private fun loadDevices() {
        Cloud.query({ it.api.devices() }) { list, err ->
            devices = list ?: devices
            error = err?.let(::reasonText)
        }
    }

    private fun loadAccount() {
        Cloud.query({ it.api.account() }) { a, _ -> if (a != null) account = a }
    }

    private fun loadSettings() {
        Cloud.query({ it.api.settings() }) { s, err ->
            if (err == null) {
                cloudSettings = s
                settingsLoaded = true
            }
        }
    }

    // Fetches the synced settings and imports them; a successful import
    // restarts the app, a refused one shows why.
    private fun useCloudSettings() {
        Cloud.query({ api ->
            val s = api.api.settings() ?: return@query null
            SettingsFile.importText(activity, s.text)
        }) { found, err ->
            when (found) {
                is SettingsFile.Imported.Done -> SettingsFile.restart(activity)
                is SettingsFile.Imported.Refused -> error = found.message
                null -> error = err?.let(::reasonText) ?: tr("No settings in the cloud yet")
            }
        }
    }

    // One line describing the current sync state.
    private fun statusLine(): String {
        val status = Cloud.status
        val problem = status.problem
        // Order matters: a problem outranks busy, busy outranks waiting uploads, and those outrank
        // the last sync time.
        return when {
            problem != null -> reasonText(problem)
            status.busy -> tr("Syncing\u2026")
            status.waitingUploads > 0 -> tr("{0} games waiting to sync", status.waitingUploads)
            status.lastSyncAt > 0L -> tr("Up to date, {0}", ago(status.lastSyncAt).lowercase())
            else -> tr("Not synced yet")
        }
    }

    companion object {
        fun reasonText(r: CloudException.Reason): String = when (r) {
            CloudException.Reason.OFFLINE -> tr("Can't reach the cloud right now. Your games play from this device and sync later.")
            CloudException.Reason.SIGNED_OUT -> tr("Signed out. Sign in again to sync.")
            CloudException.Reason.REVOKED -> tr("This device was removed from your cloud. Its saves are untouched.")
            CloudException.Reason.LIMIT -> tr("The cloud said no to that (a limit). Try again in a moment.")
            CloudException.Reason.NOT_INVITED -> tr("Cloud sync is invite only while it's tested, and this account isn't on the list.")
            CloudException.Reason.PAUSED -> tr("Cloud sync is paused for now. Your saves on this device are fine.")
            CloudException.Reason.FULL -> tr("Your cloud space is full. Delete older saves to make room.")
            CloudException.Reason.PLAN_ENDED -> tr("Your free time in the cloud ended. Your saves stay there to download; new ones wait here.")
            CloudException.Reason.REFUSED -> tr("The cloud said no to that.")
        }

        fun ago(at: Long, now: Long = System.currentTimeMillis()): String {
            // A future timestamp (clock skew) clamps to 0 and reads "JUST NOW". Integer division
            // truncates, so 119 s gives "1 MIN AGO" and 7200 s gives "2 H AGO".
            val s = ((now - at) / 1000).coerceAtLeast(0)
            return when {
                s < 60 -> tr("JUST NOW")
                s < 3600 -> tr("{0} MIN AGO", s / 60)
                s < 86400 -> tr("{0} H AGO", s / 3600)
                else -> tr("{0} DAYS AGO", s / 86400)
            }
        }

        /** Minutes played as hours and zero-padded minutes. */
        fun playTime(minutes: Int?): String? = minutes?.let {
            // 125 minutes gives "2:05 played". A null input gives null.
            tr("{0}:{1} played", it / 60, (it % 60).toString().padStart(2, '0'))
        }
        /**
         * The divisor is 1024 × 1024, so 5242880 bytes gives "5.0 MB". The decimal separator
         * follows the default locale.
         */
        fun mb(bytes: Long): String = tr("{0} MB", "%.1f".format(bytes / 1.048576e6))

        /** The action's visible label; the raw token is dispatched on. */
        fun actionLabel(a: String): String = when (a) {
            "RESTORE" -> tr("RESTORE")
            "SAVE TO DOWNLOADS" -> tr("SAVE TO DOWNLOADS")
            "USE FOR ANOTHER GAME" -> tr("USE FOR ANOTHER GAME")
            "PIN" -> tr("PIN")
            "UNPIN" -> tr("UNPIN")
            else -> a
        }

    }
}
