package com.garromex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.Gen3TestSaves
import com.garromex.app.companion.ui.theme.FontSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The library's save tools on saves made here: SAVE EDITOR moves a mon and writes the save back; COLLECTION lists every save's mons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-xhdpi")
class SaveEditorActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theLibrarysSaveEditorMovesAPokemonAndWritesTheSaveBack() {
        val (rom, save) = fireRedWithSave()
        val before = save.readBytes()

        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        library.openSaveTool(rom, SaveTool.EDITOR)
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(SaveEditorActivity::class.java.name, intent.component?.className)
        val editor = Robolectric.buildActivity(SaveEditorActivity::class.java, intent).setup().get()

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
    fun theLibrarysCollectionToolListsTheMonOfEverySave() {
        fireRedWithSave()
        app.getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()   // past the first-run setup
        val library = Robolectric.buildActivity(LibraryActivity::class.java,
            Intent(app, LibraryActivity::class.java).putExtra(LibraryActivity.EXTRA_SECTION, "TOOLS")).setup().get()
        library.tapText("COLLECTION")
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(SaveEditorActivity::class.java.name, intent.component?.className)
        val collection = Robolectric.buildActivity(SaveEditorActivity::class.java, intent).setup().get()

        // One row per mon, "<name> Lv<level>" beside its game: the save's one mon in box 1.
        waitFor(collection) { nodes(collection).any { " Lv" in label(it) } }
        assertEquals(listOf("PIKACHU"), nodes(collection).map(::label).filter { " Lv" in it }.map { it.substringBefore(" Lv") })
        assertTrue(nodes(collection).any { label(it) == "Fire" })
    }

    /** A FireRed ROM in the library's folder and its save, with a species 25 in box 1 slot 1. */
    private fun fireRedWithSave(): Pair<File, File> {
        FontSource.current = AndroidFonts(app)
        val prefs = Prefs(app)
        val folder = File(app.filesDir, "roms").apply { mkdirs() }
        // A FireRed header (game code BPRE) is all the editor reads of the ROM.
        val rom = File(folder, "Fire.gba").apply {
            writeBytes(ByteArray(0x400).also { "BPRE".toByteArray().copyInto(it, 0xAC) })
        }
        prefs.romsFolders = listOf(folder.absolutePath)
        val before = Gen3TestSaves.open(Gen3TestSaves.blankSave()).apply {
            putRecord(BoxSlot(0, 0), Gen3TestSaves.record(25))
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
