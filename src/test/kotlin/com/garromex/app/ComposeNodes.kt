package com.garromex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Every semantics node of the activity's Compose roots, after the main looper ran for 100 ms.
 * Robolectric draws no frames, and a frame is where Compose lays out what a recomposition added:
 * each root is laid out as the frame would before it is read.
 */
fun Activity.composeNodes(): List<SemanticsNode> = window.decorView.composeNodes()

/** The same under [this] view, e.g. a dialog window's decor view. */
@OptIn(ExperimentalComposeUiApi::class)
fun View.composeNodes(): List<SemanticsNode> {
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val roots = views(this).filterIsInstance<ViewRootForTest>()
    roots.forEach { it.measureAndLayoutForTest() }
    return roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** A node's text and content description. */
fun words(n: SemanticsNode): List<String> =
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** The screen's texts, upper case, as the modern look softens the game's capitals. */
fun Activity.upperTexts(): List<String> = composeNodes().flatMap(::words).map { it.uppercase() }

/** Taps the first node that shows [text] (in any case), or the [last] one (a dialog's button comes after the row under it). */
fun Activity.tapText(text: String, last: Boolean = false) =
    composeNodes().filter { n -> words(n).any { it.equals(text, ignoreCase = true) } }.let { click(if (last) it.last() else it.first()) }

/** Taps the node tagged [tag]. */
fun Activity.tapTag(tag: String) = click(composeNodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag })

/** Clicks [node], its nearest clickable ancestor, or else the first clickable node under it. */
fun click(node: SemanticsNode) {
    fun under(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { under(it) }
    val target = generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
        ?: under(node).first { it.config.getOrNull(SemanticsActions.OnClick) != null }
    target.config[SemanticsActions.OnClick].action!!()
}

/** Runs the main looper until [what] holds, for up to 10 s; fails if it never does. */
fun waitFor(what: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!what() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    assertTrue("waited 10 s in vain", what())
}
