package com.garromex.app

import android.app.Activity
import android.hardware.display.DisplayManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class SecondScreenHolderTest {
    class Game : Activity() {
        val keys = ArrayList<Int>()
        override fun dispatchKeyEvent(event: KeyEvent): Boolean { keys += event.keyCode; return true }
    }

    @Test
    fun coveringTheSecondScreenStartsTheHolderThereAndItPassesKeysToTheGame() {
        val game = Robolectric.buildActivity(Game::class.java).setup().get()
        val id = ShadowDisplayManager.addDisplay("w400dp-h300dp")
        val display = game.getSystemService(DisplayManager::class.java)!!.getDisplay(id)

        SecondScreenHolder.coverApp(game, display)
        val started = shadowOf(game).nextStartedActivity
        assertEquals(SecondScreenHolder::class.java.name, started.component?.className)

        val holder = Robolectric.buildActivity(SecondScreenHolder::class.java, started).setup().get()
        holder.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertEquals(listOf(KeyEvent.KEYCODE_BUTTON_A), game.keys)

        SecondScreenHolder.uncoverApp()
        assertTrue(holder.isFinishing)
    }
}
