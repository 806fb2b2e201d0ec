/*
 * Drives the game screen through a partner's battle offer end to end. coopGameScreen builds the
 * activity, a CoopApp wraps its emulator, overlay and environment with proxy engine sides from
 * engineSide, and a CoopBattleSession attaches that battle to a PartnerLink. Messages come in as
 * CoopBattleWire frames emitted on the link's messages flow, and go out through send, which
 * decodes them into sent for the checks. The steps run in order: attach, hook the battle into the
 * screen's frames, wait for the ready Status, and only then emit the Offer.
 */
package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.coop.CoopMessage
import com.garromex.app.companion.coop.CoopPartner
import com.garromex.app.companion.coop.CoopPeerId
import com.garromex.app.companion.coop.CoopSaveId
import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.coop.EMERALD_COOP_SHA1
import com.garromex.app.companion.data.coop.CoopBattleMsg
import com.garromex.app.companion.data.coop.CoopBattleWire
import com.garromex.app.companion.data.coop.CoopCore
import com.garromex.app.companion.data.coop.CoopLinkEngine
import com.garromex.app.companion.ui.theme.FontSource
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A partner's battle offer over the co-op link reaches the game screen: the join prompt over the game, answered there. */
@RunWith(RobolectricTestRunner::class)
class CoopJoinPromptTest {
    @get:Rule val tmp = TemporaryFolder()

    private val partner = CoopPartner(CoopPeerId("ab".repeat(32)), "ANN", 1, true, CoopSaveId(1, 2, ByteArray(8) { 0xBB.toByte() }))

    /**
     * One string per node, made by joining its Text entries; a node without text gives an empty
     * string. Unlike upperTexts, case is kept and content descriptions are left out, so checks
     * must use the exact capitals shown.
     */
    private fun texts(activity: GarroMexActivity): List<String> = activity.composeNodes()
        .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text } }

    /**
     * The deadline is checked before each idle, so a timeout fails with [what] naming the awaited
     * step. Each pass idles the main looper 10 ms and sleeps 10 ms so work off the main thread can
     * go on.
     */
    private fun until(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Matches the whole text exactly, with case kept, then climbs to the nearest ancestor that has
     * OnClick. It throws if no node shows [text] or if no ancestor is clickable.
     */
    private fun tap(activity: GarroMexActivity, text: String) {
        var n: SemanticsNode? = activity.composeNodes().first { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == text } }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!()
    }

    @After fun free() = CoopGuards.reset()

    @Test
    fun aPartnersOfferClosesTheCompanionWindowAndItsPromptOverTheGameAnswersTheHost() {
        val controller = coopGameScreen(tmp)
        val activity = controller.get()
        val screen = activity.coopApp
        // The battle works on the game screen's emulator, overlays and environment, with the core's co-op calls answered as a free player's.
        val battle = CoopApp(true, { engineSide<CoopCore>() }, screen.emu, screen.overlay, screen.env)
        val session = CoopBattleSession(SystemClock::elapsedRealtime) { engineSide<CoopLinkEngine>() }
        try {
            activity.toggleGameCompanion()
            assertTrue(activity.companionOpen.value)
            val link = PartnerLink(partner)
            // The attach must report success, or nothing after it can pass.
            assertTrue(session.attach(battle, link, EMERALD_COOP_SHA1))
            // The game screen runs the attached battle's frame hook around each tick.
            screen.hook = battle.hook
            // The Offer is emitted only once the game has sent a ready Status, so the session is
            // already collecting the link's messages when it arrives.
            until("the game tells the partner it is free and ready") { link.sent.any { it is CoopBattleMsg.Status && it.ready } }

            // The battle id 7 here is the one the decline checked below must carry.
            val (type, payload) = CoopBattleWire.encode(CoopBattleMsg.Offer(7, 1, 0, 0, 25))
            assertTrue(link.messages.tryEmit(CoopMessage(type, payload)))
            until("the join prompt shows over the game") { "PARTNER STARTED A WILD BATTLE NEARBY." in texts(activity) }
            // The companion was opened and checked open above; the offer alone closes it.
            assertFalse("the companion window closed for the prompt", activity.companionOpen.value)

            tap(activity, "NOT NOW")
            until("the host hears the decline") { link.sent.any { it is CoopBattleMsg.Answer && it.battleId == 7 && !it.accept } }
            until("the prompt is gone") { texts(activity).none { "WILD BATTLE" in it } }
        } finally {
            // The frame hook is cleared before the session detaches, then the activity is torn
            // down.
            screen.hook = null
            session.detach(battle)
            controller.pause().stop().destroyAndSettle()
        }
    }
}

/** The partner's end of a connected link: what the battle sends is kept, what the test emits comes in. */
/** The game screen on a blank GBA file made in [tmp], with the app's fonts. */
internal fun coopGameScreen(tmp: TemporaryFolder): ActivityController<GarroMexActivity> {
    val app = RuntimeEnvironment.getApplication()
    FontSource.current = AndroidFonts(app)
    val rom = tmp.newFile("coop.gba").apply { writeBytes(ByteArray(0x400)) }
    return Robolectric.buildActivity(GarroMexActivity::class.java,
        Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
}

/**
 * Reports a connected partner from the start. Each sent payload that CoopBattleWire decodes is
 * kept in order. Payloads it cannot decode are dropped, and send still returns true.
 */
internal class PartnerLink(partner: CoopPartner) : CoopLink {
    val sent = CopyOnWriteArrayList<CoopBattleMsg>()
    override val state = MutableStateFlow<CoopState>(CoopState.Connected(partner, true))
    /**
     * With a collector present, up to 8 messages can wait ahead of it, so tryEmit does not fail.
     * With no collector, an emitted message is lost.
     */
    override val messages = MutableSharedFlow<CoopMessage>(extraBufferCapacity = 8)
    override fun send(type: Int, payload: ByteArray): Boolean {
        CoopBattleWire.decode(type, payload)?.let(sent::add)
        return true
    }
}

/** The engine's co-op side, game code the native stand-in does not run: the player stands free and the link bridge installs; all else answers neutrally. */
internal inline fun <reified T> engineSide(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
        when (m.returnType) {
            // For example, partnerFree() and install() return true and any other Boolean method
            // returns false. Int methods give 0, arrays and strings come back empty, and every
            // other return type gets null.
            java.lang.Boolean.TYPE -> m.name == "partnerFree" || m.name == "install"
            Integer.TYPE -> 0
            ByteArray::class.java -> ByteArray(0)
            IntArray::class.java -> IntArray(0)
            String::class.java -> ""
            else -> null
        }
    } as T
