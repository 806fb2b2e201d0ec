package com.garromex.app.companion.coop

import android.os.SystemClock
import com.garromex.app.CoopApp
import com.garromex.app.CoopBattleSession
import com.garromex.app.CoopGlueEnv
import com.garromex.app.CoopGuards
import com.garromex.app.GarroMexActivity
import com.garromex.app.PartnerLink
import com.garromex.app.companion.data.VANILLA_PARTY_MON
import com.garromex.app.companion.data.coop.CoopBattleMsg
import com.garromex.app.companion.data.coop.CoopBattleWire
import com.garromex.app.companion.data.coop.CoopCatchStore
import com.garromex.app.companion.data.coop.CoopCore
import com.garromex.app.companion.data.coop.CoopJoinRules
import com.garromex.app.companion.data.coop.CoopLinkEngine
import com.garromex.app.companion.data.save.Gen3BoxMon
import com.garromex.app.companion.data.save.putU16
import com.garromex.app.companion.data.save.putU32
import com.garromex.app.destroyAndSettle
import com.garromex.app.coopGameScreen
import com.garromex.app.engineSide
import com.garromex.app.waitFor
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
    private class Game(private val kind: Int = 0) : CoopCore {
        val given = CopyOnWriteArrayList<ByteArray>()
        override fun giveMon(mon: ByteArray) = 1.also { given.add(mon.copyOf()) }
        override fun onFreeField() = true
        override fun partnerFree() = true
        override fun saveGame() = 1
        override fun addMoney(amount: Int) = 0
        override fun evolve(slot: Int) = 0
        override fun joinKind() = kind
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
        val controller = coopGameScreen(tmp)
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

    /** A second attach that is refused (another ROM) releases the first battle and takes its frame hook off the app. */
    @Test
    fun aRefusedReattachTakesTheOldBattlesHookOffTheApp() {
        val controller = coopGameScreen(tmp)
        val screen = controller.get().coopApp
        val battle = CoopApp(true, { Game() }, screen.emu, screen.overlay, screen.env)
        val session = CoopBattleSession(SystemClock::elapsedRealtime) { engineSide<CoopLinkEngine>() }
        try {
            assertTrue(session.attach(battle, PartnerLink(partner), EMERALD_COOP_SHA1))
            assertFalse(session.attach(battle, PartnerLink(partner), EMERALD_DE_SHA1))
            assertNull(battle.hook)
        } finally {
            session.detach(battle)
            controller.pause().stop().destroyAndSettle()
        }
    }

    /**
     * The host's side of a wild battle its partner joined, through the game screen: the game holds
     * the start, the partner answers and is ready, and the link bridge (game code the native stand-in
     * does not run) starts, ends at once and reports the partner's catch.
     */
    @Test
    fun atBattleEndTheHostKeepsThePartnersCatchAndResendsItUntilItsReceipt() {
        val controller = coopGameScreen(tmp)
        val activity = controller.get()
        val screen = activity.coopApp
        val mon = caught(0)
        val hold = AtomicBoolean(false)
        val started = AtomicBoolean(false)
        val bridge = Proxy.newProxyInstance(CoopLinkEngine::class.java.classLoader, arrayOf(CoopLinkEngine::class.java)) { _, m, _ ->
            when (m.name) {
                "hostHold" -> hold.get() && !started.get()
                "hostGo" -> true.also { started.set(true) }
                "install", "settled" -> true
                "state" -> if (started.get()) CoopLinkEngine.STATE_ENDED else 0
                "result" -> if (started.get()) ByteArray(12) else null
                "caught" -> if (started.get()) byteArrayOf(2) + mon else null
                "take" -> null
                else -> when (m.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    String::class.java -> ""
                    else -> null
                }
            }
        } as CoopLinkEngine
        // Both players stand on the same tile, as the game's memory would tell.
        val here = CoopJoinRules.Spot(0, 9, 5, 5)
        val env = object : CoopGlueEnv by screen.env {
            override fun mySpot() = here
            override fun partnerSpot() = here
        }
        val battle = CoopApp(true, { Game(kind = 1) }, screen.emu, screen.overlay, env)
        val clock = AtomicLong(10_000)
        val session = CoopBattleSession(clock::get) { bridge }
        val catches = File(activity.filesDir, "coop/catches.txt")
        val link = PartnerLink(partner)
        fun hear(m: CoopBattleMsg) = assertTrue(CoopBattleWire.encode(m).let { (t, p) -> link.messages.tryEmit(CoopMessage(t, p)) })
        fun resent() = link.sent.filterIsInstance<CoopBattleMsg.CaughtMon>()
        fun frames() { val ran = AtomicBoolean(false); screen.emu.post { ran.set(true) }; waitFor { ran.get() } }
        try {
            assertTrue(session.attach(battle, link, EMERALD_COOP_SHA1))
            screen.hook = battle.hook
            hear(CoopBattleMsg.Status(free = true, ready = true))
            frames()
            hold.set(true)
            waitFor { link.sent.any { it is CoopBattleMsg.Offer } }
            val id = link.sent.filterIsInstance<CoopBattleMsg.Offer>().single().battleId
            hear(CoopBattleMsg.Answer(id, true, caught(0x2222), 1, ByteArray(8) { 0xFF.toByte() }, 0, 0x2222, intArrayOf(0)))
            hear(CoopBattleMsg.LinkReady(id))

            waitFor { resent().isNotEmpty() }
            val sent = resent().single()
            assertEquals(listOf(id, 2), listOf(sent.battleId, sent.by))
            assertArrayEquals(mon, sent.mon)
            waitFor { catches.isFile && catches.readText().startsWith("P  $id ") }
            clock.addAndGet(2_000)
            waitFor { resent().size == 2 }
            hear(CoopBattleMsg.ResultAck(id))
            waitFor { catches.readText().isEmpty() }
            // Two seconds on, the frame that sends the next status no longer resends the catch.
            val statuses = link.sent.count { it is CoopBattleMsg.Status }
            clock.addAndGet(2_000)
            waitFor { link.sent.count { it is CoopBattleMsg.Status } > statuses }
            frames()
            assertEquals(2, resent().size)
        } finally {
            screen.hook = null
            session.detach(battle)
            controller.pause().stop().destroyAndSettle()
            catches.delete()
        }
    }
}
