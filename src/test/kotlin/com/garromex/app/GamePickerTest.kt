package com.garromex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.NATIVE_UNBOUND
import com.garromex.app.companion.data.gen3TestRam
import com.garromex.app.companion.ui.theme.FontSource
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The companion asks which game a ROM of an unknown FireRed build is, and the sampler keeps the pick. */
@RunWith(RobolectricTestRunner::class)
class GamePickerTest {
    @get:Rule val tmp = TemporaryFolder()

    // The layout the test gives Unbound is taken back: the tree assigns none, and later tests read it so.
    @After fun reset() {
        forgetKitGame()
        Class.forName("com.garromex.app.companion.data.NativeConfigsGenKt").getDeclaredField("NATIVE_UNBOUND")
            .apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun aPickedGameIsKeptByTheSampler() {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        // A FireRed-family game code that no config knows: the sampler offers the best-effort picker.
        val rom = tmp.newFile("unknown.gba").apply { writeBytes(ByteArray(0x400).also { "BPRF".toByteArray().copyInto(it, 0xAC) }) }
        EmulatorCore.current = MgbaEmulatorCore
        // The tree assigns no game's layout, and the matcher offers only the games whose layout loads.
        NATIVE_UNBOUND = gen3TestRam(bagPocketCount = 1)
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        try {
            val activity = controller.get()
            val telemetry = checkNotNull(activity.companion).telemetry
            waitFor { telemetry.snapshot.value.gamePicker != null }
            activity.toggleGameCompanion()
            val nodes = activity.composeNodes()
            val texts = nodes.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text.uppercase() } }
            assertTrue(texts.toString(), "WHICH GAME IS THIS?" in texts)
            click(checkNotNull(nodes.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals("Pokémon Unbound", true) } }) { texts.toString() })
            waitFor { telemetry.snapshot.value.bestEffort?.let { it.pickCode == "unbound" && it.pickReal } == true }
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        check(what()) { "timed out" }
    }

    /** Clicks [node] or its nearest clickable ancestor. */
    private fun click(node: SemanticsNode) =
        checkNotNull(generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }) { "no click on ${node.config}" }
            .config[SemanticsActions.OnClick].action!!()
}
