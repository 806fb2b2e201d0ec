package com.garromex.app

import android.app.Activity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryStartTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun addedRomFolderIsListedAndATapOpensTheGame() {
        val folder = tmp.newFolder("roms")
        for (name in listOf("Alpha.gba", "Beta.gba")) java.io.File(folder, name).writeBytes(ByteArray(1024))
        val controller = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        val library = controller.get()

        library.pickAdd(LibraryActivity.AddChoice.FOLDER)
        val picker = shadowOf(library).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(library).nextStartedActivity // the picker, listed with every start
        shadowOf(library).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
        val deadline = System.currentTimeMillis() + 10_000
        while (library.games.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(listOf("Alpha.gba", "Beta.gba"), library.games.map { it.name })
        library.play(library.games[1])
        shadowOf(Looper.getMainLooper()).idle()
        val game = shadowOf(library).nextStartedActivity
        assertEquals("com.garromex.app.GarroMexActivity", game.component?.className)
        assertEquals(java.io.File(folder, "Beta.gba").absolutePath, game.getStringExtra("rom"))
        controller.pause().stop().destroyAndSettle()
    }
}
