/*
 * Draws the settings screen and applies each change at once. Its Compose state fields (the current
 * page, the outcome message, and the volume and backup values on show) drive Root, which picks one
 * page to draw from `screen` and from the shared page state `settingsUi.page`. Each setter writes
 * Prefs first, then refreshes the live objects that read it (GameVolume, SaveBackups.settings) and
 * copies the result back into the fields on show. `prefs` must be set in onCreate before any
 * composition, lazy page object or lambda touches it. A co-op invite from the launching or a later
 * intent switches to LINK_PARTNER, and key events go to the key capture while it is active.
 */
package com.garromex.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.GameBindings
import com.garromex.app.companion.KeyCapture
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.PrefsCompanionSettings
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.AppLinks
import com.garromex.app.companion.ui.BugReportPage
import com.garromex.app.companion.ui.Page
import com.garromex.app.companion.ui.RaAccountScreen
import com.garromex.app.companion.ui.SharedCoverArtSettingsPage
import com.garromex.app.companion.ui.boundCompanionSettings
import com.garromex.app.achievements.RaOfflineProxy
import com.garromex.app.achievements.RetroAchievements
import com.garromex.app.companion.ui.SettingsUiState
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import com.garromex.app.companion.ui.theme.AppTheme
import java.io.File

/**
 * The app's settings, the library's SETTINGS section: game volume, save backups, the settings
 * file (export, import, restart) and the links. A co-op invite handed over by
 * [CoopLinkActivity] opens the Link Partner page.
 */
class SettingsActivity : ComponentActivity() {
    /**
     * Set first thing in onCreate; `coop`, `companionSettings` and the lambdas given to `cloud`
     * read it only later, so using them before onCreate would throw.
     */
    lateinit var prefs: Prefs

    /** Whether the cheats screen shows a DS game's codes. */
    var cheatDs = false

    /** The home page's first row, to focus when the page shows; cleared when it leaves. */
    var homeFirstRow: FocusRequester? = null
    /**
     * Kept up to date by the focus listener on the home page's volume row: true while that row has
     * focus.
     */
    var homeHasFocus = false

    /** The settings pages of this screen; [title] is the page's heading. */
    private enum class Screen(val title: String) {
        /**
         * Each title goes through tk when shown, both as the heading and as the home row's label.
         */
        HOME("SETTINGS"),
        SETTINGS_FILE("SETTINGS FILE"),
        SAVE_BACKUPS("SAVE BACKUPS"),
        STATES("SAVE STATES"),
        COVER_ART("COVER ART"),
        LINK_PARTNER("LINK PARTNER"),
        CLOUD("CLOUD SYNC"),
        BUG_REPORT("SEND A BUG REPORT"),
        RETROACHIEVEMENTS("RetroAchievements"),
    }

    /**
     * Compose state, so assigning it from a tap, the back handler or takeCoopTicket redraws Root
     * with the new page.
     */
    private var screen by mutableStateOf(Screen.HOME)
    /**
     * The outcome line of the last action. Opening a page or going back clears it, so an old
     * outcome never shows on another page.
     */
    private var message by mutableStateOf<String?>(null)
    /**
     * Starts at 100 and is replaced from Prefs in onCreate before the first composition.
     */
    private var volume by mutableIntStateOf(100)
    private var muted by mutableStateOf(false)
    /**
     * Copies of SaveBackups.settings as last built from Prefs; they are set in onCreate and again
     * after each change.
     */
    private var whilePlaying by mutableStateOf(true)
    private var kept by mutableIntStateOf(10)

    /** The Link Partner pages (behind the co-op feature). */
    private val coop by lazy { androidCoopSettings(this, { prefs }, {}) }

    /** The cloud sync pages (CLOUD); their row shows only where the cloud is available. */
    private val cloud = CloudSettingsPages(this, { prefs }, { RomFolder.libraryRoms(this, prefs) }, { screen = Screen.HOME }, {})

    /** The settings pages' state: SEND A BUG REPORT's form (Page.BUG_REPORT), sent through [BugReports]. */
    private val settingsUi = SettingsUiState()
    /**
     * Built on first use, which happens only once the bug report page is drawn.
     */
    private val bugReportHost by lazy { AndroidBugReportHost(this, canType = true) }
    /** TOUCH CONTROLS, OVERLAY and CHEATS (Page.TOUCH, Page.OVERLAYS, Page.CHEATS), opened from the home page. */
    private val rowPages = SettingsRowPages(this, settingsUi)

    /** COVER ART's fetch of the library's covers, shown under its keys. */
    private val coverSync = CoverSync()

    /** The key capture of GAME BUTTONS' and HOTKEYS' rows (Page.BUTTONS, Page.HOTKEYS): it takes the keys while it runs. */
    val keyCapture = KeyCapture()

    /** The settings those pages change: the stored ones, with the bindings the game screen loads. */
    internal val companionSettings by lazy { boundCompanionSettings(PrefsCompanionSettings(prefs), GameBindings(controlsDir, Hotkeys.Action.entries) {}) }

    /** The invite ticket a `garromex://coop/` link brought, for the Link Partner page. */
    var coopTicket by mutableStateOf<String?>(null)
        /**
         * Only takeCoopTicket assigns it, so the Link Partner page sees the invite of the latest
         * intent.
         */
        private set

    /**
     * Registered as a field initializer, because the Activity Result API needs registration before
     * the activity starts. The picker gives null on cancel, and then nothing is written.
     */
    private val exportTo = registerForActivityResult(ActivityResultContracts.CreateDocument(SettingsFile.MIME)) { uri ->
        if (uri != null) exportSettings(uri)
    }
    private val importFrom = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importSettings(uri)
    }

    /**
     * Order matters: prefs comes first, then the fields on show, then the invite, so the first
     * composition already opens LINK_PARTNER when an invite came.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        volume = prefs.gameVolume
        muted = prefs.gameMuted
        val backups = SaveBackups.Settings.from(prefs)
        whilePlaying = backups.whilePlaying
        kept = backups.keep
        takeCoopTicket(intent)
        setContent { AppTheme { Surface(Modifier.fillMaxSize()) { Root() } } }
    }

    /**
     * While a capture is active, its answer is returned as is, even false, and the event never
     * reaches normal dispatch; otherwise normal dispatch handles it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        keyCapture.takeIf { it.active }?.onKey(event) ?: super.dispatchKeyEvent(event)

    /**
     * An activity that is already running gets a later invite here; the new ticket replaces the
     * old one and the page switches again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeCoopTicket(intent)
    }

    /** A co-op invite opens the Link Partner page, while the co-op feature is on. */
    private fun takeCoopTicket(intent: Intent?) {
        // An intent without the ticket extra leaves the page and the ticket unchanged.
        val ticket = intent?.getStringExtra(CoopLinkActivity.EXTRA_COOP_TICKET) ?: return
        // With co-op off, the ticket is dropped and the page stays where it was.
        if (!FeatureFlags.coop(this)) return
        coopTicket = ticket
        screen = Screen.LINK_PARTNER
    }

    /** The newest save state's thumbnail of any game in the states folder, or null. */
    fun newestStateThumb(): File? {
        // Same choice as SaveStates.of with prefs: a blank or unset statesDir falls back to the
        // app's states folder.
        val root = prefs.statesDir?.takeIf { it.isNotBlank() }?.let(::File) ?: SaveStates.root(this)
        // listFiles gives null for a missing folder, which becomes an empty list and a null
        // result. A state counts only when it is non-empty and has a sibling "<state>.png". The
        // newest is chosen by the state file's time, not the image's: for a newest
        // "1a2b3c4d/slot2" the result is "1a2b3c4d/slot2.png".
        return (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory && SaveStates.isGameDir(it.name) }
            .flatMap { dir -> (dir.listFiles() ?: emptyArray()).filter { it.isFile && it.length() > 0 && File(it.path + ".png").isFile } }
            .maxByOrNull { it.lastModified() }
            ?.let { File(it.path + ".png") }
    }

    /**
     * Prefs and the field on show both take GameVolume.percent back rather than `percent`, so they
     * hold whatever GameVolume settled on, not the raw argument.
     */
    fun setGameVolume(percent: Int) {
        GameVolume.set(percent, prefs.gameMuted)
        prefs.gameVolume = GameVolume.percent
        volume = GameVolume.percent
    }

    /**
     * Prefs must be written before GameVolume.load, because load reads the mute flag from Prefs.
     */
    private fun setGameMuted(on: Boolean) {
        prefs.gameMuted = on
        GameVolume.load(prefs)
        muted = on
    }

    /**
     * Without an app for ACTION_VIEW, the screen shows a message instead of failing.
     */
    fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            message = tr("No app can open {0}", url)
        }
    }

    /** The library's sections: SETTINGS is this screen, the others are the library's. */
    fun pickSection(section: LibrarySection) {
        // SETTINGS is this screen already, so picking it does nothing.
        if (section == LibrarySection.SETTINGS) return
        // CLEAR_TOP brings the library activity in the task forward and closes any activities
        // above it; finish then closes this screen.
        startActivity(
            Intent(this, LibraryActivity::class.java)
                .putExtra(LibraryActivity.EXTRA_SECTION, section.name)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        finish()
    }

    /**
     * SaveBackups.settings is volatile and read by snapshot, so later backups follow the new
     * choice. Settings.from sets no interval, so the default interval applies.
     */
    private fun setBackupsWhilePlaying(on: Boolean) {
        prefs.backupsWhilePlaying = on
        SaveBackups.settings = SaveBackups.Settings.from(prefs)
        whilePlaying = SaveBackups.settings.whilePlaying
    }

    /**
     * Example: with 1 kept, "-" asks for 0, Prefs stores 1, and the field on show reads 1 back
     * from the rebuilt settings.
     */
    private fun setBackupsKept(keep: Int) {
        // At least one backup is kept.
        prefs.saveBackupsKept = keep.coerceAtLeast(1)
        SaveBackups.settings = SaveBackups.Settings.from(prefs)
        kept = SaveBackups.settings.keep
    }

    /**
     * A success shows "Settings saved". Any failure shows one fixed message, and the error itself
     * is not shown.
     */
    private fun exportSettings(uri: Uri) {
        message = SettingsFile.export(this, uri).fold(
            { tr("Settings saved") },
            { tr("Can't write that file") },
        )
    }

    /** A restored settings file takes effect on a fresh start of the app. */
    private fun importSettings(uri: Uri) {
        // Done restarts the app right away; Refused keeps this screen and shows the refusal's own
        // message.
        when (val imported = SettingsFile.import(this, uri)) {
            is SettingsFile.Imported.Done -> SettingsFile.restart(this)
            is SettingsFile.Imported.Refused -> message = imported.message
        }
    }

    @Composable
    private fun Root() {
        // The editor takes the whole screen. Root returns before the back handler and the section
        // bar are composed, so neither is active while editing.
        if (rowPages.editing) return rowPages.Editor()
        val m = rememberGbaTextMetrics()
        val small = rememberGbaTextMetrics(0.75f)
        // On a page other than HOME, back goes first to the cloud pages when they are open, and
        // returns to HOME only if they do not handle it. The message is cleared either way. On
        // HOME the handler is off, so back closes the activity as usual.
        BackHandler(screen != Screen.HOME) { if (screen != Screen.CLOUD || !cloud.back()) screen = Screen.HOME; message = null }
        val onSection: (LibrarySection?) -> Unit = SettingsRootPickSection(this)
        Column(Modifier.fillMaxSize().padding(m.u * 4)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(m.u * 6)) {
                Label(tr("LIBRARY"), m, bold = true)
                for (s in LibrarySection.entries) {
                    Button(tr(s.label), small, selected = s == LibrarySection.SETTINGS) { onSection(s) }
                }
            }
            // The heading comes from the first match. Example: screen HOME with settingsUi.page
            // CHEATS shows that page's title, and on CLOUD a null cloud.title() falls through the
            // same way.
            Label((if (screen == Screen.CLOUD) cloud.title() else null) ?: settingsUi.page.takeIf { it != Page.HOME }?.title ?: tk(screen.title), m, Modifier.padding(vertical = m.u * 4), bold = true)
            // SETTINGS FILE shows the message inside its own page, so it is left out here to avoid
            // showing it twice.
            message?.takeIf { screen != Screen.SETTINGS_FILE }?.let { Label(it, small, Modifier.padding(bottom = m.u * 2), lines = 3) }
            // The cloud and Link Partner pages scroll on their own.
            if (screen == Screen.CLOUD) Box(Modifier.fillMaxWidth().weight(1f)) { cloud.Content(m, small); cloud.Overlays(m, small) }
            else if (screen == Screen.LINK_PARTNER) Column(Modifier.fillMaxWidth().weight(1f)) { LinkPartnerScreen(m, small) }
            else if (screen == Screen.SETTINGS_FILE) Box(Modifier.fillMaxWidth().weight(1f)) { SettingsFileScreen(m, small) }
            // COVER ART (the setup's "SETTINGS > COVER ART"): the cover keys, SAVE fetching the library's covers, REPLACE ALL refetching them all.
            else if (screen == Screen.COVER_ART) Box(Modifier.fillMaxWidth().weight(1f)) {
                // SAVE starts a fetch with the page's own flag; REPLACE ALL always passes true.
                SharedCoverArtSettingsPage(prefs, coverSync, m, small, SettingsPageOpenUrl(this@SettingsActivity),
                    onStartSync = { coverSync.start(this@SettingsActivity, prefs, it) }, onRequestReplaceAll = { coverSync.start(this@SettingsActivity, prefs, true) })
            }
            else if (screen == Screen.BUG_REPORT) Box(Modifier.fillMaxWidth().weight(1f)) { BugReportPage(bugReportHost, settingsUi.bugReport, m, small) }
            else if (settingsUi.page != Page.HOME) Box(Modifier.fillMaxWidth().weight(1f)) { rowPages.Content(m, small) }
            // The RetroAchievements account (Settings > RetroAchievements), with RAOfflineProxy's choice where it is installed.
            else if (screen == Screen.RETROACHIEVEMENTS) Box(Modifier.fillMaxWidth().weight(1f)) {
                // Runs once while this page is composed, and its coroutine is cancelled when the
                // page leaves.
                LaunchedEffect(Unit) { RaOfflineProxy.watch(this@SettingsActivity) }
                RaAccountScreen(RetroAchievements.session, prefs, m, small, RaOfflineProxy.choice.value) { RaOfflineProxy.set(this@SettingsActivity, it) }
            }
            else Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(m.u * 4)) {
                // Only HOME, SAVE_BACKUPS and STATES reach this column. The branches above take
                // the other pages, and a row page open in settingsUi.page wins over
                // RETROACHIEVEMENTS and this column. The remaining values are listed only so the
                // `when` covers every case.
                when (screen) {
                    Screen.HOME -> Home(m, small)
                    Screen.SAVE_BACKUPS -> SaveBackupsScreen(m, small)
                    Screen.STATES -> StatesBrowserScreen(m, small)
                    Screen.SETTINGS_FILE, Screen.COVER_ART, Screen.LINK_PARTNER, Screen.CLOUD, Screen.BUG_REPORT, Screen.RETROACHIEVEMENTS -> Unit
                }
            }
        }
    }

    @Composable
    private fun Home(m: GbaTextMetrics, small: GbaTextMetrics) {
        // The minus and plus buttons pass the raw target, such as 100 + 10 = 110, to these
        // handlers; this row does no range check itself.
        val onVolume: (Int?) -> Unit = HomeScreenVolumeDown(this)
        val onVolumeUp: (Int?) -> Unit = HomeScreenVolumeUp(this)
        val onUrl: (String?) -> Unit = SettingsHomeOpenUrl(this)
        // remember keeps one FocusRequester across recompositions; the effect keyed on it
        // publishes it once per visit to the page.
        val first = remember { FocusRequester() }
        DisposableEffect(first) {
            homeFirstRow = first
            HomeScreenFocusDisposable(this@SettingsActivity, first)
        }
        // The row itself can take focus, so key or gamepad navigation can land on it and the focus
        // listener can update homeHasFocus.
        Row(
            Modifier.onFocusChanged { homeHasFocus = it.hasFocus }.focusRequester(first).focusable(),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
            Label(tk("GAME VOLUME"), m, Modifier.weight(1f))
            Button("-", m) { onVolume(volume - 10) }
            Label("$volume%", m)
            Button("+", m) { onVolumeUp(volume + 10) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
            Label(tk("MUTE GAME"), m, Modifier.weight(1f))
            Button(onOff(muted), m, selected = muted) { setGameMuted(!muted) }
        }
        PageRow(Screen.SAVE_BACKUPS, m)
        PageRow(Screen.STATES, m)
        PageRow(Screen.COVER_ART, m)
        // The row pages' entries come between COVER ART and SETTINGS FILE; a null value shows as
        // an empty string.
        for (row in rowPages.homeRows()) HomeRow(row.label, row.value.orEmpty(), m, row.onClick)
        PageRow(Screen.SETTINGS_FILE, m)
        PageRow(Screen.BUG_REPORT, m)
        PageRow(Screen.RETROACHIEVEMENTS, m)
        // Same flag check as takeCoopTicket, so the row and the invite page are both hidden while
        // co-op is off.
        if (FeatureFlags.coop(this)) PageRow(Screen.LINK_PARTNER, m)
        // The callback given here is what opens the CLOUD page.
        for (row in cloud.homeRows { screen = Screen.CLOUD }) HomeRow(row.label, row.value.orEmpty(), m, row.onClick)
        Row(Modifier.padding(top = m.u * 6), horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
            Button(tr("Coffee"), small) { onUrl(AppLinks.COFFEE_URL) }
            Button(AppLinks.SITE_URL.removePrefix("https://"), small) { onUrl(AppLinks.SITE_URL) }
        }
    }

    /** SETTINGS FILE: StatesPages' page, its EXPORT and IMPORT through the system's document pickers, the outcome under them. */
    @Composable
    private fun SettingsFileScreen(m: GbaTextMetrics, small: GbaTextMetrics) =
        SettingsFilePage(m, small, enabled = true, message.orEmpty(),
            onExport = { exportTo.launch(SettingsFile.suggestedName()) }, onImport = { importFrom.launch(arrayOf(SettingsFile.MIME, "*/*")) })

    @Composable
    private fun SaveBackupsScreen(m: GbaTextMetrics, small: GbaTextMetrics) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
            Label(tk("BACKUPS WHILE PLAYING"), m, Modifier.weight(1f))
            Button(onOff(whilePlaying), m, selected = whilePlaying) { setBackupsWhilePlaying(!whilePlaying) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
            Label(tk("BACKUPS PER GAME"), m, Modifier.weight(1f))
            // At 1, "-" leaves 1, since setBackupsKept never stores less.
            Button("-", m) { setBackupsKept(kept - 1) }
            Label(kept.toString(), m)
            Button("+", m) { setBackupsKept(kept + 1) }
        }
    }

    @Composable
    private fun LinkPartnerScreen(m: GbaTextMetrics, small: GbaTextMetrics) {
        coopTicket?.let { Label(tr("Invite: {0}", it), small, lines = 2) }
        // Keyed on the ticket: a new invite first disposes the old effect (leave), then opens with
        // the new ticket. Leaving the page also calls leave.
        DisposableEffect(coopTicket) { coop.open(coopTicket); onDispose { coop.leave() } }
        // The pair page's finish callback returns to HOME.
        coop.PairPage(m, small) { screen = Screen.HOME }
    }

    private fun onOff(on: Boolean): String = tk(if (on) "ON" else "OFF")

    /**
     * Opening a page clears the message so the old outcome doesn't follow it.
     */
    @Composable
    private fun PageRow(page: Screen, m: GbaTextMetrics) = HomeRow(tk(page.title), ">", m) { screen = page; message = null }

    /** A row of the home page: [label], its [value] at the end, and a tap that opens it. */
    @Composable
    private fun HomeRow(label: String, value: String, m: GbaTextMetrics, onClick: () -> Unit) {
        // The whole width is clickable, not only the label.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = m.u * 2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(label, m, Modifier.weight(1f))
            Label(value, m)
        }
    }

    /**
     * Text is cut to `lines` lines, one by default; the second colour passed is the same colour at
     * quarter alpha.
     */
    @Composable
    private fun Label(text: String, m: GbaTextMetrics, modifier: Modifier = Modifier, bold: Boolean = false, lines: Int = 1, color: Color = MaterialTheme.colorScheme.onSurface) =
        GbaText(text, color, color.copy(alpha = 0.25f), m, modifier, maxLines = lines, bold = bold, truncate = true)

    /**
     * The selected state draws both the border and the text in the primary colour, otherwise in
     * the outline and onSurface colours.
     */
    @Composable
    private fun Button(text: String, m: GbaTextMetrics, selected: Boolean = false, onClick: () -> Unit) {
        val colors = MaterialTheme.colorScheme
        Box(
            Modifier.border(1.dp, if (selected) colors.primary else colors.outline, RoundedCornerShape(m.u * 2))
                .clickable(onClick = onClick).padding(horizontal = m.u * 4, vertical = m.u * 2),
        ) {
            Label(text, m, color = if (selected) colors.primary else colors.onSurface)
        }
    }

    /**
     * Uses the same value as the names of the save-state folders, so a game's cheats and states
     * share one key.
     */
    companion object {
        /** The cheat store key of [rom]: its CRC32 as eight lowercase hex digits. */
        fun cheatCrcOf(rom: File): String = SaveStates.crc32(rom)
    }
}
