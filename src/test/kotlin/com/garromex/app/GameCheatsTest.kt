package com.garromex.app

import android.content.Intent
import android.net.Uri
import com.garromex.app.cheats.Cheat
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garromex.app.cheats.CheatStore
import com.garromex.app.companion.ui.theme.FontSource
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stand-in core's cheat text (stubs/native/garromex.c keeps what pkCheatsApply was given). */
private object StandInCheats {
    init { System.loadLibrary("garromex") }
    external fun applied(): String?
}

/** The game screen binds the game's codes from the settings' cheat store and hands them to the core while cheats are on, an empty text while they are off. */
@RunWith(RobolectricTestRunner::class)
class GameCheatsTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Opens the game screen on [rom], lets the emulator thread run its posted jobs, and gives what the core was handed. */
    private fun appliedOnOpening(rom: java.io.File): String? {
        val intent = Intent(RuntimeEnvironment.getApplication(), GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        try {
            val done = java.util.concurrent.CountDownLatch(1)
            controller.get().runOnEmu { done.countDown() }
            done.await(3, java.util.concurrent.TimeUnit.SECONDS)
            return StandInCheats.applied()
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    @Test
    fun theGamesEnabledCodesReachTheCoreOnlyWhileCheatsAreOn() {
        val app = RuntimeEnvironment.getApplication()
        val rom = tmp.newFile("cheat.gba").apply { writeBytes(ByteArray(0x400)) }
        // As the settings' CHEATS page stores them: by the ROM's CRC in the app's files.
        CheatStore.forCrc(app.filesDir.toOkioPath(), SettingsActivity.cheatCrcOf(rom)).save(listOf(
            Cheat("MONEY", listOf("02025E90 0001869F"), enabled = true),
            Cheat("OFF", listOf("02000000 00000001")),
        ))
        Prefs(app).cheatsEnabled = false
        // The core drops what it held: it is handed an empty text (a game opens with none, null).
        assertEquals("", appliedOnOpening(rom))
        Prefs(app).cheatsEnabled = true
        assertEquals("# MONEY\n02025E90 0001869F\n", appliedOnOpening(rom))
    }

    /** SETTINGS > CHEATS keys a zipped ROM's codes as the game screen reads them: by the ROM inside. */
    @Test
    fun aZippedRomsCodeAddedInTheSettingsReachesTheCore() {
        val app = RuntimeEnvironment.getApplication()
        val folder = tmp.newFolder("roms")
        val zip = java.io.File(folder, "quest.zip")
        java.util.zip.ZipOutputStream(zip.outputStream()).use { it.putNextEntry(java.util.zip.ZipEntry("quest.gba")); it.write(kotlin.random.Random(7).nextBytes(0x100)) }
        Prefs(app).romsFolders = listOf(folder.absolutePath)
        Prefs(app).cheatsEnabled = true
        FontSource.current = AndroidFonts(app)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        settings.get().tapText("CHEATS")
        waitFor { "NO CHEATS FOR THIS GAME" in settings.get().upperTexts() }
        settings.get().tapText("ADD CODE")
        val fields = settings.get().composeNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields.zip(listOf("MONEY", "02025E90 0001869F")).forEach { (field, text) -> field.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
        settings.get().tapText("ADD")
        settings.pause().stop().destroyAndSettle()
        assertEquals("# MONEY\n02025E90 0001869F\n", appliedOnOpening(zip))
    }
}
