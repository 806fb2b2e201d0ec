package com.garromex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Every semantics node of the activity's Compose roots, after the main looper ran for 100 ms.
 * Robolectric draws no frames, and a frame is where Compose lays out what a recomposition added:
 * each root is laid out as the frame would before it is read.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Activity.composeNodes(): List<SemanticsNode> {
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val roots = views(window.decorView).filterIsInstance<ViewRootForTest>()
    roots.forEach { it.measureAndLayoutForTest() }
    return roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}
