package com.garromex.app

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.NdsArt
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.Gen3SaveEditor
import com.garromex.app.companion.data.save.Gen3SaveFile
import com.garromex.app.companion.data.save.Gen3SaveReader
import com.garromex.app.companion.data.save.Gen4GameData
import com.garromex.app.companion.data.save.Gen4SaveData
import com.garromex.app.companion.data.save.Gen4SaveEditor
import com.garromex.app.companion.data.save.Gen4SaveFile
import com.garromex.app.companion.data.save.Gen5GameData
import com.garromex.app.companion.data.save.Gen5SaveData
import com.garromex.app.companion.data.save.Gen5SaveEditor
import com.garromex.app.companion.data.save.Gen5SaveFile
import com.garromex.app.companion.data.save.MissingDex
import com.garromex.app.companion.data.save.MissingTradeRoute
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.MonSaveEditor
import com.garromex.app.companion.data.save.RomMonIcons
import com.garromex.app.companion.data.save.RomMonSprites
import com.garromex.app.companion.data.save.SaveCollection
import com.garromex.app.companion.data.save.SaveLibrary
import com.garromex.app.companion.data.save.TradeSide
import com.garromex.app.companion.i18n.L10n
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.AppBackdrop
import com.garromex.app.companion.ui.BackgroundTasksOver
import com.garromex.app.companion.ui.CollectionScreen
import com.garromex.app.companion.ui.CollectionState
import com.garromex.app.companion.ui.FocusStarts
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.LocalFocusStarts
import com.garromex.app.companion.ui.LocalOverlayStack
import com.garromex.app.companion.ui.MissingView
import com.garromex.app.companion.ui.MonIconLoader
import com.garromex.app.companion.ui.MonSpriteLoader
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionSelector
import com.garromex.app.companion.ui.OverlayStack
import com.garromex.app.companion.ui.PalParkScreen
import com.garromex.app.companion.ui.PalParkState
import com.garromex.app.companion.ui.PcBoxesScreen
import com.garromex.app.companion.ui.PcBoxesState
import com.garromex.app.companion.ui.PokeTransferScreen
import com.garromex.app.companion.ui.PokeTransferState
import com.garromex.app.companion.ui.RockingPokeBall
import com.garromex.app.companion.ui.SaveEditorText
import com.garromex.app.companion.ui.SnowOver
import com.garromex.app.companion.ui.ToolHeader
import com.garromex.app.companion.ui.TradeScreen
import com.garromex.app.companion.ui.TradeState
import com.garromex.app.companion.ui.imageBitmap
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import com.garromex.app.companion.ui.theme.AppTheme
import okio.Path.Companion.toOkioPath
import java.io.File
import java.util.concurrent.ConcurrentHashMap

// The save editor: one game's PC boxes, TRADE SAVES between two games, PAL PARK (GBA to DS),
// POKé TRANSFER (Gen 4 to Gen 5) and the collection of every readable save. Saves are written
// through SaveFileEdits, which keeps the previous save as a backup.
class SaveEditorActivity : ComponentActivity() {
  // Entry modes from the intent extras (each one skips the game picker and opens one flow).
  private var collectionOnly = false
  private var palParkOnly = false
  private var tradeOnly = false
  private var transferOnly = false
  // POKé TRANSFER was opened from the editor's missing list, so leaving it goes back to the
  // editor instead of closing.
  private var transferFromEditor = false
  private var transferFrom: File? = null
  /**
   * Set before any load() call, by openGame, openTradeFrom, or a collection open or trade.
   */
  private lateinit var rom: File
  private lateinit var prefs: Prefs
  private var gameName: String = ""

  private sealed class Page {
    object Picking : Page()      // choosing which game
    object Loading : Page()      // reading/parsing the save
    class Message(val text: String) : Page()
    class Ready(val state: PcBoxesState, val opened: Opened) : Page()
    /** Two games' saves open for trading. */
    class Trade(val state: TradeState, val a: Opened, val b: Opened) : Page()
    /** GBA and DS saves open for PAL PARK. */
    class PalPark(val state: PalParkState, val gba: Opened, val ds: Opened) : Page()
    /** POKé TRANSFER: a mon in Generation 4's save goes on to Generation 5's. */
    class Transfer(val state: PokeTransferState, val gen4: Opened, val gen5: OpenedGen5) : Page()
    /** The save collection: every readable game's saves' contents in one searchable list. */
    class Collection(val state: CollectionState) : Page()
  }
  /**
   * Starts as Loading so the first frame shows the loading message until the entry flow sets a
   * page.
   */
  private var page by mutableStateOf<Page>(Page.Loading)
  /** A write is in progress. */
  private var saving by mutableStateOf(false)
  /** Games to trade with, each with the reason it can't trade (or null when it can). */
  private var partners by mutableStateOf<List<Triple<File, String, String?>>?>(null)
  private var firstPick by mutableStateOf<List<Pair<File, String>>?>(null)
  private var editPick by mutableStateOf<List<Pair<File, String>>?>(null)
  // Pal Park: the GBA save is the FROM, the DS save is the destination.
  private var palFromPick by mutableStateOf<List<Pair<File, String>>?>(null)
  private var palToPick by mutableStateOf<List<Pair<File, String>>?>(null)
  /**
   * Indexed by the collection items' source numbers.
   */
  private var collectionOpened: List<Opened> = emptyList()
  private var transferFromPick by mutableStateOf<List<Pair<File, String>>?>(null)
  private var transferToPick by mutableStateOf<List<Pair<File, String>>?>(null)
  /** The other games' ROMs behind the current missing list. */
  private var missingRoms: List<File> = emptyList()
  // The games' own boxed-Pokémon icons, per ROM path.
  private val icons = mutableStateMapOf<String, MonIconLoader>()
  /** GBA games' Pokémon sprites, per ROM path. */
  private val sprites = mutableStateMapOf<String, MonSpriteLoader>()
  /** Which ROMs were already looked at for sprites - includes the misses, so a game without
   *  sprite tables isn't re-scanned every time. */
  private val spritesTried = ConcurrentHashMap.newKeySet<String>()

  /** Keys go through the save editor's own handling first. */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // A non-null result means the save editor handled the key, and that result is returned as is.
    saveEditorKey(this, event, overlays, starts, composeHasFocus, { backTaken }, { backTaken = it })?.let {
      return it
    }
    return super.dispatchKeyEvent(event)
  }

  private val overlays = OverlayStack()
  private val starts = FocusStarts()
  private var backTaken = false
  private var composeHasFocus = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    prefs = Prefs(this)
    // Pin the UI to the chosen app language.
    L10n.apply(prefs.appLanguage, null)
    // Runs before any save is read.
    FeatureFlags.applySaveEditorHacks(this)
    val path = intent?.getStringExtra(EXTRA_ROM)
    transferOnly = intent?.getBooleanExtra(EXTRA_POKE_TRANSFER, false) == true
    tradeOnly = intent?.getBooleanExtra(EXTRA_TRADE, false) == true
    palParkOnly = intent?.getBooleanExtra(EXTRA_PAL_PARK, false) == true
    // With a ROM given, the collection flag is ignored.
    collectionOnly = path == null && intent?.getBooleanExtra(EXTRA_COLLECTION, false) == true
    val pickerOnly = path == null && (intent?.getBooleanExtra(EXTRA_PICK, false) == true)
    // Nothing to edit and no picker to drive us: bail out.
    if (path == null && !tradeOnly && !pickerOnly && !palParkOnly && !collectionOnly && !transferOnly) {
      finish(); return
    }
    setContent {
    AppTheme {
      SnowOver {
      BackgroundTasksOver {
      SaveEditorText {
        CompositionLocalProvider(
          LocalOverlayStack provides overlays,
          LocalFocusStarts provides starts,
        ) {
          // Focus state feeds dispatchKeyEvent, which handles keys differently when Compose holds
          // focus.
          Box(Modifier.fillMaxSize().onFocusChanged { composeHasFocus = it.hasFocus }) { Root() }
        }
      }
      }
      }
    }
    }
    when {
      path != null && tradeOnly -> openTradeFrom(File(path))   // this game is the FROM side
      path != null && palParkOnly -> openPalParkFrom(File(path))
      path != null && transferOnly -> startTransferFrom(File(path))
      path != null -> openGame(File(path))
      tradeOnly -> pickFirst()               // ROM-less: "TRADE SAVES" (picker mode)
      palParkOnly -> pickPalParkFrom()       // ROM-less: "PAL PARK" (picker mode)
      collectionOnly -> openCollection()    // the save collection viewer
      transferOnly -> pickTransferFrom()    // ROM-less: "POKé TRANSFER" (picker mode)
      else -> pickToEdit()                   // ROM-less: "SAVE EDITOR" (picker mode)
    }
  }

  /** POKé TRANSFER from the menu: pick the Gen 4 game to send from. */
  private fun pickTransferFrom() {
    page = Page.Picking
    // Game scans read the disk, so they run off the UI thread.
    Thread {
      // Both ends must have a readable save.
      val gen4 = readableGames(onlyDs = true)
      val gen5 = gen5Games()
      runOnUiThread {
        when {
          gen4.isEmpty() || gen5.isEmpty() ->
            page = Page.Message(tr("POKé TRANSFER needs Diamond, Pearl, HeartGold, SoulSilver or Platinum and Black, White, Black 2 or White 2, each with a save it can read, saved once in the game."))
          else -> transferFromPick = gen4
        }
      }
    }.start()
  }

  /** Gen 5 games worth offering as a destination. */
  private fun gen5Games(): List<Pair<File, String>> = RomFolder.libraryRoms(this, prefs).filter { f ->
    SaveFileEdits.isGen5(f) &&
      SavesLocation.saveFor(this, prefs, f).isFile
  }.map { it to GameTitles.label(this, prefs, it) }

  /** POKé TRANSFER opened with a Gen 4 game already chosen: go straight to picking the destination. */
  private fun startTransferFrom(gen4Rom: File) {
    transferFrom = gen4Rom
    page = Page.Picking
    Thread {
      val gen5 = gen5Games()
      runOnUiThread {
        if (gen5.isEmpty()) page = Page.Message(
          tr("POKé TRANSFER needs Diamond, Pearl, HeartGold, SoulSilver or Platinum and Black, White, Black 2 or White 2, each with a save it can read, saved once in the game."))
        else transferToPick = gen5
      }
    }.start()
  }

  /** Gen 5 destinations, once the source game is chosen. */
  private fun pickTransferTo() {
    // The page stays Picking from the Gen 4 pick while this list loads.
    Thread {
      val gen5 = gen5Games()
      runOnUiThread { transferToPick = gen5 }
    }.start()
  }

  /** The Gen 5 side of a transfer: an [OpenedGen5], or the message saying why it can't open. */
  private fun openGen5(rom: File): Any {
    // Nothing opens until SaveFileEdits.recover succeeds.
    if (!SaveFileEdits.recover(this)) {
      return ClosedSaveEdits.recoveryError()
    }
    val file = SavesLocation.saveFor(this, prefs, rom)
    if (!file.isFile) return tr("No save yet - save once in the game first.")
    val bytes = runCatching { file.readBytes() }.getOrNull()
      ?: return tr("Can't read the save {0}", file.path)
    val game = runCatching {
      // Reads from the playable copy when there is one, and from the ROM file otherwise.
      NdsArt.readGen5SaveTables((RomArchive.playable(rom, cacheDir) ?: rom).toOkioPath())
    }.getOrNull()
      ?: return tr("POKé TRANSFER reads Black, White, Black 2 and White 2 saves. This game's isn't one.")
    return when (val parsed = Gen5SaveFile.parse(bytes)) {
      is Gen5SaveFile.Parsed.Failed -> parsed.reason
      is Gen5SaveFile.Parsed.Ok -> {
        val file5 = parsed.save
        if (file5.layout != game.layout) tr(
          "This save doesn't look like a {0} save ({1}), so it's left alone.", game.layout.label, file5.layout.label)
        else OpenedGen5(rom, GameTitles.label(this, prefs, rom), bytes, file5, game)
      }
    }
  }

  private fun openTransfer(gen4Rom: File, gen5Rom: File, pick: BoxSlot? = null, back: Boolean = false) {
    // Restored when back is set and a save fails to open, so the editor stays up under the toast.
    val keepPage = page
    page = Page.Loading
    Thread {
      val a = open(gen4Rom)
      val b = openGen5(gen5Rom)
      loadIcons(gen4Rom); loadIcons(gen5Rom)
      runOnUiThread {
        page = when {
          // open and openGen5 return either the opened save or a String message. If a opened, the
          // failure is b's.
          a is Opened && b is OpenedGen5 -> {
            transferFromEditor = back
            // The source must be a Gen 4 game, because a Gen 3 or Gen 5 editor fails this cast.
            PokeTransferState(a.name, a.editor() as Gen4SaveEditor,
                              b.name, b.editor()).also { s ->
              pick?.let { s.boxGen4 = it.box; s.toggle(it) }
            }.let { Page.Transfer(it, a, b) }
          }
          else -> ((a as? String) ?: (b as String)).let { msg ->
            if (back) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); keepPage }
            else Page.Message(msg)
          }
        }
      }
    }.start()
  }

  /** Back to the editor POKé TRANSFER was opened from, or out. */
  private fun leaveTransfer() {
    // load() reopens rom, the editor's own game.
    if (transferFromEditor) { transferFromEditor = false; load() } else finish()
  }

  private fun saveTransfer(p: Page.Transfer) {
    if (saving) return
    saving = true
    Thread {
      val result = runCatching {
        SaveFileEdits.commitBoth(
          this, prefs,
          SaveFileEdits.Edit(p.gen4.rom, p.gen4.bytes, p.state.gen4.build()),
          SaveFileEdits.Edit(p.gen5.rom, p.gen5.bytes, p.state.gen5.build()),
        )
      }.getOrElse { SaveFileEdits.Result.Failed(it.message ?: it.toString()) }
      runOnUiThread { saved(result) }
    }.start()
  }

  /** The pick carried in from the collection into a trade. */
  private var collectionTradePick: MonRef? = null

  /**
   * Every readable game's saves, decoded into one list. The previous visit's search settings
   * are carried over.
   */
  private fun openCollection() {
    val state = CollectionState()
    (page as? Page.Collection)?.state?.let { prev ->
      state.query = prev.query; state.shinyOnly = prev.shinyOnly; state.sort = prev.sort
      state.game = prev.game
    }
    page = Page.Collection(state)
    // A FROM side or pick from an earlier flow must not carry into the next trade or PAL PARK
    // started here.
    tradeFrom = null; palFrom = null; palPick = null
    Thread {
      val games = readableGames(gen5 = true)
      val built = SaveLibrary.collection(
        games,
        { open(it.first) as? Opened },
        Opened::tradeSide,
      )
      runOnUiThread {
        // Results land only if this same collection visit is still on screen. Leaving the
        // collection or opening it again replaces the state, so a slower, older scan is dropped
        // here.
        if ((page as? Page.Collection)?.state === state) {
          collectionOpened = built.sources
          state.load(built.sides, built.items)
        }
      }
      // Icons load even if the visit was dropped, since they are cached per ROM path.
      built.sources.forEach { loadIcons(it.rom) }
    }.start()
  }

  /** Back goes to the collection, not out of the editor - only when COLLECTION is what you came in for. */
  private fun backToCollection(): Boolean {
    if (!collectionOnly) return false
    openCollection()
    return true
  }

  private fun collectionOpen(item: SaveCollection.Item) {
    // item.source indexes collectionOpened. A stale index finds nothing and does nothing.
    val game = collectionOpened.getOrNull(item.source) ?: return
    rom = game.rom; gameName = game.name
    load(item.at)
  }

  /** Trade the collection's pick: its own game is the FROM side, the partner is picked next. */
  private fun collectionTrade(item: SaveCollection.Item) {
    val game = collectionOpened.getOrNull(item.source) ?: return
    rom = game.rom; gameName = game.name
    tradeFrom = game; collectionTradePick = item.at
    pickPartner()
  }

  private fun collectionPalPark(item: SaveCollection.Item) {
    val game = collectionOpened.getOrNull(item.source) ?: return
    palFrom = game
    // Only a PC slot carries into PAL PARK. Any other kind of pick opens PAL PARK with nothing
    // selected.
    palPick = (item.at as? MonRef.Pc)?.at
    pickPalParkTo()
  }

  private fun pickToEdit() {
    page = Page.Picking
    Thread {
      val games = readableGames(gen5 = true)
      runOnUiThread {
        if (games.isEmpty()) page = Page.Message(
          tr("SAVE EDITOR needs a game with a save it can read: FireRed, LeafGreen, Emerald, Ruby, Sapphire, Diamond, Pearl, HeartGold, SoulSilver, Platinum, Black, White, Black 2 or White 2, saved once in the game."))
        else editPick = games
      }
    }.start()
  }

  private fun openTradeFrom(f: File) {
    rom = f
    gameName = GameTitles.label(this, prefs, rom)
    // Open this game now and go straight to picking the other.
    page = Page.Loading
    Thread {
      val opened = open(f)
      runOnUiThread {
        // The page is Picking before the partner list arrives, so the "looking" message shows
        // while games are scanned.
        if (opened is Opened) { tradeFrom = opened; page = Page.Picking; pickPartner() }
        else page = Page.Message(opened as String)
      }
      loadIcons(f)
    }.start()
  }

  private fun reopenTrade(aRom: File, bRom: File) {
    page = Page.Loading
    Thread {
      val a = open(aRom); val b = open(bRom)
      runOnUiThread {
        page = if (a is Opened && b is Opened) {
          // The reopened FROM side is what pickPartner() works from.
          tradeFrom = a
          Page.Trade(TradeState(a.tradeSide(), b.tradeSide()), a, b)
        } else Page.Message((a as? String) ?: (b as String))
      }
    }.start()
  }

  internal fun leaveTrade() {
    when {
      backToCollection() -> Unit   // came from the collection: return to it
      tradeOnly -> finish()     // came straight from TRADE SAVES: leave
      else -> load()            // came from the editor: back to this game's own boxes
    }
  }

  private fun openGame(f: File) {
    rom = f
    gameName = GameTitles.label(this, prefs, rom)
    load()
  }

  /**
   * The games that hold readable saves, excluding [except]. A Gen 5 [with] narrows the result
   * to Gen 5 games; otherwise [onlyDs] (or, when null, the kind of [with]) picks GBA or DS games.
   */
  private fun readableGames(
    except: File? = null, with: File? = null, onlyDs: Boolean? = null, gen5: Boolean = false,
  ): List<Pair<File, String>> {
    // A Gen 5 with ignores onlyDs and gen5.
    if (with != null && SaveFileEdits.isGen5(with)) {
      // Gen 5 trades with Gen 5 only.
      return RomFolder.libraryRoms(this, prefs).filter {
        it.absolutePath != except?.absolutePath &&
          SaveFileEdits.isGen5(it) &&
          SavesLocation.saveFor(this, prefs, it).isFile
      }.map { it to GameTitles.label(this, prefs, it) }
    }
    // null when neither onlyDs nor with is given, which means no narrowing.
    val wantDs = onlyDs ?: with?.let { SaveFileEdits.isDsEditable(it) }
    return RomFolder.libraryRoms(this, prefs).filter {
      it.absolutePath != except?.absolutePath && when (wantDs) {
        // GBA games only.
        false -> SaveFileEdits.formatFor(it) != null
        true -> SaveFileEdits.isDsEditable(it)
        // No narrowing: every editable kind, Gen 5 only when asked for.
        null -> SaveFileEdits.formatFor(it) != null ||
                SaveFileEdits.isDsEditable(it) ||
                (gen5 && SaveFileEdits.isGen5(it))
      }
    }.filter {
      SavesLocation.saveFor(this, prefs, it).isFile
    }.map { it to GameTitles.label(this, prefs, it) }
  }

  private fun pickFirst() {
    page = Page.Picking
    Thread {
      val games = readableGames(gen5 = true)
      runOnUiThread {
        // Fewer than two games leaves no partner to trade with.
        if (games.size < 2) page = Page.Message(
          tr("TRADE SAVES needs two games with a save it can read, each saved once in the game: FireRed, LeafGreen, Emerald, Ruby and Sapphire trade with each other, Diamond, Pearl, Platinum, HeartGold and SoulSilver with each other, Black, White, Black 2 and White 2 with each other."))
        else firstPick = games
      }
    }.start()
  }
  private var palFrom: Opened? = null
  /** The pick carried in from the collection into PAL PARK. */
  private var palPick: BoxSlot? = null

  private fun pickPalParkFrom() {
    page = Page.Picking
    Thread {
      val gba = readableGames(onlyDs = false)   // GBA only
      // Needs a DS game too, or picking FROM would lead nowhere.
      val ds = readableGames(onlyDs = true)
      runOnUiThread {
        if (gba.isEmpty() || ds.isEmpty()) {
          page = Page.Message(tr("PAL PARK needs a GBA game (FireRed, LeafGreen, Emerald, Ruby or Sapphire) and Diamond, Pearl, HeartGold, SoulSilver or Platinum, each with a save it can read, saved once in the game."))
        } else palFromPick = gba
      }
    }.start()
  }

  /** PAL PARK opened with a GBA game already chosen: skip the from-pick, go to the destination. */
  private fun openPalParkFrom(f: File) {
    page = Page.Loading
    Thread {
      val opened = open(f)
      runOnUiThread {
        if (opened is Opened) {
          palFrom = opened; page = Page.Picking; pickPalParkTo()
        } else page = Page.Message(opened as String)
      }
      loadIcons(f)
    }.start()
  }

  private fun pickPalParkTo() {
    Thread {
      val ds = readableGames(onlyDs = true)
      runOnUiThread { palToPick = ds }
    }.start()
  }

  /** Both saves open -> the PAL PARK screen, with [pick] already selected when given. */
  private fun startPalPark(gba: Opened, ds: Opened, pick: BoxSlot? = null) {
    val state = PalParkState(
      TradeSide(gba.name, gba.editor(), gba.gameCode),
      TradeSide(ds.name, ds.editor(), ds.gameCode),
    )
    pick?.let { state.boxGba = it.box; state.toggle(it) }
    page = Page.PalPark(state, gba, ds)
    // startPalPark runs on the UI thread, so the icon reads go to their own thread.
    Thread { loadIcons(gba.rom); loadIcons(ds.rom) }.start()
  }

  private fun openPalPark(gbaRom: File, dsRom: File, pick: BoxSlot? = null) {
    // Bring up the PAL PARK screen for the two chosen games.
    val keepPage = page
    page = Page.Loading
    Thread {
      val a = open(gbaRom)
      val b = open(dsRom)
      runOnUiThread {
        if (a is Opened && b is Opened) startPalPark(a, b, pick)
        else {
          Toast.makeText(this, (a as? String) ?: (b as String), Toast.LENGTH_LONG).show()
          // When PAL PARK is the entry mode there is no earlier page to go back to, so the message
          // takes the page.
          page = if (palParkOnly) Page.Message((a as? String) ?: (b as String)) else keepPage
        }
      }
    }.start()
  }

  private fun leavePalPark() {
    when {
      backToCollection() -> Unit   // came from the collection: return to it
      palParkOnly -> finish()   // came straight from PAL PARK: leave
      else -> load()            // came from the editor: back to this game's own boxes
    }
  }

  private fun savePalPark(p: Page.PalPark) {
    // Both saves go through one commitBoth.
    if (saving) return
    saving = true
    Thread {
      val result = runCatching {
        SaveFileEdits.commitBoth(
          this, prefs,
          SaveFileEdits.Edit(p.gba.rom, p.gba.bytes, p.state.gba.editor.build()),
          SaveFileEdits.Edit(p.ds.rom, p.ds.bytes, p.state.ds.editor.build()),
        )
      }.getOrElse { SaveFileEdits.Result.Failed(it.message ?: it.toString()) }
      runOnUiThread { saved(result) }
    }.start()
  }

  /** Which species this save lacks and which other games hold them, read off the UI thread. */
  private fun loadMissing(ready: Page.Ready) {
    val state = ready.state
    val view = MissingView(null, emptyList())
    state.missing = view
    val side = TradeSide(ready.opened.name, state.editor, ready.opened.gameCode)
    val isDs = ready.opened.ds != null
    val isGen5 = ready.opened.gen5 != null
    Thread {
      // A Gen 5 save looks at DS games; a DS save at everything but Gen 5; a GBA save at GBA games.
      val roms = readableGames(except = ready.opened.rom, gen5 = isGen5).map { it.first }.filter { f ->
        if (isGen5) SaveFileEdits.isDsEditable(f) || SaveFileEdits.isGen5(f)
        else isDs || !SaveFileEdits.isDsEditable(f)
      }
      val missing = SaveLibrary.missing(side, roms, { open(it) as? Opened }, Opened::tradeSide)
      runOnUiThread {
        // The fresh MissingView acts as a token. If the page changed or another loadMissing
        // started meanwhile, this older result is dropped.
        if (page === ready && state.missing === view) {
          // getMissing resolves routes against these ROMs.
          missingRoms = missing.sources.map { it.rom }
          state.missing = MissingView(missing.entries, missing.sides)
        }
      }
      missing.sources.forEach { loadIcons(it.rom) }
    }.start()
  }

  /** Brings a missing species over by whichever route reaches it. */
  private fun getMissing(ready: Page.Ready, selected: MissingDex.Owned) {
    val state = ready.state
    // Unsaved edits block every route, because each route reopens the saves from disk.
    when (val route = MissingTradeRoute.resolve(selected, missingRoms, state.changed, true)) {
      MissingTradeRoute.SaveChangesFirst -> {
        // Closes the missing list so the notice shows.
        state.missing = null
        state.notice = tr("Save your changes first, then bring it over")
      }
      is MissingTradeRoute.Trade -> startTrade(route.partner, route.secondPick, route.firstPick)
      is MissingTradeRoute.PalPark -> openPalPark(route.source, rom, route.pick)
      is MissingTradeRoute.PokeTransfer -> openTransfer(route.source, rom, route.pick, true)
      null -> Unit
    }
  }

  override fun onResume() {
    super.onResume()
    OptionColors.inGame = false
  }

  private var tradeFrom: Opened? = null

  private fun pickPartner() {
    // The other games are listed off the UI thread.
    val subject = tradeFrom?.rom ?: rom
    Thread {
      val games = readableGames(except = subject, gen5 = true)
      val entries = games.map { (f, label) -> Triple(f, label, cantTradeReason(subject, f)) }
      // Games that can trade (reason null, so false) sort before those that can't. sortedBy is
      // stable, so the label order holds within each group.
      val partners = entries.sortedBy { it.third != null }
      runOnUiThread {
        if (partners.isEmpty()) Toast.makeText(
          this, tr("No other game here has a save the save editor can read"), Toast.LENGTH_LONG).show()
        else this.partners = partners
      }
    }.start()
  }

  /** Which generation a game's save belongs to, by the same checks the editor reads it with. */
  private fun generationOf(f: File): Int = when {
    SaveFileEdits.isGen5(f) -> 5
    SaveFileEdits.isDsEditable(f) -> 4
    else -> 3
  }

  /** Why a game can't trade with the one chosen FROM, or null when it can. */
  private fun cantTradeReason(from: File?, with: File): String? {
    // With no FROM game, every partner counts as tradeable.
    if (from == null) return null
    val a = generationOf(from); val b = generationOf(with)
    if (a == b) return null
    // Generations 3 and 5 together fall through to the last message.
    return when (setOf(a, b)) {
      setOf(3, 4) -> tr("Another generation: PAL PARK moves Pokémon from GBA to DS")
      setOf(4, 5) -> tr("Another generation: POKé TRANSFER moves Pokémon on")
      else -> tr("Another generation: these games can't trade")
    }
  }

  /** [pick] and [pickA] are focused on the partner's and the FROM side when given. */
  private fun startTrade(partner: File, pick: MonRef? = null,
                         pickA: MonRef? = null) {
    // Open the chosen partner save and hand both to the TRADE screen.
    val a = tradeFrom ?: (page as? Page.Ready)?.opened ?: return
    val prior = page
    page = Page.Loading
    Thread {
      val b = open(partner)
      // The trade state is built off the UI thread; only the page is set on it.
      val opened: Page? = when (b) {
        is Opened -> TradeState(a.tradeSide(), b.tradeSide()).also { s ->
          pick?.let { s.focus(it, false) }
          pickA?.let { s.focus(it, true) }
        }.let { Page.Trade(it, a, b) }
        else -> {
          // The failure toast is posted on its own, and the page is handled below.
          runOnUiThread {
            Toast.makeText(this, b as String, Toast.LENGTH_LONG).show()
          }
          null
        }
      }
      runOnUiThread {
        when {
          opened != null -> page = opened
          // TRADE SAVES mode: back to picking a partner.
          tradeOnly -> {
            page = Page.Picking
            pickPartner()
          }
          else -> page = prior
        }
      }
      loadIcons(partner)
    }.start()
  }

  internal class Opened(
    val rom: File, val name: String, val gameCode: String, val bytes: ByteArray,
    val file: Gen3SaveFile?,
    val ds: Pair<Gen4SaveFile, Gen4GameData>? = null,
    val gen5: Pair<Gen5SaveFile, Gen5GameData>? = null,
  ) {
    /** The common shape, via whichever generation this is. */
    fun editor(): MonSaveEditor = when {
      // A new editor object is built on every call, and tradeSide() calls this again.
      file != null -> Gen3SaveEditor(file)
      ds != null -> Gen4SaveEditor(ds.first, ds.second)
      else -> Gen5SaveEditor(gen5!!.first, gen5.second)
    }

    /** The same side, labelled for the screens that talk TRADE. */
    fun tradeSide() = TradeSide(name, editor(), gameCode)
  }

  /** A Gen 5 save opened for POKé TRANSFER. */
  private class OpenedGen5(
    val rom: File, val name: String, val bytes: ByteArray,
    val file: Gen5SaveFile,
    val game: Gen5GameData,
  ) { fun editor() = Gen5SaveEditor(file, game) }

  private fun load(focus: MonRef? = null) {
    page = Page.Loading
    Thread {
      val opened = open(rom)
      val next: Page = when (opened) {
        is Opened -> Page.Ready(PcBoxesState(opened.editor()).also {
          focus?.let { p -> it.focus(p) }
        }, opened)
        else -> Page.Message(opened as String)
      }
      runOnUiThread { page = next }
      loadIcons(rom)
    }.start()
  }

  private fun open(rom: File): Any {
    // Every open goes through recovery first, so no save is read while an earlier write is
    // unrecovered.
    if (!SaveFileEdits.recover(this)) {
      return ClosedSaveEdits.recoveryError()
    }
    if (SaveFileEdits.isDsEditable(rom)) return openDs(rom)
    if (SaveFileEdits.isGen5(rom)) return openGen5Editor(rom)
    val format = SaveFileEdits.formatFor(rom)
      ?: return tr("The save editor reads FireRed, LeafGreen, Emerald, Ruby, Sapphire, Diamond, Pearl, HeartGold, SoulSilver and Platinum saves (and builds that keep their save layout). This game's isn't one yet.")
    val file = SavesLocation.saveFor(this, prefs, rom)
    val rules = SaveFileEdits.rulesFor(rom, format)
    return when (val r = Gen3SaveReader.open(file.toOkioPath(), format, rules)) {
      is Gen3SaveReader.Result.Failed -> r.message
      is Gen3SaveReader.Result.Ready ->
        Opened(rom, GameTitles.label(this, prefs, rom),
               RomIdentity.gameCode(rom) ?: "", r.bytes, r.save)
    }
  }

  /** Gen 4: read the save, check it against the game's own tables, keep the bytes to edit. */
  private fun openDs(rom: File): Any {
    val file = SavesLocation.saveFor(this, prefs, rom)
    if (!file.isFile) return tr("No save yet - save once in the game first.")
    val bytes = runCatching { file.readBytes() }.getOrElse { return tr("Can't read the save {0}", file.path) }
    val game = runCatching {
      NdsArt.readSaveTables((RomArchive.playable(rom, cacheDir) ?: rom).toOkioPath())
    }.getOrNull()
      ?: return tr("The save editor reads FireRed, LeafGreen, Emerald, Ruby, Sapphire, Diamond, Pearl, HeartGold, SoulSilver and Platinum saves (and builds that keep their save layout). This game's isn't one yet.")
    return when (val parsed = Gen4SaveFile.parse(bytes)) {
      is Gen4SaveFile.Parsed.Failed -> parsed.reason
      is Gen4SaveFile.Parsed.Ok -> {
        val save = parsed.save
        // Another game's layout, or data that doesn't fit this game's tables, is left alone.
        val foreign = if (save.layout != game.layout) "it's a ${save.layout.label} save"
          else Gen4SaveData(game, save.general, save.pc, save.layout).mismatch()
        if (foreign != null) return tr("This save doesn't look like a {0} save ({1}), so it's left alone.", game.layout.label, foreign)
        Opened(rom, GameTitles.label(this, prefs, rom),
               RomIdentity.ndsGameCode(rom) ?: "", bytes, null, save to game)
      }
    }
  }

  private fun openGen5Editor(rom: File): Any {
    val opened = openGen5(rom)
    if (opened !is OpenedGen5) return opened
    // This content check runs only on the editor path. POKé TRANSFER's openGen5 checks the layout
    // alone.
    Gen5SaveData(opened.game, opened.file.data).mismatch()?.let {
      return tr("This save doesn't look like a {0} save ({1}), so it's left alone.", opened.game.layout.label, it)
    }
    return Opened(
      rom, opened.name, RomIdentity.ndsGameCode(rom) ?: "", opened.bytes, null,
      gen5 = opened.file to opened.game,
    )
  }

  /** Per-ROM Pokémon icons (and GBA sprites), read off the UI thread from the playable copy of the ROM. */
  private fun loadIcons(rom: File) {
    val isGba = !RomIdentity.isNds(rom)
    // The hash is computed only when it is read: for GBA sprite tables and GBA icons. A DS ROM
    // never hashes it.
    val hash by lazy { RomIdentity.sha1(rom) }
    // GBA sprites are tried once per ROM, misses included.
    if (isGba && spritesTried.add(rom.absolutePath)) {
      RomMonSprites.tablesFor(
        hash, RomIdentity.gameCode(rom),
        RomIdentity.revision(rom),
      )?.let { tables ->
        val playable = RomArchive.playable(rom, cacheDir) ?: rom
        RomMonSprites.open(playable.toOkioPath(), tables)?.let { bank ->
          runOnUiThread {
            sprites[rom.absolutePath] = MonSpriteLoader { i ->
              bank.get(i)?.imageBitmap()
            }
          }
        }
      }
    }
    // Icons are cached per ROM path. A ROM whose icons failed to load is never cached here, so it
    // is tried again on the next call.
    if (icons.containsKey(rom.absolutePath)) return
    val loader = if (!isGba) {
      val monIcons = runCatching {
        NdsArt.monIcons((RomArchive.playable(rom, cacheDir) ?: rom).toOkioPath())
      }.getOrNull() ?: return
      MonIconLoader { s, female -> monIcons.get(s, female)?.imageBitmap() }
    } else {
      val romIcons = RomMonIcons.forRom(
        (RomArchive.playable(rom, cacheDir) ?: rom).toOkioPath(),
        hash,
        RomIdentity.gameCode(rom),
        RomIdentity.revision(rom),
      ) ?: return
      // With the flag set, GBA icon sets show icon 412 instead of the species' own.
      MonIconLoader { s, female -> romIcons.get(if (female) 412 else s)?.imageBitmap() }
    }
    // The state map is written on the UI thread, so the screens reading it recompose there.
    runOnUiThread { icons[rom.absolutePath] = loader }
  }

  private fun save(ready: Page.Ready) {
    if (saving) return
    saving = true
    Thread {
      val result = runCatching {
        SaveFileEdits.commit(this, prefs, rom, ready.opened.bytes, ready.state.editor.build())
      }.getOrElse { SaveFileEdits.Result.Failed(it.message ?: it.toString()) }
      runOnUiThread { saved(result) }
    }.start()
  }

  private fun saveTrade(t: Page.Trade) {
    // Both saves go through one commitBoth.
    if (saving) return
    saving = true
    Thread {
      val result = runCatching {
        SaveFileEdits.commitBoth(
          this, prefs,
          SaveFileEdits.Edit(t.a.rom, t.a.bytes, t.state.a.editor.build()),
          SaveFileEdits.Edit(t.b.rom, t.b.bytes, t.state.b.editor.build()),
        )
      }.getOrElse { SaveFileEdits.Result.Failed(it.message ?: it.toString()) }
      runOnUiThread { saved(result) }
    }.start()
  }

  /** "Saved. The previous save is in <folder>" - the same message for every save path - then
   *  the saves are read again. */
  private fun saved(result: SaveFileEdits.Result) {
    // Cleared first, so a failed write can be tried again right away.
    saving = false
    when (result) {
      is SaveFileEdits.Result.Written -> {
        // The backup's folder name is shown, with a fixed fallback when the backup has no parent.
        val folder = result.backup.parentFile?.name ?: "garromex-backups"
        Toast.makeText(
          this, tr("Saved. The previous save is in {0}", folder), Toast.LENGTH_LONG).show()
        val trade = page as? Page.Trade
        val pp = page as? Page.PalPark
        val transfer = page as? Page.Transfer
        when {
          // Re-read from the saves so the screens show what was written.
          transfer != null -> openTransfer(transfer.gen4.rom, transfer.gen5.rom, back = transferFromEditor)
          (tradeOnly || collectionOnly) && trade != null -> reopenTrade(trade.a.rom, trade.b.rom)
          (palParkOnly || collectionOnly) && pp != null -> openPalPark(pp.gba.rom, pp.ds.rom)
          else -> load()
        }
      }
      is SaveFileEdits.Result.Failed ->
        Toast.makeText(this, result.reason, Toast.LENGTH_LONG).show()
    }
  }

  @Composable
  private fun Root() {
    val m = rememberGbaTextMetrics()
    when (val p = page) {
      is Page.Ready -> {
        val state = p.state
        // Keyed to the state so a reloaded page gets a fresh handler. Back is ignored while a
        // write runs.
        val onBack = remember(state) { { if (!saving) state.back { if (!backToCollection()) finish() } } }
        BackHandler(onBack = onBack)
        PcBoxesScreen(state, gameName, m,
          remember { { if (!backToCollection()) finish() } }, remember(p) { { save(p) } }, saving,
          icons[rom.absolutePath],
          sprites[rom.absolutePath],
          remember { { pickPartner() } },
          remember(p) { { loadMissing(p) } },
          remember(p) { { g: MissingDex.Owned -> getMissing(p, g) } })
      }
      is Page.Trade -> {
        val tradeState = p.state
        val onBack = remember(tradeState) { { if (!saving) tradeState.back(::leaveTrade) } }
        BackHandler(onBack = onBack)
        TradeScreen(tradeState, m,
          remember { { leaveTrade() } },
          remember(p) { { saveTrade(p) } },
          saving,
          icons[p.a.rom.absolutePath], icons[p.b.rom.absolutePath])
      }
      is Page.PalPark -> {
        val parkState = p.state
        // B closes the pending confirmation first, and asks before dropping changes.
        val onBack = remember(parkState) { {
          when {
            // The checks run in order: an open save prompt closes first, then an open discard
            // prompt. Unsaved changes then ask, and only a clean state leaves.
            parkState.confirmSave -> parkState.confirmSave = false
            parkState.confirmDiscard -> parkState.confirmDiscard = false
            parkState.changed -> parkState.confirmDiscard = true
            else -> leavePalPark()
          }
        } }
        BackHandler(onBack = onBack)
        PalParkScreen(parkState, m,
          remember { { leavePalPark() } },
          remember(p) { { savePalPark(p) } },
          saving,
          icons[p.gba.rom.absolutePath],
          icons[p.ds.rom.absolutePath])
      }
      is Page.Collection -> {
        BackHandler { finish() }
        val collectionState = p.state
        CollectionScreen(collectionState, m,
          remember { { finish() } },
          remember {
            { i: Int -> collectionOpened.getOrNull(i)?.let { icons[it.rom.absolutePath] } }
          },
          remember { { item: SaveCollection.Item -> collectionOpen(item) } },
          remember { { item: SaveCollection.Item -> collectionTrade(item) } },
          remember { { item: SaveCollection.Item -> collectionPalPark(item) } },
        )
      }
      is Page.Transfer -> {
        val transferState = p.state
        val onBack = remember(transferState) { {
          when {
            transferState.confirmSave -> transferState.confirmSave = false
            transferState.confirmDiscard -> transferState.confirmDiscard = false
            transferState.changed -> transferState.confirmDiscard = true
            else -> leaveTransfer()
          }
        } }
        BackHandler(onBack = onBack)
        PokeTransferScreen(transferState, m,
          remember { { leaveTransfer() } },
          remember(p) { { saveTransfer(p) } },
          saving,
          icons[p.gen4.rom.absolutePath],
          icons[p.gen5.rom.absolutePath])
      }
      is Page.Loading -> {
        MessagePage(tr("Reading the save…"), m, loading = true)
      }
      is Page.Picking -> {
        // With a picker list up, only the bare frame shows behind it.
        if (listOf(partners, firstPick, editPick, palFromPick, palToPick,
                    transferFromPick, transferToPick).any { it != null }) {
          MessagePage("", m)
        } else {
        MessagePage(tr("Looking at your games' saves…"), m, loading = true)
        }
      }
      is Page.Message -> {
        MessagePage(p.text, m)
      }
    }
    // The pickers, over whichever page is showing. OptionSelector dismisses after a pick too, once
    // the pick has cleared its list: only a list still up is dismissed by the user.
    firstPick?.let { games ->
      OptionSelector(tk("TRADE FROM"), games.indices.toList(), -1, { games[it].second }, m,
        { i -> firstPick = null; openTradeFrom(games[i].first) }, onDismiss = { if (firstPick != null) finish() })
    }
    editPick?.let { games ->
      OptionSelector(tk("PICK A GAME"), games.indices.toList(), -1, { games[it].second }, m,
        { i ->
          editPick = null; openGame(games[i].first)
        }, onDismiss = { if (editPick != null) finish() })
    }
    palFromPick?.let { games ->
      OptionSelector(tk("BRING FROM"), games.indices.toList(), -1, { games[it].second }, m,
        { i -> palFromPick = null; openPalParkFrom(games[i].first) }, onDismiss = { if (palFromPick != null) finish() })
    }
    palToPick?.let { games ->
      OptionSelector(tk("BRING TO"), games.indices.toList(), -1, { games[it].second }, m,
        { i -> palToPick = null; palFrom?.let { openPalPark(it.rom, games[i].first, palPick) } },
        onDismiss = dismiss@{
          // Also called after a pick, which has cleared the list: the PAL PARK it opened stays.
          if (palToPick == null) return@dismiss
          palToPick = null; palFrom = null
          if (collectionOnly) palPick = null else pickPalParkFrom()
        })
    }
    transferFromPick?.let { games ->
      OptionSelector(tk("SEND FROM"), games.indices.toList(), -1, { games[it].second }, m,
        { i ->
          transferFromPick = null; transferFrom = games[i].first; pickTransferTo()
        }, onDismiss = { if (transferFromPick != null) finish() })
    }
    transferToPick?.let { games ->
      OptionSelector(tk("SEND TO"), games.indices.toList(), -1, { games[it].second }, m,
        { i ->
          transferToPick = null; transferFrom?.let { openTransfer(it, games[i].first) }
        },
        // Also called after a pick, which has cleared the list: the POKé TRANSFER it opened stays.
        onDismiss = dismiss@{ if (transferToPick == null) return@dismiss; transferToPick = null; transferFrom = null; pickTransferFrom() })
    }
    partners?.let { games ->
      OptionSelector(tk("TRADE WITH"), games.indices.toList(), -1, { games[it].second }, m,
        // A game that can't trade shows its reason instead of opening.
        { i ->
          if (games[i].third == null) {
            partners = null; startTrade(games[i].first, null, collectionTradePick)
            // The collection's pick is used for one trade only.
            collectionTradePick = null
          }
        }, onDismiss = dismiss@{
          // OptionSelector also dismisses after a pick, which has cleared the list already: the
          // trade it started stays.
          if (partners == null) return@dismiss
          partners = null
          if (collectionOnly) { tradeFrom = null; collectionTradePick = null }
          else if (tradeOnly) { tradeFrom = null; pickFirst() }
        },
        isEnabled = { games[it].third == null },
        subtitleOf = { games[it].third },
      )
    }
  }

  @Composable
  private fun MessagePage(text: String, m: GbaTextMetrics, loading: Boolean = false) {
    // Back on a message or loading page always leaves the activity.
    BackHandler { finish() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      AppBackdrop()
      Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
        ToolHeader(
          if (tradeOnly) tk("TRADE SAVES") else if (palParkOnly) tk("PAL PARK") else if (collectionOnly) tk("COLLECTION") else if (transferOnly) tk("POKé TRANSFER") else tk("SAVE EDITOR"),
          if (tradeOnly) "TRADE" else if (palParkOnly) "PALPARK" else if (collectionOnly) "COLLECTION" else if (transferOnly) "TRANSFER" else "EDIT",
          m, gameName, { finish() },
        )
        Spacer(Modifier.height(m.u * 4))
        if (text.isNotEmpty()) {
          OptionListWindow(m, Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              if (loading) {
                RockingPokeBall(Modifier.padding(start = m.u * 4).size(m.lineHeight * 1.4f))
              }
              GbaText(text, OptionColors.label, OptionColors.labelShadow, m, Modifier.padding(m.u * 4), Int.MAX_VALUE)
            }
          }
        }
      }
    }
  }

  companion object {
    const val EXTRA_ROM = "rom"
    /** Boolean: open TRADE SAVES. */
    const val EXTRA_TRADE = "trade"
    /** Boolean: open PAL PARK. */
    const val EXTRA_PAL_PARK = "pal_park"
    /** Boolean: open the COLLECTION viewer instead of the editor. */
    const val EXTRA_COLLECTION = "collection"
    /** Boolean: open POKé TRANSFER's Gen 4 -> Gen 5 picker. */
    const val EXTRA_POKE_TRANSFER = "poke_transfer"
    /** Boolean: open the editor's own game picker instead of booting a ROM. */
    const val EXTRA_PICK = "pick"
  }
}
