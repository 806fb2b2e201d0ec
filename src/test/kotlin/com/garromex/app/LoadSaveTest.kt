/*
 * Tests the library game menu's LOAD SAVE and RESTORE BACKUP items end to end. Each test writes a
 * 1 KB ROM and a 0x8000-byte save filled with one byte value, and points Prefs at the ROM folder.
 * It then starts LibraryActivity, selects the game in the launcher and taps the item. Both paths
 * end at the LOAD SAVE? confirm, and after LOAD the save file must hold the chosen bytes. The
 * controller is built once per test instance, and close tears it down.
 */
package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadSaveTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setupDone() {
        RuntimeEnvironment.getApplication().getSharedPreferences("garromex", 0).edit().putBoolean("setup_done", true).commit()
    }

    /**
     * Only built here; menuItem calls setup, so each test creates the activity once.
     */
    private val controller = Robolectric.buildActivity(LibraryActivity::class.java)

    @After fun close() {
        controller.pause().stop().destroyAndSettle()
    }

    /**
     * Set by gameWithSave and selected by menuItem, so gameWithSave must run first.
     */
    private lateinit var rom: File

    /** A game in the library's ROM folder with a save of [fill] bytes; answers the save. */
    private fun gameWithSave(fill: Int): File {
        val folder = tmp.newFolder("roms")
        rom = File(folder, "Alpha.gba").apply { writeBytes(ByteArray(1024)) }
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        // SavesLocation decides where this game's save lives; its parent directories are created
        // before the 0x8000 fill bytes are written.
        return SavesLocation.saveFor(app, Prefs(app), rom).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0x8000) { fill.toByte() }) }
    }

    /** Starts the library and taps [label] in the game's menu. */
    private fun menuItem(label: String): LibraryActivity {
        val activity = controller.setup().get()
        // Games are listed asynchronously, so nothing can be selected until the list is non-empty.
        waitFor { activity.games.isNotEmpty() }
        // The menu acts on the selected game, so select comes before openLauncherMenu.
        activity.launcher.select(rom)
        activity.openLauncherMenu()
        activity.launcher.menu!!.items.first { it.label == label }.onClick()
        return activity
    }

    @Test
    fun theMenusLoadSaveLaysThePickedFileDownAsTheGamesSave() {
        val save = gameWithSave(1)
        // The (it * 7) pattern differs from the all-1 save, so the byte comparison below shows the
        // save was replaced by this file.
        val picked = File(tmp.root, "Alpha from elsewhere.sav").apply { writeBytes(ByteArray(0x8000) { (it * 7).toByte() }) }
        val activity = menuItem("LOAD SAVE")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // LOAD SAVE? names the picked file and where the current save goes.
        waitFor { activity.upperTexts().any { "LOAD SAVE?" in it } }
        assertTrue(activity.composeNodes().flatMap(::words).any { picked.name in it })
        activity.tapText("LOAD", last = true)
        waitFor { activity.composeNodes().flatMap(::words).any { "Save loaded" in it } }
        assertTrue(save.readBytes().contentEquals(picked.readBytes()))
        // What was there is kept among the game's backups.
        assertTrue(SaveBackups.list(save).any { it.readBytes().all { b -> b == 1.toByte() } })
    }

    @Test
    fun theMenusRestoreBackupLaysTheBackupDownAsTheGamesSave() {
        val save = gameWithSave(2)
        // checkNotNull fails the test if snapshot makes no backup; the save is then overwritten
        // with 1s so restoring the 2s is visible.
        val backup = checkNotNull(SaveBackups.snapshot(save, force = true))
        save.writeBytes(ByteArray(0x8000) { 1 })
        val activity = menuItem("RESTORE BACKUP")
        // The game's backups are listed by their time; the one picked goes through LOAD SAVE?.
        waitFor { activity.composeNodes().flatMap(::words).any { it == activity.backupLabel(backup) } }
        activity.tapText(activity.backupLabel(backup))
        waitFor { activity.upperTexts().any { "LOAD SAVE?" in it } }
        activity.tapText("LOAD", last = true)
        waitFor { activity.composeNodes().flatMap(::words).any { "Save loaded" in it } }
        assertTrue(save.readBytes().all { it == 2.toByte() })
    }
}
