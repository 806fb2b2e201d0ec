package com.garromex.app

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.garromex.app.companion.FieldHudLayout
import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.GameAspect
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsSurviveANewPrefsOverTheSameStore() {
        Prefs(context).apply {
            gameKitsOff = setOf("kit-a", "kit-b")
            gameAspect = GameAspect.WIDE
            touchControlsStyle = TouchControlsStyle(size = TouchSize.entries.last(), opacity = 75)
            fieldHudStyle = FieldHudStyle(layout = FieldHudLayout.entries.last(), hidden = setOf(FieldHudPart.entries.first()))
            setRomDisplayName("red.gba", "My Red")
            steamGridDbApiKey = "  "
        }
        val again = Prefs(context)
        assertEquals(setOf("kit-a", "kit-b"), again.gameKitsOff)
        assertEquals(GameAspect.WIDE, again.gameAspect)
        assertEquals(TouchSize.entries.last(), again.touchControlsStyle.size)
        assertEquals(75, again.touchControlsStyle.opacity)
        assertEquals(FieldHudLayout.entries.last(), again.fieldHudStyle.layout)
        assertEquals(setOf(FieldHudPart.entries.first()), again.fieldHudStyle.hidden)
        assertEquals(mapOf("red.gba" to "My Red"), again.romDisplayNames())
        // A blank key is stored as no key.
        assertNull(again.steamGridDbApiKey)
    }
}
