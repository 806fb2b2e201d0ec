package com.garromex.app

import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.lifecycleScope
import com.garromex.app.companion.DeltaSkinStore
import com.garromex.app.companion.OverlayImport
import com.garromex.app.companion.OverlayImportSession
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchSkinSession
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.CompanionSettingsScreen
import com.garromex.app.companion.ui.GroupedRows
import com.garromex.app.companion.ui.LibraryCheatsPage
import com.garromex.app.companion.ui.OptionConfirm
import com.garromex.app.companion.ui.Page
import com.garromex.app.companion.ui.SettingRow
import com.garromex.app.companion.ui.SettingsUiState
import com.garromex.app.companion.ui.TouchControlsPage
import com.garromex.app.companion.ui.TouchEditorState
import com.garromex.app.companion.ui.TouchSkinUi
import com.garromex.app.companion.ui.companionSettingsRows
import com.garromex.app.companion.ui.isCompanionSettingsPage
import com.garromex.app.companion.ui.flaggedRows
import com.garromex.app.companion.ui.overlayChoiceRows
import com.garromex.app.companion.ui.simulateTouchStage
import com.garromex.app.companion.ui.touchControlsBadge
import com.garromex.app.companion.ui.touchControlsRows
import com.garromex.app.overlay.OverlayChoice
import com.garromex.app.overlay.OverlayStore
import com.garromex.app.overlay.overlayChoices
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path.Companion.toOkioPath

/**
 * The settings pages the tree holds rows for, opened from the settings home through
 * [SettingsUiState.page]: TOUCH CONTROLS ([touchControlsRows] on [TouchControlsPage], kept in
 * [Prefs.touchControlsStyle] and [Prefs.portraitCompanionUnderGame], which the game screen reads,
 * with its skins imported into a [DeltaSkinStore] through a [TouchSkinSession]; EDIT LAYOUT opens
 * the layout editor, a [TouchEditorState] over the whole screen) and OVERLAY ([overlayChoiceRows]:
 * the built-in frames and the [OverlayStore]'s, the pick kept in [Prefs.overlay], IMPORT FILE through an
 * [OverlayImportSession]) and CHEATS ([LibraryCheatsPage] over the library's games, with its ADD CODE form
 * and IMPORT FILE), and GAME BUTTONS, HOTKEYS and HELP ([CompanionSettingsScreen] over the activity's
 * [SettingsActivity.companionSettings], its keys taken by [SettingsActivity.keyCapture]).
 */
internal class SettingsRowPages(private val activity: SettingsActivity, private val ui: SettingsUiState) {
    private var style by mutableStateOf(TouchControlsStyle())
    private var underGame by mutableStateOf(true)
    private var overlay by mutableStateOf("")
    private var choices by mutableStateOf(emptyList<Pair<String, String>>())
    private var games by mutableStateOf(emptyList<String>())

    private val setStyle: (TouchControlsStyle) -> Unit = { activity.prefs.touchControlsStyle = it; style = it }
    private val skinStore by lazy { DeltaSkinStore(File(AppStorage.root(activity), "skins").toOkioPath()) }
    private val skinSession by lazy { TouchSkinSession(skinStore, { style }, setStyle) }
    private val skinUi = TouchSkinUi()
    private val editor = TouchEditorState({ style }, setStyle)

    /** Whether the layout editor is open; the activity then shows [Editor] in place of its screens. */
    val editing: Boolean get() = editor.isOpen
    private var skins by mutableStateOf(emptyList<com.garromex.app.companion.InstalledSkin>())

    /** IMPORT SKIN's file: copied aside, imported, and its notice shown. */
    private val importSkin = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        val copy = runCatching { File(activity.cacheDir, "import.deltaskin").also { f -> activity.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } } } }.getOrNull()
        skinUi.notice = skinSession.complete(skinSession.import(copy?.toOkioPath()))
        skins = skinStore.list()
    }

    /** CHEATS' IMPORT FILE: the picked file, copied aside under its name, for the page to import into the game's CheatStore. */
    private var cheatPicked: (String?) -> Unit = {}
    private val importCheats = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // Read off the main thread; the copy's path goes back to the page on it.
        activity.lifecycleScope.launch {
            cheatPicked(uri?.let { u -> withContext(Dispatchers.IO) { runCatching { File(activity.cacheDir, RomUris.sanitizeFileName(RomUris.displayName(activity, u) ?: "import.cht")).also { f -> activity.contentResolver.openInputStream(u)!!.use { i -> f.outputStream().use { i.copyTo(it) } } }.path }.getOrNull() } })
        }
    }

    /** OVERLAY's IMPORT FILE: the picked files go through an [OverlayImportSession] into the [OverlayStore]; what lands is the pick. */
    private val overlaySession by lazy { OverlayImportSession(OverlayStore(File(AppStorage.root(activity), "overlays"))) }
    private var overlayDone by mutableStateOf<OverlayImport.Completed?>(null)
    /** OVERLAY's REMOVE: the imported overlays listed to remove one; [overlayRemoval] is the one asked about (id, label). */
    private var overlayRemoving by mutableStateOf(false)
    private var overlayRemoval by mutableStateOf<Pair<String, String>?>(null)
    private val importOverlay = activity.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) { overlaySession.cancel(); return@registerForActivityResult }
        // The picked files are read off the main thread; the import goes on on it.
        activity.lifecycleScope.launch {
            val picked = withContext(Dispatchers.IO) { uris.mapNotNull { u -> runCatching { OverlayStore.Picked(RomUris.displayName(activity, u).orEmpty(), activity.contentResolver.openInputStream(u)!!.use { it.readBytes() }) }.getOrNull() } }
            val imported = overlaySession.import(overlaySession.takePendingImage() + picked)
            overlayDone = overlaySession.complete(imported, overlay).also { activity.prefs.overlay = it.selection; overlay = it.selection }
            choices = imported.choices.map { it.first.key to it.second }
        }
    }

    /** The home page's rows that open these pages. */
    fun homeRows(): List<SettingRow> = listOf(
        SettingRow(Page.TOUCH.title, touchControlsBadge() ?: ">", opensPage = true) { open(Page.TOUCH) },
        SettingRow(Page.OVERLAYS.title, ">", opensPage = true) { open(Page.OVERLAYS) },
        SettingRow(Page.CHEATS.title, ">", opensPage = true) { open(Page.CHEATS) },
    ) + companionSettingsRows(activity.companionSettings, ui) + flaggedRows(listOf(SettingRow(Page.MY_LOOK.title, ">", opensPage = true) { myLook.open(); ui.page = Page.MY_LOOK }))

    /** MY LOOK (Page.MY_LOOK): themes, theme packs, pictures and fonts, with the system's pickers. */
    private val myLook = AndroidMyLookHost(activity)

    /** Opens [page] with the stored values. */
    private fun open(page: Page) {
        val prefs = activity.prefs
        style = prefs.touchControlsStyle
        underGame = prefs.portraitCompanionUnderGame
        overlay = prefs.overlay
        skins = skinStore.list()
        games = RomFolder.libraryRoms(activity, prefs).map { it.path }
        choices = overlayChoices(OverlayStore(File(AppStorage.root(activity), "overlays"))).map { it.first.key to it.second }
        ui.page = page
    }

    /** The open page; back returns to the home page. */
    @Composable
    fun Content(m: GbaTextMetrics, small: GbaTextMetrics) {
        BackHandler { ui.page = Page.HOME }
        if (ui.page == Page.TOUCH) Touch(m)
        else if (ui.page == Page.OVERLAYS) {
            val imported = choices.any { OverlayChoice.of(it.first) is OverlayChoice.Imported }
            val rows = flaggedRows(overlayChoiceRows(choices, overlay, overlayRemoving && imported, { activity.prefs.overlay = it; overlay = it }, { id, label -> overlayRemoval = id to label }) +
                SettingRow(tk("IMPORT FILE"), null) { importOverlay.launch(arrayOf("*/*")) } +
                listOfNotNull(SettingRow(if (overlayRemoving) tk("DONE") else tk("REMOVE"), null) { overlayRemoving = !overlayRemoving }.takeIf { imported }), Page.OVERLAYS.name)
            GroupedRows(rows, m, -1, { rows[it].onClick() })
            val need = overlayDone?.needsImage
            // A .cfg waits for its image: OK picks it (with the .cfg kept aside), cancel drops the import.
            if (need != null) OptionConfirm(tk("IMPORT FILE"), OverlayImport.imagePrompt(need), tk("OK"), m,
                onConfirm = { overlayDone = null; importOverlay.launch(arrayOf("*/*")) }, onDismiss = { overlayDone = null; overlaySession.cancel() })
            else overlayDone?.notice?.let { (title, message) ->
                OptionConfirm(title, message, tk("OK"), m, onConfirm = { overlayDone = null }, onDismiss = { overlayDone = null }, cancelLabel = null)
            }
            // The removed overlay leaves the store; a pick of it falls back to none.
            overlayRemoval?.let { (id, label) ->
                OptionConfirm(tk("REMOVE"), label, tk("REMOVE"), m, onDismiss = { overlayRemoval = null }, onConfirm = {
                    overlayRemoval = null
                    val removal = overlaySession.delete(id)
                    overlay = removal.selectionAfter(overlay).also { activity.prefs.overlay = it }
                    choices = removal.choices.map { it.first.key to it.second }
                })
            }
        }
        else if (isCompanionSettingsPage(ui.page))
            CompanionSettingsScreen(activity.companionSettings, ui, activity.keyCapture, m, small, onLink = SettingsPageOpenUrl(activity))
        else if (ui.page == Page.MY_LOOK) myLook.Content(m, small)
        else if (ui.page == Page.CHEATS) LibraryCheatsPage(games, null, { File(it).name }, activity.filesDir.toOkioPath(), activity.prefs, m, small,
            importFile = { cheatPicked = it; importCheats.launch(arrayOf("*/*")) })
    }

    /** The layout editor, over the whole screen: DONE and back keep its layout in the style and return to the page. */
    @Composable
    fun Editor() {
        BackHandler { editor.back.back() }
        editor.Content()
    }

    /** The touch controls page: its preview of this screen beside the rows, and the skin dialogs over both. */
    @Composable
    private fun Touch(m: GbaTextMetrics) {
        val config = LocalConfiguration.current
        val dp = LocalDensity.current.density
        val stage = remember(config, underGame) {
            simulateTouchStage(config.screenWidthDp * dp, config.screenHeightDp * dp, dp, underGame = underGame)
        }
        val setUnder: (Boolean) -> Unit = { activity.prefs.portraitCompanionUnderGame = it; underGame = it }
        val rows = flaggedRows(
            touchControlsRows(style, setStyle, { editor.open(stage, drawBackdrop = true) }, underGame, setUnder, skins = skins, skinUi = skinUi,
                onImportSkin = { importSkin.launch(arrayOf("*/*")) }, feel = { TouchHaptics.buzz(activity, it) }),
            Page.TOUCH.name,
        )
        TouchControlsPage(stage, style, null, m, Modifier.fillMaxSize(), expand = false, underGame = underGame, skins = skins, ui = skinUi,
            set = setStyle, onDelete = { skinSession.delete(it.id); skins = skinStore.list() }) { mod ->
            Box(mod) { GroupedRows(rows, m, -1, { rows[it].onClick() }) }
        }
    }
}
