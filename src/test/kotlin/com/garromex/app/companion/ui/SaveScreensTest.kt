/*
 * Composes PcBoxesScreen, TradeScreen and CollectionScreen in a real activity over in-memory Gen 3
 * saves, and drives them by tapping semantics nodes found by their text or description. Each test
 * checks the state object after the taps, not pixels. show() builds the activity and keeps its
 * controller so that close() ends it after the test. tap() composes the stored screen afresh and
 * lays out every Compose root before searching, then idles the looper for 100 ms.
 */
package com.garromex.app.companion.ui

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.destroyAndSettle
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.Gen3TestSaves
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.SaveCollection
import com.garromex.app.companion.data.save.TradeSide
import com.garromex.app.companion.ui.theme.AppTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The save editor's screens on Gen 3 saves made here. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-xhdpi")
class SaveScreensTest {
    /** A FireRed save with species 25 in box 1, slot 1. */
    private fun saveWithPikachu() = Gen3TestSaves.open(Gen3TestSaves.open(Gen3TestSaves.blankSave()).apply {
        putRecord(BoxSlot(0, 0), Gen3TestSaves.record(25))
    }.build())

    @Test
    fun theEditorShowsAGen3SavesBoxAndOpensAPokemon() {
        val state = PcBoxesState(saveWithPikachu())
        val activity = show { PcBoxesScreen(state, "FIRERED", rememberGbaTextMetrics(), {}, {}) }
        // Taps by the label the screen draws for that Pokémon, built with the same monLabel, so no
        // string is hard-coded.
        tap(activity, monLabel(state.data.boxMons(0)[0]))
        assertEquals(MonRef.Pc(BoxSlot(0, 0)), state.selected)
        tap(activity, "DETAILS")
        // DETAILS copies the selected slot into detail, which is what opens the Pokémon.
        assertEquals(MonRef.Pc(BoxSlot(0, 0)), state.detail)
    }

    @Test
    fun aTradeOnScreenMovesThePokemonToTheOtherSave() {
        val state = TradeState(
            TradeSide("A", saveWithPikachu(), "BPRE"),
            TradeSide("B", Gen3TestSaves.open(Gen3TestSaves.blankSave()), "BPRE"),
        )
        val activity = show { TradeScreen(state, rememberGbaTextMetrics(), {}, {}) }
        tap(activity, monLabel(state.dataA.boxMons(0)[0]))
        // The second slot 4 of box 1 is the B save's.
        tap(activity, boxTitle(state.dataB, 0) + " 4", last = true)
        tap(activity, "SEND")
        assertTrue(state.dataA.boxMons(0)[0].isEmpty)
        assertEquals(25, state.dataB.boxMons(0)[3].species)
        // changed stays true after the send, the opposite of what undoAll leaves in the state
        // test.
        assertTrue(state.changed)
    }

    @Test
    fun theCollectionListsEverySaveAndOpensThePick() {
        val state = CollectionState()
        // Two saves, each with one Pokémon, give two entries in the collection.
        state.load(listOf(TradeSide("A", saveWithPikachu(), "BPRE"), TradeSide("B", saveWithPikachu(), "BPRE")))
        val opened = mutableListOf<SaveCollection.Item>()
        val activity = show {
            CollectionScreen(state, rememberGbaTextMetrics(), {}, { null }, { opened += it }, {}, {})
        }
        assertEquals(2, state.shown().size)
        // Both entries show the same label and level, so last = true picks the second save's row,
        // whose source index is 1.
        tap(activity, state.shown()[1].let { monLabel(it.mon) + " Lv" + it.level }, last = true)
        tap(activity, "OPEN")
        assertEquals(1, opened.single().source)
    }

    /**
     * Holds the lambda passed to show(), so compose() can set it again on a fresh ComposeView
     * before each tap.
     */
    private lateinit var screen: @Composable () -> Unit

    /** The screen [show] opened, closed when the test ends. */
    private var shown: ActivityController<ComponentActivity>? = null

    /**
     * When a test never called show(), shown is null and the whole chain is skipped.
     */
    @After fun close() { shown?.pause()?.stop()?.destroyAndSettle() }

    /**
     * Registers and builds a ComponentActivity and records its controller for close(). It then
     * stores the content, composes it and returns the activity that tap() searches.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it }.get()
        screen = content
        compose(activity)
        return activity
    }

    /**
     * Shows the screen composed afresh from its state. Robolectric resets the main looper between
     * tests but Compose keeps its main-thread frame dispatcher, so after another Compose test a
     * recomposition can wait for a message that was dropped; a first composition needs no frame.
     */
    private fun compose(activity: ComponentActivity) {
        // Replacing the content view with a new ComposeView drops the old composition, so every
        // call starts from a first composition of the current state.
        activity.setContentView(ComposeView(activity).apply { setContent { AppTheme { SaveEditorText { screen() } } } })
        idle()
    }

    /** Taps the node showing [label] (its text or its description). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun tap(activity: ComponentActivity, label: String, last: Boolean = false) {
        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        // Robolectric draws no frames: lay out each root as the frame would, so the boxes and
        // lists compose their slots before they are read.
        compose(activity)
        val roots = views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
        roots.forEach { it.measureAndLayoutForTest() }
        val nodes = roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        // Matches the full joined text or content description only, never part of it, so a label
        // must equal exactly what the node shows.
        val matches = nodes.filter {
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == label ||
                it.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("") == label
        }
        // first() and last() throw when nothing matches, failing the test before any tap.
        var n: SemanticsNode? = if (last) matches.last() else matches.first()
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        // Throws if no ancestor is clickable or its action is null.
        n!!.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * Idles for 100 ms of looper time, not just the messages already due, so posts delayed within
     * that span also run.
     */
    private fun idle() = ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
}
