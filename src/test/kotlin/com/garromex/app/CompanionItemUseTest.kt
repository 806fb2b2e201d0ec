package com.garromex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.DsWildRates
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GEN4_PLATINUM_US
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The companion window's item use on a DS game: the game screen hands its item use to the ITEMS
 * page, and a Platinum cart's repel runs through the DS field actions on the game's memory.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class CompanionItemUseTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    /** The save block the Platinum pointer points at, and the body the reader reads after its header. */
    private val save = 0x02100000L
    private val body = save + 0x14
    private val repelCounter = body + checkNotNull(GEN4_PLATINUM_US.repelStepsOff)
    private val firstPocket = body + GEN4_PLATINUM_US.bagOff

    /** Opens the game screen on a cart whose header says Platinum, with two Repels (item 79) in the bag, once the runtime read them. */
    private fun withPlatinum(body: () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        Prefs(app).companionTabs = listOf("PARTY", "ITEMS")
        val rom = tmp.newFile("pt.nds").apply { writeBytes(ByteArray(0x200).also { "CPUE".toByteArray().copyInto(it, 0x0C) }) }
        EmulatorCore.current = MgbaEmulatorCore
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            activity = controller.get()
            putRam(GEN4_PLATINUM_US.saveDataPtr, 4 to save)
            putRam(firstPocket, 2 to 79, 2 to 2)
            val telemetry = checkNotNull(activity.companion) { "no companion runtime" }.telemetry
            telemetry.reset()
            val deadline = System.currentTimeMillis() + 30_000
            while (telemetry.snapshot.value.items.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            check(telemetry.snapshot.value.game == GameKind.PLATINUM) { "the game was not read" }
            body()
        } finally {
            controller.pause().stop().destroyAndSettle()
            EmulatorCore.current = EmulatorCore.None
        }
    }

    /** On a free field a Platinum repel takes one from the first pocket and sets the counter to its steps; a second waits until the first wears off. */
    @Test
    fun aPlatinumRepelSetsTheStepCounterAndTakesOneFromTheBag() = withPlatinum {
        val calls = MgbaGameCalls()
        assertEquals(ItemUseResult.USED, DsWildRates.useRepel(GameKind.PLATINUM, calls, 79, 100, 0x100).result)
        assertEquals(listOf(1, 100), listOf(u16(firstPocket + 2), MgbaCore.pkReadBytes(repelCounter, 1)[0].toInt()))
        assertEquals(ItemUseResult.STILL_ACTIVE, DsWildRates.useRepel(GameKind.PLATINUM, calls, 79, 100, 0x100).result)
    }

    private fun u16(addr: Long) = MgbaCore.pkReadBytes(addr, 2).let { (it[0].toInt() and 0xFF) or ((it[1].toInt() and 0xFF) shl 8) }

    private fun nodes(): List<SemanticsNode> = activity.composeNodes()

    private fun words(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts() = nodes().flatMap(::words).map { it.uppercase() }

    private fun tapTag(tag: String) = click(nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag })

    private fun tap(text: String) = click(nodes().first { n -> words(n).any { it.equals(text, ignoreCase = true) } })

    /** Clicks [node] or its nearest clickable ancestor. */
    private fun click(node: SemanticsNode) {
        val target = generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        target.config[SemanticsActions.OnClick].action!!()
    }
}
