package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudVersion
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.GroupedRows
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.SettingRow
import com.garromex.app.companion.ui.groupTitle
import java.io.File

// This excerpt holds the account settings page of CloudSettingsPages: its rows,
// their actions, and the Page and Picker types it uses. The members below are
// declared in other parts of the class and are used here:
//   var page: Page
//   val heads: List<CloudHead>?
//   val devices: List<CloudDevice>?
//   var keep: Int
//   val account: CloudAccount
//   var picker: Picker?
//   var confirm: Confirm?
//   var code: String
//   var waiting: DeviceInfo?
//   var deleteWord: String
//   var renameTo: String
//   val cloudSettings: CloudSettings?
//   val settingsLoaded: Boolean
//   fun loadHeads()
//   fun loadDevices()
//   fun loadAccount()
//   fun loadSettings()
//   @Composable fun AccountHeader(...)
//   companion object (ago, mb)
//   sealed class Confirm
class CloudSettingsPages(
    private val activity: ComponentActivity,
    private val prefs: () -> Prefs,
    private val library: () -> List<File>,
    private val changed: () -> Unit,
    private val friendsPages: CloudFriendsPages,
) {

    /**
     * Pages this class can show. The AccountPage rows switch between them.
     */
    enum class Page { HOME, CODE, ADD_DEVICE, SAVES, GAME, DEVICES, FRIENDS }

    /** What an open picker is choosing: the backup count, or a save version. */
    private sealed class Picker {
        /**
         * Chooses the backups-per-game count.
         */
        object Keep : Picker()
        /**
         * Holds the CloudVersion being chosen.
         */
        class Version(val v: CloudVersion) : Picker()
        /**
         * Also holds a CloudVersion, kept separate from Version.
         */
        class OtherGame(val v: CloudVersion) : Picker()
    }

    @Composable
    private fun AccountPage(m: GbaTextMetrics, first: GbaTextMetrics) {
        // Read during composition and passed to the header.
        val status = Cloud.status
        val p = prefs()
        // Keyed on Unit, so it runs once each time the page enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            // A failed query yields null, which leaves the current backup count as it was.
            Cloud.query({ it.api.keepVersions() }) { keep, _ ->
                if (keep != null) this@CloudSettingsPages.keep = keep
            }
            loadAccount()
            loadSettings()
        }
        OptionListWindow(m, Modifier.fillMaxWidth().padding(bottom = m.u * 4)) {
            AccountHeader(m, status, first, p)
        }
        // Rows are rebuilt on every recomposition from prefs and loaded state. Counts stay blank
        // (null) until their load finishes. MOBILE DATA treats only 2 as off and toggles between 0
        // and 2, so any other stored value shows ON and a tap sets it to 2. USE CLOUD SETTINGS
        // shows NONE YET only once settings have loaded, and a tap does nothing while there are
        // none.
        val rows = listOf(
            groupTitle(tk("SAVES")),

            SettingRow(tk("SYNC SAVES"), if (p.cloudSyncSaves) tk("ON") else tk("OFF"),
                note = "Off: nothing moves; you stay signed in",
                onClick = {
                    p.cloudSyncSaves = !p.cloudSyncSaves; changed()
                    if (p.cloudSyncSaves) Cloud.syncLibrary(activity, library())
                }),

            SettingRow(tk("CLOUD SAVES"), heads?.size?.toString(),
                note = "Every game in the cloud and its older saves",
                tab = true, onClick = {
                    page = Page.SAVES; loadHeads()
                }),

            SettingRow(tk("BACKUPS PER GAME"), keep.toString(),
                note = "Older saves the cloud keeps for each game",
                onClick = { picker = Picker.Keep }),

            SettingRow(tk("SAVES STORED"), tr("{0} OF {1}", account.saveCount, account.maxSaves),
                note = "Every game's save and its older copies; past this, the oldest copies go",
                onClick = { loadAccount() }),
            SettingRow(tk("CLOUD SPACE"), tr("{0} OF {1}", mb(account.usedBytes), mb(account.maxBytes)),
                note = "Your saves and their older copies",
                onClick = { loadAccount() }),

            SettingRow(tk("ACHIEVEMENTS"), if (p.cloudAchievements) tk("ON") else tk("OFF"),
                note = "Each game's RetroAchievements go up beside its save, to see on the web",
                onClick = {
                    p.cloudAchievements = !p.cloudAchievements
                    changed()
                }),

            SettingRow(tk("COVERS"), if (p.cloudCovers) tk("ON") else tk("OFF"),
                note = "Each game's cover from your library goes up beside its save, to see on the web",
                badge = NewFeatures.badge("cloud_covers"),
                onClick = {
                    p.cloudCovers = !p.cloudCovers
                    changed()
                    if (p.cloudCovers) Cloud.syncLibrary(activity, library())
                }),

            SettingRow(tk("MOBILE DATA"), if (p.cloudMobileData == 2) tk("OFF") else tk("ON"),
                note = "Off: saves wait for Wi-Fi",
                onClick = {
                    p.cloudMobileData = if (p.cloudMobileData == 2) 0 else 2
                    changed()
                }),

            groupTitle(tk("SETTINGS")),
            SettingRow(tk("SEND MY SETTINGS"), null,
                note = "This device's settings, buttons, hotkeys and cheats, for your other devices",
                onClick = { confirm = Confirm.SendSettings }),
            SettingRow(tk("USE CLOUD SETTINGS"),
                cloudSettings?.let { ago(it.updatedAt) } ?: if (settingsLoaded) tk("NONE YET") else null,
                note = cloudSettings?.let { "From ${it.deviceName}: every setting here becomes theirs" }
                    ?: "Send them from another device first",
                onClick = {
                    cloudSettings?.let { confirm = Confirm.UseSettings(it) }
                }),

            groupTitle(tk("FRIENDS")),
            SettingRow(tk("FRIENDS"), null,
                note = "Add friends by code, see what they show, trade Pokémon",
                tab = true, onClick = { page = Page.FRIENDS; friendsPages.open() }),

            groupTitle(tk("DEVICES")),
            SettingRow(tk("DEVICES"), devices?.count { !it.revoked }?.toString(),
                note = "Rename this one, remove one you don't use",
                tab = true, onClick = {
                    page = Page.DEVICES; renameTo = Cloud.deviceName(activity); loadDevices()
                }),
            SettingRow(tk("ADD A DEVICE"), null,
                note = "Type the code another device shows",
                tab = true, onClick = { code = ""; waiting = null; page = Page.ADD_DEVICE }),

            groupTitle(tk("ACCOUNT")),
            SettingRow(
                tk("PLAN"),
                when (account.plan) {
                    "free" -> tk("FREE PLAN")
                    "basic" -> tk("BASIC PLAN")
                    else -> account.plan.uppercase()
                },
                note = account.until?.let {
                    // Integer division drops the partial day and +1 counts it. For example, 36
                    // hours left gives 129_600_000 / 86_400_000 = 1, so 2 days. If the end time
                    // has passed but the account is not marked expired, the result is zero or
                    // negative and coerceAtLeast keeps it at 1.
                    if (account.expired) "Ended: your saves stay in the cloud to download"
                    else "Ends in ${((it - System.currentTimeMillis()) / 86_400_000 + 1).coerceAtLeast(1)} days"
                } ?: "Your cloud space, saves and devices",
                onClick = { loadAccount() }),
            SettingRow(tk("SIGN OUT"), null,
                note = "Your saves on this device stay",
                onClick = { confirm = Confirm.SignOut }),
            SettingRow(tk("DELETE CLOUD DATA"), null,
                note = "Every save in the cloud, and the account",
                onClick = { deleteWord = ""; confirm = Confirm.Delete }),
        )
        // Also runs once per entry, so the DEVICES row gets its count of devices that are not
        // revoked.
        LaunchedEffect(Unit) { loadDevices() }
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            // Indexes into the same rows list as GroupedRows, so each tap runs that row's onClick.
            GroupedRows(rows, m, -1, { rows[it].onClick() })
        }
    }
}
