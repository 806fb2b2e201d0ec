package com.garromex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.data.EmulatorCore
import com.garromex.app.companion.data.GEN1_PARTY_MON_SIZE
import com.garromex.app.companion.data.GEN1_RED
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.Gen1Charset
import org.junit.After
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

/** A Game Boy game on the game screen: the Gen 1 reader reads the stand-in core's memory for the companion's PARTY page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class GameBoyPartyTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun reset() { EmulatorCore.current = EmulatorCore.None }

    /**
     * The game screen started as the library starts it, on a cart titled POKEMON RED (detectGameBoy: GEN1_RED), with a
     * party of one and money in its RAM. The reader keeps no mon while the tree's internal-to-dex tables are empty
     * (every species reads as 0), so the money shows that the RAM was read; the PARTY page shows the read game's slots.
     */
    @Test
    fun theCompanionReadsAGameBoyGamesMemory() {
        val app = RuntimeEnvironment.getApplication()
        val rom = tmp.newFile("red.gb").apply { writeBytes(ByteArray(0x8000).also { "POKEMON RED".toByteArray().copyInto(it, 0x134) }) }
        EmulatorCore.current = MgbaEmulatorCore
        Prefs(app).companionTabs = listOf("HOME", "PARTY")
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java, LibraryActivity.gameIntent(app, rom)).setup()
        try {
            val activity = controller.get()
            MgbaCore.pkWriteBytes(GEN1_RED.partyCount, gen1Party(internal = 1, level = 7, hp = 20, maxHp = 24, nickname = "REDDY"))
            MgbaCore.pkWriteBytes(GEN1_RED.money, byteArrayOf(0x01, 0x23, 0x45))
            val telemetry = checkNotNull(activity.companion) { "no companion runtime" }.telemetry
            // A sample under way while the RAM was written may publish first: the one after it read it all.
            repeat(2) {
                telemetry.reset()
                val deadline = System.currentTimeMillis() + 30_000
                while (telemetry.snapshot.value.game == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            }
            val read = telemetry.snapshot.value
            assertEquals(GameKind.RED to 12345L, read.game to read.money)
            activity.toggleGameCompanion()
            activity.tapTag("companion-tab-PARTY")
            val tags = activity.composeNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
            assertTrue(tags.toString(), "party-slot-0" in tags)
        } finally {
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * A party of one laid out as readGen1Telemetry reads it from [GEN1_RED.partyCount]: the count, the species list
     * (ended by 0xFF) up to partyMons, six 44-byte mons, six OT names and six nicknames of 11 bytes in its charset.
     */
    private fun gen1Party(internal: Int, level: Int, hp: Int, maxHp: Int, nickname: String): ByteArray {
        val mons = (GEN1_RED.partyMons - GEN1_RED.partyCount).toInt()
        val nicks = mons + (GEN1_PARTY_MON_SIZE + GEN1_RED.nameLength) * 6
        val b = ByteArray(nicks + GEN1_RED.nameLength * 6)
        b[0] = 1; b[1] = internal.toByte(); b[2] = 0xFF.toByte()
        b[mons] = internal.toByte()
        b[mons + 1] = (hp shr 8).toByte(); b[mons + 2] = hp.toByte()
        b[mons + 33] = level.toByte()
        b[mons + 34] = (maxHp shr 8).toByte(); b[mons + 35] = maxHp.toByte()
        val tile = Gen1Charset.EN.glyphs.entries.associate { (t, c) -> c to t }
        nickname.forEachIndexed { i, c -> b[nicks + i] = tile.getValue(c).toByte() }
        b[nicks + nickname.length] = 0x50
        return b
    }
}
