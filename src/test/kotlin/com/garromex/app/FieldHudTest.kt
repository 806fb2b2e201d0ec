package com.garromex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.kits.KitWide
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The field HUD shows over the game sideways while the game is on the field, and hides off it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class FieldHudTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun reset() = forgetKitGame()

    /** On a game whose field the core's tables know (a kit's wide row, on its base build's engine), the runtime reads the field. */
    @Test
    fun theHudShowsOnTheFieldOnly() = withKitGame(tmp, onePartyMember, KitWide(BASE_CRC, emptyMap())) { activity ->
        assertTrue("the field is read", checkNotNull(activity.companion).runtime.fieldReadable)
        // The stand-in core reports no field state: hold the game and say where it is here.
        activity.engine.held = true
        Thread.sleep(200)
        fun menuShown() = activity.composeNodes().any { n ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any { it.equals("MENU", true) }
        }
        activity.engine.onField.value = true
        assertTrue("HUD on the field", menuShown())
        activity.engine.onField.value = false
        assertFalse("HUD off the field", menuShown())
    }
}

/** The build a test kit's wide row is on (Heart and Soul's, the engine Hasep's rows are on); the stand-in core has no row of its own for it. */
internal const val BASE_CRC = 0x0171_3508
