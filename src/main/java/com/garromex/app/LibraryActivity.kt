/*
 * Republishes the blocked-entry badge colours from LibraryBadgeColors as top-level values,
 * alongside a square icon aspect constant.
 */
package com.garromex.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.Image
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudChecking
import com.garromex.app.cloud.CloudConflictWindow
import com.garromex.app.cloud.CloudRollbackWindow
import com.garromex.app.cloud.CloudSync
import com.garromex.app.companion.KeyCapture
import com.garromex.app.companion.ui.CompanionBack
import com.garromex.app.companion.ui.LocalCompanionBack
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.SetupFlow
import com.garromex.app.companion.SaveImportFlow
import com.garromex.app.companion.ui.LibraryIntroModals
import com.garromex.app.companion.ui.LibraryIntroState
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionTitleWindow
import com.garromex.app.companion.LibrarySort
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.LibraryBadgeColors
import com.garromex.app.companion.ui.LibraryGame
import com.garromex.app.companion.ui.LibraryRenameDialog
import com.garromex.app.companion.ui.LibraryLoadSaveDialog
import com.garromex.app.companion.ui.LibraryRestoreBackupDialog
import com.garromex.app.companion.ui.DocsReader
import com.garromex.app.companion.ui.DocsUiState
import com.garromex.app.companion.ui.OptionOverlay
import com.garromex.app.companion.ui.ToolHeader
import com.garromex.app.companion.ui.LibraryMenuDots
import com.garromex.app.companion.ui.LibraryPresentation
import com.garromex.app.companion.ui.LibraryRomRow
import com.garromex.app.companion.ui.LibraryRomTile
import com.garromex.app.companion.ui.LibraryScreen
import com.garromex.app.companion.ui.LibraryTool
import com.garromex.app.companion.ui.PackDownloadView
import com.garromex.app.companion.ui.PackDownloadWindow
import com.garromex.app.companion.ui.PatchWindow
import com.garromex.app.companion.ui.RandomizeWindow
import com.garromex.app.companion.LibraryCoordinator
import com.garromex.app.companion.LibraryPreferences
import com.garromex.app.companion.LibraryProjection
import com.garromex.app.companion.data.RomCategory
import com.garromex.app.companion.ui.LibraryNavigationDialogs
import com.garromex.app.companion.data.BestEffortStore
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import com.garromex.app.companion.ui.theme.AppTheme
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Native calls live in LinkCore.

private const val ICON_ASPECT = 1f

/** The sizes of a GBA cart's save (EEPROM, SRAM, flash): a picked file of another size gets LOAD SAVE?'s warning. */
private val GBA_SAVE_SIZES = setOf(512, 8 * 1024, 32 * 1024, 64 * 1024, 128 * 1024)

/** Badge colours for library entries that are blocked. */
val BLOCKED_BADGE = LibraryBadgeColors.blocked
val BLOCKED_BADGE_SHADOW = LibraryBadgeColors.blockedShadow

/**
 * The library, the app's main screen: the ROMs of the linked folders and the imported ones as a
 * list or a grid, with search, the launcher sections (games, tools, settings), adding ROMs through
 * the system's folder and file pickers, and opening a game in the game screen.
 */
class LibraryActivity : ComponentActivity() {
    lateinit var prefs: Prefs
    /** The shelf: the games shown (the library less what the search leaves out), the selected one and its open menu. */
    val launcher = LauncherState()
    val games: List<File> get() = launcher.games
    private val current: File? get() = launcher.current
    val coverBitmaps = CoverBitmapCache()

    var renaming by mutableStateOf<File?>(null)
    var deleting by mutableStateOf<File?>(null)

    /** How ROMs are added: a whole folder linked in place, or single files copied in. */
    enum class AddChoice { FOLDER, FILES }

    /** The text card a launcher entry shows under its title. */
    class LauncherCard(val title: String, val detail: String?, val hasSave: Boolean)

    private var library by mutableStateOf<List<File>>(emptyList())
    /** Section, search, sort, layout and the open dialog, kept in the library's preferences. */
    private val coordinator by lazy {
        LibraryCoordinator({ libraryPreferences }, ::openSettings) { change ->
            if (change == LibraryCoordinator.Change.SORT) refreshLibrary() else showGames()
        }
    }
    private val libraryPreferences by lazy { LibraryPreferences(prefs, RomAdded.forContext(this)) }
    private val query: String get() = coordinator.query
    private val section: LibrarySection get() = coordinator.section
    private val grid: Boolean get() = coordinator.grid
    private var message by mutableStateOf<String?>(null)
    private var packProgress by mutableStateOf<Float?>(null)
    /** The 3DS pack window (PackDownloadWindow), opened by its tool, and its last failure. */
    private var packWindow by mutableStateOf(false)
    private var packError by mutableStateOf<String?>(null)
    /** The game kits page (GameKitsPage), opened over the library by its KITS tool; its ADD picks kit files. */
    private var kitsOpen by mutableStateOf(false)
    private val kits: GameKitsPage by lazy { GameKitsPage(this, { runOnUiThread(it) }) { openKit.launch(arrayOf("*/*")) } }
    private val openKit = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) kits.import_(uri) }
    private val labels = HashMap<String, String>()
    private val saveTools = mutableStateMapOf<String, List<SaveTool>>()

    private lateinit var cover: LaunchCover

    private val openFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) addFolder(uri)
    }
    private val openFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) addFiles(uris)
    }
    private val openSaves = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { RomUris.originalPath(this, it) }?.let(::useSaves)
    }
    private val openSettingsFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) restoreSettings(uri) else setup?.let { it.restoreBusy = false }
    }

    /** The first-run setup while it shows: until setup is done once, or again when it is requested. */
    private var setup by mutableStateOf<SetupState?>(null)
    private val setupStore by lazy { AndroidPreferenceStore(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        cover = LaunchCover(this) { lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        intent?.getStringExtra(EXTRA_SECTION)?.let { s -> LibrarySection.entries.firstOrNull { it.name == s } }?.let(coordinator::selectSection)
        val requested = setupStore.getBoolean("setup_requested", false)
        if (requested || !setupStore.getBoolean("setup_done", false)) {
            setup = SetupState(SetupState.Step.entries, requested, EnterStepFunction(this), ::setupExited).also { enterStep(it, it.step) }
        }
        // Back closes the library's top overlay first (they listen through LocalCompanionBack), then goes as the coordinator says (TOOLS to GAMES, a search cleared); else it does what it always did.
        launcher.onPickView = coordinator::selectView
        backTakenFirstBy { overlayBack.back() || (setup == null && coordinator.back()) }
        setContent { AppTheme { CompositionLocalProvider(LocalCompanionBack provides overlayBack) { Surface(Modifier.fillMaxSize()) { setup?.let { Setup(it) } ?: Library() } } } }
        refreshLibrary()
        update.check()
        checkPrompts()
    }

    /** What the start-up prompts ask; [Prompts] shows them one at a time, the intro modals ([intro]) first. */
    private val intro by lazy { LibraryIntroState(prefs) }
    private var askCrashReports by mutableStateOf(false)
    /** The kit whose game the app was killed in last time (GameKitFiles.takeSuspect), until answered. */
    private var kitSuspect by mutableStateOf<String?>(null)
    private var offerScreenScraper by mutableStateOf(false)
    private val scraperLogin by lazy { ScreenScraperLogin.of(prefs) }
    private val scraperCovers = CoverSync()

    /** Notes are due after an update only (a fresh install records its version); each question is asked once. */
    private fun checkPrompts() {
        val version = BuildConfig.VERSION_NAME
        val updated = runCatching { packageManager.getPackageInfo(packageName, 0).let { it.firstInstallTime != it.lastUpdateTime } }.getOrDefault(false)
        intro.checkStartup(version, updated)
        kitSuspect = GameKitFiles.takeSuspect(this)
        askCrashReports = !setupStore.getBoolean("crash_reports_asked", false)
        offerScreenScraper = ScreenScraperClient.enabled && !setupStore.getBoolean("ss_asked", false) && prefs.screenScraperAccount == null
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        setup?.capture?.takeIf { it.active }?.onKey(event) ?: super.dispatchKeyEvent(event)

    override fun onResume() {
        super.onResume()
        cover.dropSoon()
        OfficialKitSync.syncIfDue(this) { runOnUiThread { refreshLibrary() } }
    }

    /** Where the cover picked or fetched for [rom] is kept. */
    fun coverFile(rom: File): File = File(File(AppStorage.root(this), "covers"), rom.name + ".png")

    /** The name the library shows for [rom]: the user's rename, else its title. */
    fun romLabel(rom: File): String =
        labels.getOrPut(rom.absolutePath) { GameTitles.label(this, prefs, rom) }

    fun libraryGame(rom: File): LibraryGame = LibraryGame(
        id = rom.absolutePath,
        label = romLabel(rom),
        isNew = RomAdded.isNew(this, rom),
        hasSave = hasSave(rom),
        favorite = rom.absolutePath in prefs.favoriteRoms,
    )

    fun launcherListCard(rom: File): LauncherCard {
        val played = prefs.romPlayTimes()[rom.absolutePath]
        val platform = rom.extension.uppercase()
        val detail = played?.let { "$platform · " + tr("played {0}", DateFormat.getDateInstance(DateFormat.SHORT).format(Date(it))) } ?: platform
        return LauncherCard(romLabel(rom), detail, hasSave(rom))
    }

    private fun hasSave(rom: File): Boolean = SavesLocation.saveFor(this, prefs, rom).isFile

    /** A save backup's label: when it was taken. */
    fun backupLabel(backup: File): String =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(backup.lastModified()))

    fun launcherPick(section: LibrarySection) = coordinator.selectSection(section)

    /** The settings screen is its own activity; its HELP page is the manual, shown over the library. */
    private fun openSettings(page: String?) {
        if (page == "HELP") {
            reading = true
            return
        }
        runCatching { startActivity(Intent().setClassName(this, "$packageName.SettingsActivity")) }
            .onFailure { message = tr("Settings are not available") }
    }

    /** Where the library's overlays (OptionOverlay's CompanionBackHandler) take back. */
    private val overlayBack = CompanionBack()

    /** Opens [rom] in the game screen, behind a still of the library until it draws. */
    fun play(rom: File) {
        prefs.lastRomPath = rom.absolutePath
        prefs.recordRomPlayed(rom.absolutePath, System.currentTimeMillis())
        // Where cloud sync runs, the newest save and the lease are asked for first (CloudChecking while they are); the
        // answer comes back on the main thread, and a conflict or an older save is the player's to settle before the game starts.
        Cloud.know(this, rom)
        cloudChecking = true
        Cloud.beforeLaunch(this, rom) { out, _ ->
            cloudChecking = false
            if (out is CloudSync.Outcome.Conflict || out is CloudSync.Outcome.Rollback) cloudAsk = rom to out else startGame(rom)
        }
    }

    /** The cloud's answer to a launch: CloudChecking while it is awaited, then the conflict or rollback it asks about. */
    private var cloudChecking by mutableStateOf(false)
    private var cloudAsk by mutableStateOf<Pair<File, CloudSync.Outcome>?>(null)

    private fun startGame(rom: File) = cover.holdThen {
        try {
            startActivity(gameIntent(this, rom))
        } catch (_: ActivityNotFoundException) {
            Cloud.launchCancelled(rom)
            message = tr("The game screen is not available")
        }
    }

    /** The + button: asks how games are added, the pick handed to [pickAdd]. */
    private fun askAdd() {
        val pick = PickAddFunction(this)
        launcher.menu = LauncherMenu(tr("ADD GAMES"), AddChoice.entries.map { choice -> LauncherMenu.Item(tr(choice.name), opens = true) { launcher.menu = null; pick(choice) } })
    }

    fun pickAdd(choice: AddChoice) {
        when (choice) {
            AddChoice.FOLDER -> openFolder.launch(null)
            AddChoice.FILES -> openFiles.launch(arrayOf("*/*"))
        }
    }

    fun search(query: String) = coordinator.search(query)

    /** Scans the ROM folders off the main thread, then shows what they hold. */
    fun refreshLibrary() {
        lifecycleScope.launch {
            val roms = withContext(Dispatchers.IO) {
                RomFolder.scan(this@LibraryActivity, prefs).filter { it.absolutePath !in prefs.hiddenRoms }.also { GameTitles.identify(this@LibraryActivity, it) }
            }
            labels.clear()
            library = sortLibrary(this@LibraryActivity, prefs, roms.sortedBy { romLabel(it).lowercase() }, LibrarySort.of(prefs.librarySort))
            showGames()
            setup?.let { s -> s.found = library.map(::romLabel); s.checked = library.size; s.toCheck = library.size; s.scanning = false }
        }
    }

    private fun isLinked(rom: File) = RomFolder.isLinked(prefs, rom)

    /** The view tabs over the library (LibraryProjection: ALL, FAVORITES, RECENT and the kinds it holds), the picked one's games shown. */
    private var views by mutableStateOf<LibraryProjection<File>?>(null)

    private fun showGames() {
        val p = LibraryProjection(libraryPreferences, library, { it.absolutePath }, { GameTitles.platform(this, it)?.let { c -> if (c == RomCategory.HACK) RomCategory.GBA else c } },
            { GameTitles.platform(this, it) }, randomized = { it.absolutePath in prefs.madeRoms }).also { views = it }
        launcher.views = p.shown
        launcher.view = p.open(coordinator.view)
        val shown = p.games(launcher.view).filter { rom -> matchesSearch(query, listOf(romLabel(rom), rom.name)) }
        // The selection stays on the same game, else the last one played.
        launcher.setGames(shown, prefs.lastRomPath)
    }

    private fun addFolder(uri: Uri) {
        val dir = RomUris.originalPath(this, uri)?.let(::File)
        if (dir == null || !dir.isDirectory) {
            message = tr("That folder can't be read")
            return
        }
        if (dir.absolutePath !in prefs.romsFolders) prefs.romsFolders = prefs.romsFolders + dir.absolutePath
        RomAdded.record(this, RomFolder.allRomFiles(this, prefs).filter { it.absolutePath.startsWith(dir.absolutePath + "/") }, initial = false)
        setup?.let { it.romsFolders = prefs.romsFolders; it.scanning = true }
        refreshLibrary()
    }

    /** Copies the picked files into the imported-ROMs folder. */
    private fun addFiles(uris: List<Uri>) {
        lifecycleScope.launch {
            val added = withContext(Dispatchers.IO) {
                val into = RomFolder.importedDir(this@LibraryActivity).apply { mkdirs() }
                uris.mapNotNull { uri ->
                    val name = RomUris.sanitizeFileName(RomUris.displayName(this@LibraryActivity, uri) ?: return@mapNotNull null)
                    val out = File(into, name)
                    runCatching {
                        contentResolver.openInputStream(uri)!!.use { input ->
                            try { out.outputStream().use { input.copyTo(it) } } catch (e: Exception) { out.delete(); throw e }
                        }
                        out
                    }.getOrNull()
                }
            }
            if (added.size < uris.size) message = tr("{0} of {1} files could not be added", uris.size - added.size, uris.size)
            RomAdded.record(this@LibraryActivity, added, initial = false)
            refreshLibrary()
        }
    }

    /** Fetches the optional 3DS pack, showing its progress. */
    fun downloadPack() {
        val pack = NativePacks.pack(this, "n3ds") ?: run { packError = tr("No pack to download"); return }
        if (packProgress != null) return
        packProgress = 0f
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { NativePacks.download(this@LibraryActivity, pack) { p -> runOnUiThread { packProgress = p } } }
            }
            packProgress = null
            packError = if (result.isSuccess) null else tr("Download failed: {0}", result.exceptionOrNull()?.message ?: "")
            if (result.isSuccess) { packWindow = false; message = tr("Pack installed") }
        }
    }

    fun openSaveTool(rom: File, tool: SaveTool) {
        val intent = Intent().setClassName(this, "$packageName.SaveEditorActivity")
        // The collection is of every save, so it takes no ROM.
        if (tool != SaveTool.COLLECTION) intent.putExtra("rom", rom.absolutePath)
        when (tool) {
            SaveTool.EDITOR -> Unit
            SaveTool.TRADE -> intent.putExtra("trade", true)
            SaveTool.COLLECTION -> intent.putExtra("collection", true)
            SaveTool.PAL_PARK -> intent.putExtra("pal_park", true)
            SaveTool.POKE_TRANSFER -> intent.putExtra("poke_transfer", true)
        }
        runCatching { startActivity(intent) }.onFailure { message = tr("The save tools are not available") }
    }

    /** Works out which save tools [rom] offers: none without a save, the DS transfers only for DS games. */
    suspend fun checkSaveTools(rom: File) {
        val tools = withContext(Dispatchers.IO) { if (!hasSave(rom)) emptyList() else SaveGlances.tools(rom) }
        saveTools[rom.absolutePath] = tools
    }

    /** The PC tool: the games of [PcGames.list] in the launcher's menu, the one picked started in [PcGameActivity]. */
    private fun openPcGames() {
        val found = PcGames.list(this).ifEmpty { message = tr("NO GAME FOUND"); return }
        launcher.menu = LauncherMenu(tr("PC GAMES"), found.map { game ->
            LauncherMenu.Item(game.title) { launcher.menu = null; startActivity(Intent(this, PcGameActivity::class.java).putExtra(PcGameActivity.EXTRA_GAME, game.ini.path)) }
        })
    }

    /** Opens the menu of the selected game. */
    fun openLauncherMenu(check: Boolean = true) {
        val rom = current ?: return
        // The save tools are known once checked: a first opening shows the menu again with them, unchecked.
        val known = rom.absolutePath in saveTools
        if (check) lifecycleScope.launch { checkSaveTools(rom); if (!known && launcher.menu != null && current == rom) openLauncherMenu(check = false) }
        val items = ArrayList<LauncherMenu.Item>()
        items += LauncherMenu.Item(tr("PLAY")) {
            launcher.menu = null
            play(rom)
        }
        for (tool in saveTools[rom.absolutePath].orEmpty()) {
            items += LauncherMenu.Item(tool.label, opens = true) { launcher.menu = null; openSaveTool(rom, tool) }
        }
        if (SaveBackups.list(SavesLocation.saveFor(this, prefs, rom)).isNotEmpty()) {
            items += LauncherMenu.Item(tr("RESTORE BACKUP"), opens = true) { launcher.menu = null; restoring = rom }
        }
        val saveFile = GameSaves.exportFile(this, prefs, rom)
        if (saveFile.isFile) items += LauncherMenu.Item(tr("EXPORT SAVE"), opens = true) { launcher.menu = null; exporting = rom; exportSave.launch(saveFile.name) }
        items += LauncherMenu.Item(tr("LOAD SAVE"), opens = true) { launcher.menu = null; saveImport.begin(rom)?.let { importing = it; importSave.launch(arrayOf("*/*")) } }
        items += LauncherMenu.Item(tr("INFO"), opens = true) {
            launcher.menu = null
            lifecycleScope.launch { gameInfo = withContext(Dispatchers.IO) { AndroidGameInfo.read(this@LibraryActivity, prefs, rom, true) } }
        }
        val favorite = rom.absolutePath in libraryPreferences.favorites
        items += LauncherMenu.Item(tr(if (favorite) "UNFAVORITE" else "FAVORITE")) { launcher.menu = null; libraryPreferences.toggleFavorite(rom.absolutePath); refreshLibrary() }
        items += LauncherMenu.Item(tr("HOME SCREEN SHORTCUT")) {
            launcher.menu = null
            if (!HomeShortcut.request(this, rom, romLabel(rom), coverFile(rom))) message = tr("The launcher did not take the shortcut")
        }
        items += LauncherMenu.Item(tr("REPLACE COVER"), opens = true) { launcher.menu = null; coverFor = rom }
        items += LauncherMenu.Item(tr("RENAME")) { launcher.menu = null; renaming = rom }
        items += LauncherMenu.Item(tr("DELETE"), danger = true) { launcher.menu = null; deleting = rom }
        launcher.menu = LauncherMenu(romLabel(rom), items)
    }

    /** The game whose save EXPORT SAVE copies into the document picked for it. */
    private var exporting: File? = null
    private val exportSave = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val rom = exporting ?: return@registerForActivityResult
        exporting = null
        if (uri == null) return@registerForActivityResult
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { GameSaves.export(this@LibraryActivity, GameSaves.exportFile(this@LibraryActivity, prefs, rom), uri) }
            message = when (result) {
                is GameSaves.ExportResult.Exported -> tr("Save exported")
                GameSaves.ExportResult.Missing -> tr("{0} has no save yet", romLabel(rom))
                is GameSaves.ExportResult.Failed -> result.message
            }
        }
    }

    /** LOAD SAVE: the file picked for a game, asked about in [LibraryLoadSaveDialog], then laid down by [GameSaves.load]. */
    private val saveImport = SaveImportFlow<File>(16 * 1024 * 1024)
    private var importing: SaveImportFlow.Request<File>? = null
    private val importSave = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val pick = importing ?: return@registerForActivityResult
        importing = null
        if (uri == null) return@registerForActivityResult saveImport.cancel(pick)
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) { runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
            val name = RomUris.displayName(this@LibraryActivity, uri) ?: uri.lastPathSegment.orEmpty()
            saveImport.ready(pick, bytes, name)?.let { message = if (it.failure == SaveImportFlow.Failure.TOO_LARGE) tr("{0} is too big for a save", it.fileName) else tr("That file couldn't be read.") }
        }
    }

    private fun loadPicked(pending: SaveImportFlow.Pending<File>) {
        val picked = saveImport.confirm(pending) ?: return
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { GameSaves.load(this@LibraryActivity, prefs, picked.target, picked.bytes) }
            saveImport.finished(picked)
            message = when (result) {
                is GameSaves.Result.Loaded -> tr("Save loaded")
                is GameSaves.Result.Failed -> result.message
            }
        }
    }

    /** The game whose cover is being picked, and whether the pick is being saved. */
    private var coverFor by mutableStateOf<File?>(null)
    private var savingCover by mutableStateOf(false)
    private var coversSaved by mutableIntStateOf(0)
    private val coverSource by lazy { LibraryCoverSource(this, prefs) }

    /** Keeps [icon] as [rom]'s cover, picked by hand, so a cover sync leaves it. */
    private fun useCover(rom: File, icon: SteamGridDbClient.Icon) {
        savingCover = true
        lifecycleScope.launch {
            val dest = coverFile(rom)
            val saved = withContext(Dispatchers.IO) {
                dest.parentFile?.mkdirs()
                if (icon.url.startsWith("/")) runCatching { File(icon.url).copyTo(dest, overwrite = true) }.isSuccess
                else ScreenScraperClient.download(icon.url, dest)
            }
            savingCover = false
            coverFor = null
            if (!saved) { message = tr("The cover could not be saved"); return@launch }
            prefs.setRomCoverManual(rom, true)
            coverBitmaps.remove(dest.absolutePath)
            coversSaved++
        }
    }

    private fun rename(rom: File, name: String) {
        prefs.setRomDisplayName(rom, name)
        labels.remove(rom.absolutePath)
        showGames()
    }

    /** A ROM of a linked folder is only hidden; an imported one is deleted. */
    private fun delete(rom: File) {
        if (isLinked(rom)) prefs.hiddenRoms = prefs.hiddenRoms + rom.absolutePath
        else rom.delete()
        RomAdded.forget(this, rom)
        refreshLibrary()
    }

    /** The game whose save backups are listed, then the backup picked and asked about. */
    private var restoring by mutableStateOf<File?>(null)
    /** The "Game / Info" screen of the game whose menu asked for it. */
    private var gameInfo by mutableStateOf<GameInfo?>(null)
    private var loading by mutableStateOf<Pair<File, File>?>(null)

    /** Lays [source] down as [rom]'s save; the save it replaces goes to the backups. */
    private fun loadSave(rom: File, source: File) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { GameSaves.load(this@LibraryActivity, prefs, rom, source.readBytes()) }
            message = when (result) {
                is GameSaves.Result.Loaded -> tr("Save loaded")
                is GameSaves.Result.Failed -> result.message
            }
        }
    }

    /** Fills the values of the setup [step] that [state] moves to from what is set now. */
    fun enterStep(state: SetupState, step: SetupState.Step) {
        when (step) {
            SetupState.Step.RESTORE, SetupState.Step.LOOK -> Unit
            SetupState.Step.ROMS -> state.romsFolders = prefs.romsFolders
            SetupState.Step.SAVES -> {
                state.savesDir = prefs.savesDir
                lifecycleScope.launch {
                    state.suggestions = withContext(Dispatchers.IO) {
                        SetupState.SaveSuggestion.find(prefs.romsFolders, RomFolder.allRomFiles(this@LibraryActivity, prefs), SavesLocation.dir(this@LibraryActivity, null))
                    }
                }
            }
            SetupState.Step.BUTTONS -> state.buttons = GbaControls.rawBindings(controlsDir)
            SetupState.Step.MEDIA -> state.ssLogin = ScreenScraperLogin.of(prefs).also { it.refresh(prefs) { f -> runOnUiThread { f() } } }
            SetupState.Step.COVERS -> {
                state.raKey = prefs.raWebApiKey.orEmpty()
                state.apiKey = prefs.steamGridDbApiKey.orEmpty()
            }
        }
    }

    /** Setup done marks it so (and drops a request for it); leaving it from its first step drops the request only. */
    private fun setupExited(exit: SetupFlow.Exit) {
        setupStore.write(if (exit == SetupFlow.Exit.COMPLETE) mapOf("setup_done" to true, "setup_requested" to null) else mapOf("setup_requested" to null))
        // The MEDIA step made the ScreenScraper offer.
        if (exit == SetupFlow.Exit.COMPLETE) { offerScreenScraper = false; lifecycleScope.launch { setScreenScraperAsked() } }
        setup = null
        refreshLibrary()
    }

    private fun useSaves(dir: String?) {
        prefs.savesDir = dir
        setup?.savesDir = dir
    }

    /** A settings file restores every setting, setup done included, on a fresh start. */
    private fun restoreSettings(uri: Uri) {
        val s = setup ?: return
        when (val imported = SettingsFile.import(this, uri)) {
            is SettingsFile.Imported.Done -> SettingsFile.restart(this)
            is SettingsFile.Imported.Refused -> s.restoreMessage = imported.message
        }
        s.restoreBusy = false
    }

    /** Keeps the cover keys typed on the COVERS step and fetches the library's covers with them. */
    private fun saveCoverKeys(s: SetupState) {
        prefs.raWebApiKey = s.raKey.trim().ifEmpty { null }
        prefs.steamGridDbApiKey = s.apiKey.trim().ifEmpty { null }
        s.keySaved = true
        s.covers.start(this, prefs, replace = false) { refreshLibrary() }
    }

    private fun openPage(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.onFailure { message = tr("No app can open {0}", url) }
    }

    /** The first-run setup, in place of the library. */
    @Composable
    private fun Setup(s: SetupState) {
        val m = rememberGbaTextMetrics()
        val small = rememberGbaTextMetrics(0.75f)
        SetupScreen(
            s, m, small,
            onChooseRoms = { pickAdd(AddChoice.FOLDER) },
            onRomsFolder = { folder -> prefs.romsFolders = prefs.romsFolders - folder; s.romsFolders = prefs.romsFolders; refreshLibrary() },
            onChooseSaves = { openSaves.launch(null) },
            onUseSaves = ::useSaves,
            onOpenPage = ::openPage,
            onSaveKey = { saveCoverKeys(s) },
            onBack = { s.flow.back(s.flow.visit) },
            onNext = { s.flow.next(s.flow.visit) },
            onCapture = { btn ->
                KeyCapture.Request(btn.title, false, { keys ->
                    keys.firstOrNull()?.let { GbaControls.setBindingNamed(controlsDir, btn, KeyCapture.keyName(it)) }
                    s.buttons = GbaControls.rawBindings(controlsDir)
                }) {
                    GbaControls.clearBinding(controlsDir, btn)
                    s.buttons = GbaControls.rawBindings(controlsDir)
                }
            },
            onScraperSignIn = { s.ssLogin.signIn(prefs, { f -> runOnUiThread { f() } }) { s.covers.start(this, prefs, replace = false) { refreshLibrary() } } },
            onScraperSignOut = { s.ssLogin.signOut(prefs) },
            onRestore = { s.restoreBusy = true; s.restoreMessage = null; openSettingsFile.launch(arrayOf(SettingsFile.MIME, "*/*")) },
        )
    }

    /** The manual, opened by the library's help button. */
    private var reading by mutableStateOf(false)
    private val docs = DocsUiState()
    private val docsSource by lazy { StoreDocsSource(this) }
    /** The update prompt: the release feed is asked once when the library opens. */
    private val update = AppUpdateFlow(this)
    /** PATCH A ROM (a picked patch file, its base found in the library) and RANDOMIZE, from the tools; what they write joins the library. */
    private val patches by lazy { AndroidRomPatches(this) { refreshLibrary() } }
    private val openPatch = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) patches.start(uri) }
    private val randomize by lazy { AndroidRomRandomize.flow(this, { prefs }) { refreshLibrary() } }

    /** The library screen, with this activity's members as its actions. */
    @Composable
    private fun Library() {
        val m = rememberGbaTextMetrics()
        val small = rememberGbaTextMetrics(0.75f)
        val state = LibraryPresentation(
            games, grid, section, views?.shown.orEmpty(), launcher.view, views?.counts.orEmpty(), hasCatalog = library.isNotEmpty(), query = query,
            emptyText = if (prefs.romsFolders.isEmpty() && library.isEmpty()) tr("No games yet: add a ROM folder or ROM files.") else tr("No games found in the ROM folders."),
            tools = listOfNotNull(
                LibraryTool("pack", packProgress?.let { tr("DOWNLOADING {0}%", (it * 100).toInt()) } ?: tr("DOWNLOAD 3DS PACK"), tr("The optional 3DS games pack"), null) { packWindow = true },
                LibraryTool("COLLECTION", SaveTool.COLLECTION.label, tr("The creatures of every save"), null) { openSaveTool(File(""), SaveTool.COLLECTION) },
                LibraryTool("PATCH", tr("PATCH A ROM"), tr("Turn a patch into a game"), null) { openPatch.launch(arrayOf("*/*")) },
                LibraryTool("RANDOM", tr("RANDOMIZE"), tr("A shuffled new run of your own game"), null) { randomize.start() },
                LibraryTool("LINK", tr("LINK PLAY"), tr("Two to four GBA games joined by a link cable"), null) { startActivity(Intent(this, LinkActivity::class.java)) },
                LibraryTool("KITS", tr("GAME KITS"), tr("Get official kits for new games and versions"), NewFeatures.badge(NewFeatures.GAME_KITS)) { kitsOpen = true },
                LibraryTool("PC", tr("PC GAMES"), tr("A PC fan game"), NewFeatures.badge(NewFeatures.PC_GAMES)) { openPcGames() }.takeIf { FeatureFlags.pcGames(this) },
            ),
        )
        val actions = coordinator.actions(add = ::askAdd, refresh = ::refreshLibrary)
        LibraryScreen(state, actions, m, small, key = { it.absolutePath }, aboveRibbon = { message?.let { Label(it, small) } }) { rom, anchor ->
            val open = { launcher.select(rom); openLauncherMenu() }
            val cover: @Composable (Modifier) -> Unit = { Cover(rom, it) }
            if (grid) LibraryRomTile(libraryGame(rom), m, small, focusRequester = anchor, onClick = { play(rom) }, onMenu = open, cover = cover) { LibraryMenuDots(m, open) }
            else LibraryRomRow(libraryGame(rom), m, small, focusRequester = anchor, onClick = { play(rom) }, onLongClick = open, cover = cover) { LibraryMenuDots(m, open) }
        }
        LibraryNavigationDialogs(coordinator, m, small)
        if (packWindow) PackDownloadWindow(PackDownloadView(tr("3DS PACK"), tr("The optional 3DS games pack"), packProgress, packError), m, small, ::downloadPack) { packWindow = false }
        if (reading) OptionOverlay(onDismiss = { reading = false }) { DocsReader(docs, m, docsSource) }
        PatchWindow(patches.flow, m, small, onPlay = { play(it.toFile()) })
        RandomizeWindow(randomize, m, small) { play(File(it)) }
        if (kitsOpen) OptionOverlay(onDismiss = { kitsOpen = false }) { Column { ToolHeader(tr("GAME KITS"), "KITS", m, kits.value(), { kitsOpen = false }, 0.dp); kits.Screen(m, small) } }
        if (kitsOpen) kits.Dialogs(m)
        Prompts(m, small)
        if (cloudChecking) CloudChecking(m) { Cloud.skipLaunch() }
        cloudAsk?.let { (rom, out) ->
            // The pick is carried out by Cloud.resolve (true keeps this device's save, false the cloud's, null decides later), then the game starts.
            val pick = { keepLocal: Boolean? -> cloudAsk = null; Cloud.resolve(this, rom, keepLocal) { startGame(rom) } }
            if (out is CloudSync.Outcome.Conflict) CloudConflictWindow(out.game.title, out.local.summary, out.head, out.first, m, { pick(true) }, { pick(false) }) { pick(null) }
            if (out is CloudSync.Outcome.Rollback) CloudRollbackWindow(out.local.summary, out.head, m, { pick(true) }, { pick(false) }) { pick(null) }
        }
        launcher.menu?.let { MenuWindow(it, m) }
        renaming?.let { rom -> LibraryRenameDialog(romLabel(rom), m, small, { renaming = null }) { renaming = null; rename(rom, it) } }
        deleting?.let { DeleteWindow(it, m) }
        gameInfo?.let { GameInfoDialog(it, m, small, { gameInfo = null }, ::openPage, { sha -> BestEffortStore.forget(sha); gameInfo = null }, onGetKit = { gameInfo = null; kitsOpen = true }) }
        coverFor?.let { rom -> CoverPicker(rom, romLabel(rom), coverSource, savingCover, null, m, small, { useCover(rom, it) }) { coverFor = null } }
        restoring?.let { rom ->
            LibraryRestoreBackupDialog(SaveBackups.list(SavesLocation.saveFor(this, prefs, rom)), ::backupLabel, m, { restoring = null; loading = rom to it }) { restoring = null }
        }
        loading?.let { (rom, source) ->
            val save = SavesLocation.saveFor(this, prefs, rom)
            LibraryLoadSaveDialog(romLabel(rom), backupLabel(source), if (save.isFile) GameSaves.backupName(save) else null, m, keepCurrentInBackup = true,
                onDismiss = { loading = null }) { loading = null; loadSave(rom, source) }
        }
        saveImport.pending?.let { p ->
            val save = SavesLocation.saveFor(this, prefs, p.target)
            LibraryLoadSaveDialog(romLabel(p.target), p.fileName, if (save.isFile) GameSaves.backupName(save) else null, m,
                notGbaFile = p.target.extension.equals("gba", true) && !RzipSave.isRzip(p.bytes) && p.bytes.size !in GBA_SAVE_SIZES,
                onDismiss = { saveImport.dismiss(p) }) { loadPicked(p) }
        }
    }

    /** One game as a grid tile: its cover (or its name), with the card under it. */
    @Composable
    fun RomTile(rom: File, metrics: GbaTextMetrics, small: GbaTextMetrics, onRename: () -> Unit, onDelete: () -> Unit, card: LauncherCard, onMenu: () -> Unit = {}) {
        Column(
            Modifier.padding(metrics.u * 2).border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(metrics.u * 2))
                .clickable { play(rom) }.padding(metrics.u * 2),
        ) {
            Cover(rom, Modifier.fillMaxWidth().aspectRatio(ICON_ASPECT))
            Label(card.title, metrics, lines = 2)
            card.detail?.let { Label(it, small) }
            Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 4)) {
                Button(tr("MENU"), small, onClick = onMenu)
                Button(tr("RENAME"), small, onClick = onRename)
                Button(tr("DELETE"), small, onClick = onDelete)
            }
        }
    }

    /** One game as a list row: small cover, name and card; a tap plays it. */
    @Composable
    fun RomRow(rom: File, metrics: GbaTextMetrics, ds: GbaTextMetrics, onRename: () -> Unit, onDelete: () -> Unit, cardIcon: LauncherCard, onMain: Boolean, onMenu: () -> Unit = {}) {
        val selected = onMain && current == rom
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                .clickable { play(rom) }.padding(metrics.u * 2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
        ) {
            Cover(rom, Modifier.size(metrics.lineHeight * 3))
            Column(Modifier.weight(1f)) {
                Label(cardIcon.title, metrics)
                cardIcon.detail?.let { Label(if (cardIcon.hasSave) "$it · " + tr("SAVE") else it, ds) }
            }
            Button(tr("MENU"), ds, onClick = onMenu)
            Button(tr("RENAME"), ds, onClick = onRename)
            Button(tr("DELETE"), ds, onClick = onDelete)
        }
    }

    @Composable
    private fun Cover(rom: File, modifier: Modifier) {
        val file = coverFile(rom)
        val key = file.absolutePath
        val bitmap by produceState<ImageBitmap?>(coverBitmaps.get(key), key, coversSaved) { loadCover(file.isFile, this@LibraryActivity, rom, key) }
        val b: ImageBitmap? = bitmap
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            if (b != null) Image(b, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }

    /** The start-up prompt due, if any, one at a time: the update on offer (see [update]), a kit that stopped its game, the intro modals (see [LibraryIntroModals]), crash reports, ScreenScraper (see [checkPrompts]). */
    @Composable
    private fun Prompts(m: GbaTextMetrics, small: GbaTextMetrics) {
        when {
            update.release != null -> UpdateDialog(update, m, small)
            kitSuspect != null -> KitStoppedWindow(kitSuspect!!, m, small) { off -> if (off) GameKitFiles.setOff(this, kitSuspect!!, true); kitSuspect = null }
            intro.anyActive -> LibraryIntroModals(intro, prefs, false, m, small, ::openPage, AppUpdater.RELEASES_PAGE) {
                startActivity(Intent(this, CustomizeActivity::class.java))
            }
            askCrashReports -> CrashReportsWindow(m, small) { on ->
                prefs.crashReportsEnabled = on
                CrashReports.apply(on)
                askCrashReports = false
                lifecycleScope.launch { setCrashReportsAsked() }
            }
            offerScreenScraper -> ScreenScraperIntro(
                scraperLogin, scraperCovers, m, small,
                onSignIn = { scraperLogin.signIn(prefs, { f -> runOnUiThread { f() } }) { scraperCovers.start(this, prefs, replace = false) { refreshLibrary() } } },
                onSignUp = { openPage("https://www.screenscraper.fr/membreinscription.php") },
            ) {
                offerScreenScraper = false
                lifecycleScope.launch { setScreenScraperAsked() }
            }
        }
    }

    /** Asks once whether the app keeps its own crash reports (see [CrashReports]). */
    @Composable
    private fun CrashReportsWindow(m: GbaTextMetrics, small: GbaTextMetrics, onAnswer: (Boolean) -> Unit) {
        OptionOverlay(onDismiss = { onAnswer(false) }) {
            Column {
                OptionTitleWindow(tr("CRASH REPORTS"), m)
                OptionListWindow(m, Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(m.u * 4), verticalArrangement = Arrangement.spacedBy(m.u * 4)) {
                        GbaText(tr("Keep a report in the app's log when it crashes, so a bug report can show what went wrong?"),
                            OptionColors.label, OptionColors.labelShadow, small, maxLines = Int.MAX_VALUE)
                        Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
                            OptionButton(tr("NO"), m, { onAnswer(false) })
                            OptionButton(tr("YES"), m, { onAnswer(true) }, value = true)
                        }
                    }
                }
            }
        }
    }

    /** Asks whether to turn off the kit [id] whose game did not keep running last time (see [GameKitFiles.takeSuspect]). */
    @Composable
    private fun KitStoppedWindow(id: String, m: GbaTextMetrics, small: GbaTextMetrics, onAnswer: (Boolean) -> Unit) {
        val name = GameKitFiles.list(this).firstOrNull { it.id == id }?.kit?.info?.name ?: id
        OptionOverlay(onDismiss = { onAnswer(false) }) {
            Column {
                OptionTitleWindow(tr("A GAME KIT STOPPED ITS GAME"), m)
                OptionListWindow(m, Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(m.u * 4), verticalArrangement = Arrangement.spacedBy(m.u * 4)) {
                        GbaText(tr("The game didn't keep running with the kit {0} last time. Turn the kit off? Its game then reads without it.", name),
                            OptionColors.label, OptionColors.labelShadow, small, maxLines = Int.MAX_VALUE)
                        Row(horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
                            OptionButton(tr("NO"), m, { onAnswer(false) })
                            OptionButton(tr("TURN IT OFF"), m, { onAnswer(true) }, value = true)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun MenuWindow(shown: LauncherMenu, m: GbaTextMetrics) {
        Dialog(onDismissRequest = { launcher.menu = null }) {
            Surface(shape = RoundedCornerShape(m.u * 4)) {
                Column(Modifier.padding(m.u * 6), verticalArrangement = Arrangement.spacedBy(m.u * 4)) {
                    Label(shown.title, m, bold = true, lines = 2)
                    shown.items.forEachIndexed { i, item ->
                        Button(item.label, m, selected = i == shown.cursor, danger = item.danger) {
                            shown.cursor = i
                            item.onClick()
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun DeleteWindow(rom: File, m: GbaTextMetrics) {
        val linked = isLinked(rom)
        Dialog(onDismissRequest = { deleting = null }) {
            Surface(shape = RoundedCornerShape(m.u * 4)) {
                Column(Modifier.padding(m.u * 6), verticalArrangement = Arrangement.spacedBy(m.u * 4)) {
                    Label(if (linked) tr("Hide {0} from the library?", romLabel(rom)) else tr("Delete {0}?", romLabel(rom)), m, lines = 3)
                    Row(horizontalArrangement = Arrangement.spacedBy(m.u * 6)) {
                        Button(tr("CANCEL"), m) { deleting = null }
                        Button(if (linked) tr("HIDE") else tr("DELETE"), m, danger = true) { deleting = null; delete(rom) }
                    }
                }
            }
        }
    }

    @Composable
    private fun Label(text: String, m: GbaTextMetrics, modifier: Modifier = Modifier, bold: Boolean = false, lines: Int = 1, color: Color = MaterialTheme.colorScheme.onSurface) =
        GbaText(text, color, color.copy(alpha = 0.25f), m, modifier, maxLines = lines, bold = bold, truncate = true)

    @Composable
    private fun Button(text: String, m: GbaTextMetrics, selected: Boolean = false, danger: Boolean = false, onClick: () -> Unit) {
        val colors = MaterialTheme.colorScheme
        Box(
            Modifier.border(1.dp, if (selected) colors.primary else colors.outline, RoundedCornerShape(m.u * 2))
                .clickable(onClick = onClick).padding(horizontal = m.u * 4, vertical = m.u * 2),
        ) {
            Label(text, m, color = if (danger) colors.error else if (selected) colors.primary else colors.onSurface)
        }
    }

    companion object {
        /** The section to open, by name (SettingsActivity.pickSection). */
        const val EXTRA_SECTION = "section"

        /** The game screen's intent for [rom], named by class so the library needs no link to it. */
        fun gameIntent(context: Context, rom: File): Intent =
            Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))
                .setClassName(context, context.packageName + ".GarroMexActivity")
                .putExtra("rom", rom.absolutePath)
    }
}

/** Back goes to [take] first; when it takes none, back does what it did without it (the activity's own handling). */
internal fun ComponentActivity.backTakenFirstBy(take: () -> Boolean) {
    onBackPressedDispatcher.addCallback(this) { if (!take()) { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true } }
}
