/*
 * Shows an OptionConfirm with its own cancel label and action, taps KEEP and then DELETE, and
 * checks that the calls list holds exactly keep and then confirm. So the cancel button runs
 * cancelAction, not onDismiss, and the confirm button runs onConfirm, each only once.
 */
package com.garromex.app.companion.ui

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class OptionConfirmTest {
    @Test
    fun cancelRunsItsOwnActionAndConfirmRunsConfirm() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        // Records every callback in order, so an extra dismiss or a repeated call would change the
        // list.
        val calls = mutableListOf<String>()
        activity.setContent {
            AppTheme {
                OptionConfirm("ERASE", "Delete this file?", "DELETE", rememberGbaTextMetrics(),
                    onConfirm = { calls += "confirm" }, onDismiss = { calls += "dismiss" },
                    cancelLabel = "KEEP", cancelAction = { calls += "keep" })
            }
        }
        ShadowLooper.idleMainLooper()
        // The order of the taps fixes the order expected in the list.
        tap(activity, "KEEP")
        tap(activity, "DELETE")
        assertEquals(listOf("keep", "confirm"), calls)
        controller.pause().stop().destroyAndSettle()
    }

    /**
     * Gathers the semantics nodes of every Compose root under the decor view and picks the first
     * whose joined text equals the label. It then climbs to the nearest clickable ancestor, runs
     * its click and idles the looper so the effect lands before the next step.
     */
    private fun tap(activity: ComponentActivity, label: String) {
        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(it.let(v::getChildAt)) } else emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        val nodes = views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        var n: SemanticsNode? = nodes.first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == label }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        // The !! turn a missing node, click or action into a failure at this line.
        n!!.config[SemanticsActions.OnClick].action!!()
        ShadowLooper.idleMainLooper()
    }
}
