package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The companion panel opens from the game screen with its tab bar, and closes again. */
@RunWith(RobolectricTestRunner::class)
class CompanionPanelTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun theCompanionOpensFromTheGameScreen() {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        val rom = tmp.newFile("panel.gba").apply { writeBytes(ByteArray(0x400)) }
        val intent = Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, intent).setup()
        val activity = controller.get()
        try {
            activity.toggleGameCompanion()
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            val root = activity.window.decorView
            assertTrue("tab bar shown", tags(root).contains("companion-tab-PARTY"))

            activity.closeCompanionWindow()
            ShadowLooper.idleMainLooper()
            assertFalse("tab bar gone", tags(root).contains("companion-tab-PARTY"))
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    // Robolectric draws no frames, and a frame is where Compose lays out what a recomposition added:
    // lay out each root as the frame would before reading it.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun tags(v: View): List<String> =
        (if (v is ViewRootForTest) { v.measureAndLayoutForTest(); walk(v.semanticsOwner.unmergedRootSemanticsNode).mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) } } else emptyList()) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { tags(v.getChildAt(it)) } else emptyList()

    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
}
