/*
 * Drives the library screen under Robolectric through its add-games flow and checks that games end
 * up listed and playable. Each test marks first-run setup as done, builds the activity, taps the +
 * entry and picks FOLDER or FILES in the launcher menu. It then answers the started picker with
 * files from a temporary folder. The library fills its list off the main thread, so each test
 * waits for the list before asserting. Each test then tears the controller down through pause,
 * stop and destroy.
 */
package com.garromex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryStartTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Taps the library's + and picks [choice] in the menu it opens; returns the picker that starts. */
    private fun addThrough(choice: String, library: LibraryActivity): Intent {
        library.tapText("Add games")
        // single throws when no item or several items carry the label, so a renamed or duplicated
        // menu entry fails the test here.
        library.launcher.menu!!.items.single { it.label == choice }.onClick()
        val picker = shadowOf(library).nextStartedActivityForResult.intent
        // Robolectric keeps all starts in their own queue, so popping the picker here means a
        // later nextStartedActivity read, such as the game launch, gets the next start and not the
        // picker.
        shadowOf(library).nextStartedActivity // the picker, listed with every start
        return picker
    }

    /** The library, past its first-run setup. */
    private fun startLibrary(): ActivityController<LibraryActivity> {
        // commit writes the flag synchronously, so it is stored before the activity is created and
        // set up on the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
        return Robolectric.buildActivity(LibraryActivity::class.java).setup()
    }

    @Test
    fun addedRomFolderIsListedAndATapOpensTheGame() {
        val folder = tmp.newFolder("roms")
        for (name in listOf("Alpha.gba", "Beta.gba")) java.io.File(folder, name).writeBytes(ByteArray(1024))
        val controller = startLibrary()
        val library = controller.get()

        val picker = addThrough("FOLDER", library)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(library).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
        // The folder scan delivers its results through the main looper, so this loop sleeps and
        // drains the looper for up to 10 s until two games arrive; the assertion below then
        // reports whatever did arrive.
        val deadline = System.currentTimeMillis() + 10_000
        while (library.games.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(listOf("Alpha.gba", "Beta.gba"), library.games.map { it.name })
        // Playing the second entry must start GarroMexActivity with that ROM's absolute path in
        // the "rom" extra.
        library.play(library.games[1])
        shadowOf(Looper.getMainLooper()).idle()
        val game = shadowOf(library).nextStartedActivity
        assertEquals("com.garromex.app.GarroMexActivity", game.component?.className)
        assertEquals(java.io.File(folder, "Beta.gba").absolutePath, game.getStringExtra("rom"))
        controller.pause().stop().destroyAndSettle()
    }

    /** + asks FOLDER or FILES: the files picked are copied in and listed. */
    @Test
    fun romFilesPickedThroughPlusJoinTheLibrary() {
        val files = listOf("Alpha.gba", "Beta.gba").map { tmp.newFile(it).apply { writeBytes(ByteArray(1024)) } }
        val controller = startLibrary()
        val library = controller.get()

        val picker = addThrough("FILES", library)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // A multi-selection arrives as ClipData rather than as the intent's data: a raw-URI clip
        // holding the first file, with the second added as another item.
        val picked = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) }
        shadowOf(library).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = picked })
        waitFor { library.games.size == 2 }
        assertEquals(listOf("Alpha.gba", "Beta.gba"), library.games.map { it.name })
        // Picked files are copied in, so each listed game sits in the imported folder and not in
        // the temporary folder it was picked from.
        assertTrue(library.games.all { it.parentFile == RomFolder.importedDir(library) })
        controller.pause().stop().destroyAndSettle()
    }
}
