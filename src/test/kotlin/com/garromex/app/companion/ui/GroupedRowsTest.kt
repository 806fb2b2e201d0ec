/*
 * Composes GroupedRows in a real activity and taps rows by finding their text in the semantics
 * tree, then running the click action of the nearest clickable ancestor, as a finger would. It
 * checks three things: the index passed to the callback counts group titles as rows, titles carry
 * no click action, and a disabled row's tap reports nothing.
 */
package com.garromex.app.companion.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.destroyAndSettle
import com.garromex.app.companion.ui.theme.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GroupedRowsTest {
    @Test
    fun aTapReportsTheRowsIndexCountingTheGroupTitlesAndTitlesTakeNoTap() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val picked = ArrayList<Int>()
        // The rows are indexed 0 to 4 with titles at 0 and 2, so FILTER reports 3 and VOLUME
        // reports 1.
        val rows = listOf(
            groupTitle("SOUND"),
            SettingRow("VOLUME", "80%") {},
            groupTitle("SCREEN"),
            SettingRow("FILTER", "OFF") {},
            SettingRow("LOCKED", null, enabled = false) {},
        )
        activity.setContent { AppTheme { GroupedRows(rows, rememberGbaTextMetrics(), -1, { picked += it }) } }
        // Runs pending main-looper work so the first composition is done before the semantics tree
        // is read.
        ShadowLooper.idleMainLooper()

        // Walks the view tree one level at a time until a level comes back empty, and takes the
        // first Compose root view that exposes semantics.
        val root = activity.window.decorView.let { v -> generateSequence(listOf(v)) { vs ->
            vs.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }
                .ifEmpty { null } }.flatten().filterIsInstance<ViewRootForTest>().first() }
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        val nodes = walk(root.semanticsOwner.unmergedRootSemanticsNode)
        fun click(text: String): (() -> Boolean)? {
            var n: SemanticsNode? = nodes.first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == text }
            // Climbs from the text node to the first ancestor with an OnClick action. The result
            // is null when no ancestor has one, as for a group title.
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            return n?.config?.getOrNull(SemanticsActions.OnClick)?.action
        }
        click("FILTER")!!()
        click("VOLUME")!!()
        assertEquals(listOf(3, 1), picked)
        assertNull(click("SCREEN"))
        // invoke runs only if the row exposes a click action at all; either way, picked must not
        // grow.
        click("LOCKED")?.invoke()
        assertEquals(listOf(3, 1), picked)
        // Ends the activity's lifecycle before the test returns.
        controller.pause().stop().destroyAndSettle()
    }
}
