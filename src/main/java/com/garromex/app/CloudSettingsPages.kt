package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudAccount
import com.garromex.app.cloud.CloudAchievementsInfo
import com.garromex.app.cloud.CloudDevice
import com.garromex.app.cloud.CloudHead
import com.garromex.app.cloud.CloudSettings
import com.garromex.app.cloud.CloudVersion
import com.garromex.app.cloud.DeviceInfo
import com.garromex.app.cloud.LinkTicket
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.SettingRow
import java.io.File

class CloudSettingsPages(
    private val activity: ComponentActivity,
    private val prefs: () -> Prefs,
    private val library: () -> List<File>,
    private val leave: () -> Unit,
    private val changed: () -> Unit,
) {
    enum class Page { HOME, CODE, ADD_DEVICE, SAVES, GAME, DEVICES, FRIENDS }
    private val friendsPages = CloudFriendsPages(activity, library)

    var page by mutableStateOf(Page.HOME)

    private var error by mutableStateOf<String?>(null)
    private var notice by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)

    private var ticket by mutableStateOf<LinkTicket?>(null)
    private var ticketEnded by mutableStateOf(false)
    private var ticketFull by mutableStateOf(false)

    private var heads by mutableStateOf<List<CloudHead>?>(null)
    private var achievementCounts by mutableStateOf<Map<String, CloudAchievementsInfo>>(emptyMap())
    private var game by mutableStateOf<CloudHead?>(null)
    private var versions by mutableStateOf<List<CloudVersion>?>(null)
    private var devices by mutableStateOf<List<CloudDevice>?>(null)
    private var keep by mutableStateOf(10)

    private var account by mutableStateOf(CloudAccount())

    private sealed class Picker {
        object Keep : Picker()
        class OtherGame(val v: CloudVersion) : Picker()
        class Version(val v: CloudVersion) : Picker()

    }

    private var picker by mutableStateOf<Picker?>(null)
    private var confirm by mutableStateOf<Confirm?>(null)

    private var code by mutableStateOf("")

    private var waiting by mutableStateOf<DeviceInfo?>(null)

    private var deleteWord by mutableStateOf("")
    private var renameTo by mutableStateOf("")

    private var cloudSettings by mutableStateOf<CloudSettings?>(null)
    private var settingsLoaded by mutableStateOf(false)
    private var firstSync by mutableStateOf<Boolean?>(null)

    fun openGame(rom: File) { page = Page.SAVES; Cloud.query({ e ->
        val g = Cloud.localGame(activity, rom) ?: return@query null
        e.api.head(g.gameKey)
    }) { h, reason ->
        error = reason?.let { reasonText(it) }
        if (h != null) {
            // Old versions are cleared first so the previous game's list is not shown while the
            // new one loads.
            game = h; versions = null; page = Page.GAME; loadVersions(h)
        } else if (reason == null) error = tr("This game has no save in the cloud yet")
    } }

    internal fun previewCode(t: LinkTicket, full: Boolean = false) {
        // Resets the ended and full flags so a fresh ticket never shows the previous ticket's
        // state.
        ticket = t; ticketEnded = false; ticketFull = full; page = Page.CODE
    }

    fun homeRows(open: () -> Unit): List<SettingRow> {
        // Without cloud support there is no row at all, and init runs before status is read.
        if (!Cloud.available(activity)) return emptyList()
        Cloud.init(activity)
        val st = Cloud.status
        return listOf(
            SettingRow(
                tk("CLOUD SYNC"),
                tk(if (st.signedIn) "ON" else "OFF"),
                badge = NewFeatures.badge("cloud_sync"),
                subtitle = "Your saves on every device, invite only",
                chevron = true,
            ) { page = Page.HOME; open() },
        )
    }

    fun title(): String? = when (page) {
        Page.HOME, Page.CODE -> tk("CLOUD SYNC")
        Page.ADD_DEVICE -> tk("ADD A DEVICE")
        Page.SAVES -> tk("CLOUD SAVES")
        Page.GAME -> game?.title ?: tk("CLOUD SAVES")
        Page.DEVICES -> tk("DEVICES")
        Page.FRIENDS -> friendsPages.title()
    }
    /** Steps back out of pickers, confirms and pages; false only on the home page. */
    fun back(): Boolean {
        // Cleared on every press, even the one that returns false on the home page.
        error = null
        // Order matters: each press closes only the innermost layer, a picker before a confirm
        // before the page itself.
        when {
            picker != null -> picker = null
            confirm != null -> confirm = null
            page == Page.GAME -> page = Page.SAVES
            // The friends pages step back on their own first; once they return false, this falls
            // to the else branch and goes home.
            page == Page.FRIENDS && friendsPages.back() -> Unit
            page == Page.HOME -> return false
            else -> { ticket = null; page = Page.HOME }
        }
        return true
    }

}
