package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.garromex.app.companion.data.DsWildRates
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GEN4_PLATINUM_US
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.putRam
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The companion window's item use on a DS game: a Platinum cart's repel runs through the DS field actions on the game's memory. */
@RunWith(RobolectricTestRunner::class)
class CompanionItemUseTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: GarroMexActivity

    /** The save block the Platinum pointer points at, and the body the reader reads after its header. */
    private val save = 0x02100000L
    private val body = save + 0x14
    private val repelCounter = body + checkNotNull(GEN4_PLATINUM_US.repelStepsOff)
    private val firstPocket = body + GEN4_PLATINUM_US.bagOff

    /**
     * Opens the game screen on a cart whose header says Platinum, with two Repels (item 79) in the
     * first pocket, once the runtime knows the game (its reader stops at the item names the tree lacks).
     */
    private fun withPlatinum(body: () -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        val rom = tmp.newFile("pt.nds").apply { writeBytes(ByteArray(0x200).also { "CPUE".toByteArray().copyInto(it, 0x0C) }) }
        EmulatorCore.current = MgbaEmulatorCore
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            activity = controller.get()
            putRam(GEN4_PLATINUM_US.saveDataPtr, 4 to save)
            putRam(firstPocket, 2 to 79, 2 to 2)
            // The stand-in core keeps its RAM from game to game: no repel is running yet.
            putRam(repelCounter, 1 to 0)
            val telemetry = checkNotNull(activity.companion) { "no companion runtime" }.telemetry
            telemetry.reset()
            val deadline = System.currentTimeMillis() + 30_000
            while (telemetry.snapshot.value.game != GameKind.PLATINUM && System.currentTimeMillis() < deadline) Thread.sleep(20)
            check(telemetry.snapshot.value.game == GameKind.PLATINUM) { "the game was not read" }
            body()
        } finally {
            controller.pause().stop().destroyAndSettle()
            EmulatorCore.current = EmulatorCore.None
        }
    }

    /**
     * The item use the game screen hands the companion window knows a Platinum cart's repel through
     * its DS field actions and runs it as a field job of the game; the stand-in core reports no free
     * field, so it answers not now and the bag and the counter are kept.
     */
    @Test
    fun aPlatinumRepelRunsAsAFieldJobOfTheGameScreensItemUse() = withPlatinum {
        val use = checkNotNull(activity.itemUse)
        assertTrue("DS repel known", activity.dsRepelKnown() && use.canUse(79))
        val out = AtomicReference<ItemUseOutcome>()
        use.use(79) { out.set(it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (out.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(ItemUseResult.NOT_NOW, out.get()?.result)
        assertEquals(listOf(79, 2, 0), listOf(u16(firstPocket), u16(firstPocket + 2), MgbaCore.pkReadBytes(repelCounter, 1)[0].toInt()))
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
}
