package com.garromex.app.companion.coop

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import com.garromex.app.AndroidFonts
import com.garromex.app.CoopApp
import com.garromex.app.CoopBattleSession
import com.garromex.app.CoopGuards
import com.garromex.app.GarroMexActivity
import com.garromex.app.PartnerLink
import com.garromex.app.companion.data.VANILLA_PARTY_MON
import com.garromex.app.companion.data.coop.CoopBattleMsg
import com.garromex.app.companion.data.coop.CoopBattleWire
import com.garromex.app.companion.data.coop.CoopCatchStore
import com.garromex.app.companion.data.coop.CoopCore
import com.garromex.app.companion.data.coop.CoopLinkEngine
import com.garromex.app.companion.data.save.Gen3BoxMon
import com.garromex.app.companion.data.save.putU16
import com.garromex.app.companion.data.save.putU32
import com.garromex.app.companion.ui.theme.FontSource
import com.garromex.app.destroyAndSettle
import com.garromex.app.engineSide
import com.garromex.app.waitFor
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * After a co-op battle the host sends the Pokemon its partner caught (CaughtMon, by the partner) over
 * the link; the partner's game screen gives it to the game, saves, keeps it as given in its catch file
 * and acknowledges it. The battle is hooked over the game as CoopJoinPromptTest hooks it.
 */
@RunWith(RobolectricTestRunner::class)
class CoopBattleCatchTest {
    @get:Rule val tmp = TemporaryFolder()

    private val partner = CoopPartner(CoopPeerId("ab".repeat(32)), "ANN", 1, true, CoopSaveId(1, 2, ByteArray(8) { 0xBB.toByte() }))

    /** The game's co-op calls, game code the native stand-in does not run: a free field, a party with room, a save that lands. */
    private class Game : CoopCore {
        val given = CopyOnWriteArrayList<ByteArray>()
        override fun giveMon(mon: ByteArray) = 1.also { given.add(mon.copyOf()) }
        override fun onFreeField() = true
        override fun partnerFree() = true
        override fun saveGame() = 1
        override fun addMoney(amount: Int) = 0
        override fun evolve(slot: Int) = 0
        override fun joinKind() = 0
        override fun joinTrainers() = IntArray(0)
        override fun prize(trainerId: Int, single: Boolean) = 0
        override fun removeItem(item: Int, count: Int) = 0
        override fun setTrainerFlag(trainerId: Int) = 0
        override fun whiteOut() = 0
        override fun writePartyMon(slot: Int, mon: ByteArray) = 0
    }

    /** A caught level-5 Pikachu (personality 0) whose original trainer is [otId], as a 100-byte party record. */
    private fun caught(otId: Long): ByteArray {
        // With personality 0 the cipher key is the OT id: words equal to it read as blank data.
        val blank = ByteArray(Gen3BoxMon.SIZE).also { b -> putU32(b, 4, otId); for (w in 0 until 12) putU32(b, 32 + w * 4, otId) }
        return Gen3BoxMon.read(blank, 0).withChanges(species = 25).copyOf(VANILLA_PARTY_MON.size).also {
            it[VANILLA_PARTY_MON.level] = 5
            putU16(it, VANILLA_PARTY_MON.hp, 20)
            putU16(it, VANILLA_PARTY_MON.maxHp, 20)
        }
    }

    @After fun free() = CoopGuards.reset()

    @Test
    fun thePartnersCatchIsGivenSavedKeptAndAcknowledgedAndOneOfAnotherTrainerIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        FontSource.current = AndroidFonts(app)
        val rom = tmp.newFile("coop.gba").apply { writeBytes(ByteArray(0x400)) }
        val controller = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
        val activity = controller.get()
        val screen = activity.coopApp
        val game = Game()
        val battle = CoopApp(true, { game }, screen.emu, screen.overlay, screen.env)
        val session = CoopBattleSession(SystemClock::elapsedRealtime) { engineSide<CoopLinkEngine>() }
        val catches = File(activity.filesDir, "coop/catches.txt")
        try {
            val link = PartnerLink(partner)
            assertTrue(session.attach(battle, link, EMERALD_COOP_SHA1))
            screen.hook = battle.hook
            // Without a pair on this screen its trainer's OT id reads 0: a catch of OT 0x2222 is not its own.
            val mine = caught(0)
            for ((id, mon) in listOf(8 to caught(0x2222), 9 to mine)) {
                val (type, payload) = CoopBattleWire.encode(CoopBattleMsg.CaughtMon(id, 2, mon))
                assertTrue(link.messages.tryEmit(CoopMessage(type, payload)))
            }

            waitFor { link.sent.any { it is CoopBattleMsg.ResultAck } }
            assertEquals(listOf(CoopBattleMsg.ResultAck(9)), link.sent.filterIsInstance<CoopBattleMsg.ResultAck>())
            assertEquals(1, game.given.size)
            assertArrayEquals(mine, game.given.single())
            // Kept as given, so a resend of battle 9 is only acknowledged again, never given twice.
            waitFor { catches.isFile && catches.readText().contains(CoopCatchStore.givenToken(9, mine)) }
        } finally {
            screen.hook = null
            session.detach(battle)
            controller.pause().stop().destroyAndSettle()
            catches.delete()
        }
    }
}
