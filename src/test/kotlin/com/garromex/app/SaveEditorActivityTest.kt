package com.garromex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.NdsArt
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.DsTestSaves
import com.garromex.app.companion.data.save.Gen3TestSaves
import com.garromex.app.companion.data.save.BagPocket
import com.garromex.app.companion.data.save.Gen3SaveFile
import com.garromex.app.companion.data.save.Gen3SaveFormat
import com.garromex.app.companion.data.save.pocket
import com.garromex.app.companion.ui.bagItemLabel
import java.io.File
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The library's save tools on saves made here: SAVE EDITOR moves a mon and writes the save back; COLLECTION lists every save's mons; PAL PARK and POKé TRANSFER from a game's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-xhdpi")
class SaveEditorActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /** How to close each screen a test opened, run when it ends. */
    private val opened = ArrayList<() -> Unit>()

    private fun <T : android.app.Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { c -> opened += { c.pause().stop().destroyAndSettle() } }.get()

    @After fun close() = opened.forEach { it() }

    @Test
    fun theLibrarysSaveEditorMovesAPokemonAndWritesTheSaveBack() {
        val (rom, save) = fireRedWithSave()
        val before = save.readBytes()

        val library = open(LibraryActivity::class.java)
        library.openSaveTool(rom, SaveTool.EDITOR)
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(SaveEditorActivity::class.java.name, intent.component?.className)
        val editor = open(SaveEditorActivity::class.java, intent)

        waitFor(editor) { nodes(editor).any { label(it).startsWith("BOX 1 1 ") } }
        tap(editor) { label(it).startsWith("BOX 1 1 ") }
        tap(editor) { label(it) == "MOVE" }
        tap(editor) { label(it) == "BOX 1 2" }
        tap(editor) { label(it) == "SAVE" }
        tap(editor, last = true) { label(it) == "SAVE" }   // the confirmation's button
        waitFor(editor) { Gen3TestSaves.open(save.readBytes()).data.mon(BoxSlot(0, 1)).species == 25 }

        assertTrue(Gen3TestSaves.open(save.readBytes()).data.mon(BoxSlot(0, 0)).isEmpty)
        assertTrue(SaveBackups.list(save).single().readBytes().contentEquals(before))
    }

    @Test
    fun theEditorsBagAndTrainerPagesReadTheSavesItemAndMoney() {
        val (rom, save) = fireRedWithSave()
        // Five of item 13 in the ITEMS pocket's first slot (the quantity's key is 0 in a blank save), ¥1234.
        val format = Gen3SaveFormat.FIRERED_LEAFGREEN
        val file = (Gen3SaveFile.parse(save.readBytes(), format) as Gen3SaveFile.Parsed.Ok).save
        val block1 = file.saveBlock1.copyOf().also { b -> format.pocket(BagPocket.ITEMS).off.let { b[it] = 13; b[it + 2] = 5 } }
        save.writeBytes(Gen3TestSaves.open(file.withBlocks(file.saveBlock2, block1, file.storage)).apply { money = 1234 }.build())

        val library = open(LibraryActivity::class.java)
        library.openSaveTool(rom, SaveTool.EDITOR)
        val editor = open(SaveEditorActivity::class.java, shadowOf(library).nextStartedActivity)

        waitFor(editor) { nodes(editor).any { label(it) == "BAG" } }
        tap(editor) { label(it) == "BAG" }
        waitFor(editor) { nodes(editor).any { label(it) == bagItemLabel(13) } && nodes(editor).any { label(it) == "\u00D75" } }
        tap(editor) { label(it) == "TRAINER" }
        waitFor(editor) { nodes(editor).any { label(it).startsWith("¥") && label(it).filter(Char::isDigit) == "1234" } }
    }

    @Test
    fun theLibrarysCollectionToolListsTheMonOfEverySave() {
        fireRedWithSave()
        app.getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()   // past the first-run setup
        val library = open(LibraryActivity::class.java,
            Intent(app, LibraryActivity::class.java).putExtra(LibraryActivity.EXTRA_SECTION, "TOOLS"))
        library.tapText("COLLECTION")
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(SaveEditorActivity::class.java.name, intent.component?.className)
        val collection = open(SaveEditorActivity::class.java, intent)

        // One row per mon, "<name> Lv<level>" beside its game: the save's one mon in box 1.
        waitFor(collection) { nodes(collection).any { " Lv" in label(it) } }
        assertEquals(listOf("PIKACHU"), nodes(collection).map(::label).filter { " Lv" in it }.map { it.substringBefore(" Lv") })
        assertTrue(nodes(collection).any { label(it) == "Fire" })
    }

    // PAL PARK and POKé TRANSFER reach the DS game's save and stop there: NdsArt.readSaveTables needs
    // a retail Gen 4 table the tree does not hold (gen4ItemDataIndexHeartGold, lateinit), so the DS
    // save is not opened, nothing moves and neither save is written.
    @Test
    fun theGamesPalParkPicksTheDsGameToBringTo() {
        val (rom, save) = fireRedWithSave(6)
        val heart = dsGame("Heart.nds", DsTestSaves.heartGold(), DsTestSaves.heartGoldSave(emptyList()))
        val before = save.readBytes() to saveOf(heart).readBytes()
        val park = fromTheGamesMenu(rom, SaveTool.PAL_PARK)

        waitFor(park) { nodes(park).any { label(it) == title(heart) } }
        tap(park) { label(it) == title(heart) }
        // The DS side is read as far as its tables go; the pick leaves no BRING FROM list behind.
        waitFor(park) { nodes(park).any { label(it).startsWith("The save editor reads") } }
        assertTrue(nodes(park).none { label(it) == "BRING FROM" || label(it) == "BRING TO" })
        assertTrue(save.readBytes().contentEquals(before.first) && saveOf(heart).readBytes().contentEquals(before.second))
        assertTrue(SaveBackups.list(save).isEmpty() && SaveBackups.list(saveOf(heart)).isEmpty())
    }

    @Test
    fun theGamesPokeTransferPicksTheBlackGameToSendTo() {
        val heart = dsGame("Heart.nds", DsTestSaves.heartGold(), DsTestSaves.heartGoldSave(List(6) { 25 }))
        val black = dsGame("Black.nds", DsTestSaves.black(), DsTestSaves.blackSave())
        val before = saveOf(heart).readBytes() to saveOf(black).readBytes()
        val transfer = fromTheGamesMenu(heart, SaveTool.POKE_TRANSFER)

        // SEND TO lists the Gen 5 game, whose save tables are read; the HeartGold save's are not.
        waitFor(transfer) { nodes(transfer).any { label(it) == title(black) } }
        assertTrue(NdsArt.readGen5SaveTables(black.toOkioPath()) != null)
        // CANCEL goes back to SEND FROM; the game picked there opens SEND TO again, the editor still open.
        tap(transfer) { label(it) == "CANCEL" }
        waitFor(transfer) { nodes(transfer).any { label(it) == "SEND FROM" } }
        tap(transfer) { label(it) == title(heart) }
        waitFor(transfer) { nodes(transfer).any { label(it) == "SEND TO" } }
        assertTrue(!transfer.isFinishing)
        tap(transfer) { label(it) == title(black) }
        waitFor(transfer) { nodes(transfer).any { label(it).startsWith("The save editor reads") } }
        assertTrue(nodes(transfer).none { label(it) == "SEND FROM" || label(it) == "SEND TO" })
        assertTrue(saveOf(heart).readBytes().contentEquals(before.first) && saveOf(black).readBytes().contentEquals(before.second))
        assertTrue(SaveBackups.list(saveOf(heart)).isEmpty() && SaveBackups.list(saveOf(black)).isEmpty())
    }

    /** The library's menu of [rom] (its save tools worked out first), [tool] picked: the save editor it starts. */
    private fun fromTheGamesMenu(rom: File, tool: SaveTool): SaveEditorActivity {
        val library = open(LibraryActivity::class.java)
        runBlocking { library.checkSaveTools(rom) }
        library.launcher.select(rom)
        library.openLauncherMenu()
        library.launcher.menu!!.items.first { it.label == tool.label }.onClick()
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(SaveEditorActivity::class.java.name, intent.component?.className)
        return open(SaveEditorActivity::class.java, intent)
    }

    /** A DS game in the library's folder with its save. */
    private fun dsGame(name: String, cart: ByteArray, save: ByteArray): File {
        val folder = File(app.filesDir, "roms").apply { mkdirs() }
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        return File(folder, name).apply { writeBytes(cart) }.also { saveOf(it).apply { parentFile!!.mkdirs(); writeBytes(save) } }
    }

    private fun saveOf(rom: File) = SavesLocation.saveFor(app, Prefs(app), rom)

    private fun title(rom: File) = GameTitles.label(app, Prefs(app), rom)

    /** A FireRed ROM in the library's folder and its save, with a species 25 in box 1's first [mons] slots. */
    private fun fireRedWithSave(mons: Int = 1): Pair<File, File> {
        val prefs = Prefs(app)
        val folder = File(app.filesDir, "roms").apply { mkdirs() }
        // A FireRed header (game code BPRE) is all the editor reads of the ROM.
        val rom = File(folder, "Fire.gba").apply {
            writeBytes(ByteArray(0x400).also { "BPRE".toByteArray().copyInto(it, 0xAC) })
        }
        prefs.romsFolders = listOf(folder.absolutePath)
        val before = Gen3TestSaves.open(Gen3TestSaves.blankSave()).apply {
            for (slot in 0 until mons) putRecord(BoxSlot(0, slot), Gen3TestSaves.record(25))
        }.build()
        return rom to SavesLocation.saveFor(app, prefs, rom).apply { parentFile!!.mkdirs(); writeBytes(before) }
    }

    private fun label(n: SemanticsNode): String =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("") ?: ""

    private fun nodes(activity: SaveEditorActivity): List<SemanticsNode> = activity.composeNodes()

    private fun tap(activity: SaveEditorActivity, last: Boolean = false, which: (SemanticsNode) -> Boolean) {
        val matches = nodes(activity).filter(which)
        var n: SemanticsNode? = if (last) matches.last() else matches.first()
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    private fun waitFor(activity: SaveEditorActivity, what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < deadline) { Thread.sleep(20); nodes(activity) }
        assertTrue(nodes(activity).map(::label).filter { it.isNotEmpty() }.toString(), what())
    }
}
