package com.garromex.app

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import com.garromex.app.companion.coop.CoopLink
import com.garromex.app.companion.coop.CoopMessage
import com.garromex.app.companion.coop.CoopPair
import com.garromex.app.companion.coop.CoopPartner
import com.garromex.app.companion.coop.CoopPeerId
import com.garromex.app.companion.coop.CoopSaveId
import com.garromex.app.companion.coop.CoopSession
import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.coop.lock.CoopLockStore
import com.garromex.app.companion.coop.lock.CoopLockWire
import com.garromex.app.companion.coop.lock.LockMsg
import com.garromex.app.companion.coop.speed.CoopSpeedWire
import com.garromex.app.companion.coop.speed.SpeedMsg
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The partner's story-lock proposal and shared-speed ask over the co-op link show over the game screen and are answered there. */
@RunWith(RobolectricTestRunner::class)
class CoopGameOverlaysTest {
    @get:Rule val tmp = TemporaryFolder()

    private val partner = CoopPartner(CoopPeerId("ab".repeat(32)), "ANN", 1, true, CoopSaveId(1, 2, ByteArray(8) { 0xBB.toByte() }))

    /** The partner's end of a connected link: what the game sends is kept, what the test emits comes in. */
    private inner class Link : CoopLink {
        val sent = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
        override val state = MutableStateFlow<CoopState>(CoopState.Connected(partner, true))
        override val messages = MutableSharedFlow<CoopMessage>(extraBufferCapacity = 8)
        override fun send(type: Int, payload: ByteArray): Boolean = sent.add(type to payload)
    }

    private lateinit var controller: ActivityController<GarroMexActivity>

    @Before fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The game screen names the partner from the co-op link's state.
        CoopSession.previewState(CoopState.Connected(partner, true))
        val rom = tmp.newFile("coop.gba").apply { writeBytes(ByteArray(0x400)) }
        controller = Robolectric.buildActivity(GarroMexActivity::class.java,
            Intent(app, GarroMexActivity::class.java).setData(Uri.fromFile(rom))).setup()
    }

    @After fun stop() {
        controller.pause().stop().destroyAndSettle()
        CoopSession.previewState(CoopState.Off())
        CoopGuards.reset()
    }

    @Test
    fun aPartnersLockProposalShowsOverTheGameAndAcceptAnswersIt() {
        val activity = controller.get()
        val link = Link()
        val lock = CoopLock(link, CoopLockStore(tmp.root.resolve("locks.json").toOkioPath()), "me", "ann", NoHook, { 0 }, SystemClock::elapsedRealtime)
        try {
            activity.coopLock = lock
            val (type, payload) = CoopLockWire.encode(LockMsg.Propose(0))
            lock.onMessage(CoopMessage(type, payload))
            waitFor { "ANN WANTS TO PLAY TOGETHER ONLY." in activity.upperTexts() }
            activity.tapText("ACCEPT")
            waitFor { link.sent.any { (t, p) -> CoopLockWire.decode(t, p) == LockMsg.Answer(true, 0) } }
            waitFor { activity.upperTexts().none { "WANTS TO PLAY TOGETHER" in it } }
        } finally {
            activity.coopLock = null
            lock.close()
        }
    }

    @Test
    fun aPartnersSpeedAskShowsOverTheGameAndThePadsAAcceptsItSoBothRunIt() {
        val activity = controller.get()
        val link = Link()
        val speed = activity.coopSpeed
        try {
            // As the co-op start does: the shared speed steps with the game's frames.
            speed.hook = activity.companion!!.runtime.coopSpeed
            speed.start(link, CoopPair(CoopSaveId(3, 4, ByteArray(8)), "ME", partner, null, 0L), SystemClock::elapsedRealtime) { false }
            waitFor { link.messages.subscriptionCount.value > 0 }
            val (type, payload) = CoopSpeedWire.encode(SpeedMsg.Request(3, 200))
            link.messages.tryEmit(CoopMessage(type, payload))
            waitFor { "ANN WANTS 2X SPEED" in activity.upperTexts() }
            // The ask starts on YES: the pad's A answers it.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
            waitFor { link.sent.any { (t, p) -> CoopSpeedWire.decode(t, p) == SpeedMsg.Answer(3, true) } }
            // Agreed: the game's runtime runs it at 2x and FF is lit.
            waitFor { activity.engine.rate == 2f && activity.touchControls.ffOn }
        } finally {
            // Co-op lets go as the game screen's detach does: the game goes back to its own speed.
            activity.detachCoop()
            waitFor { activity.engine.rate == 1f }
        }
    }

    /** A held game key is let go when the partner's speed ask takes the pad (its keys' onTakeKeys). */
    @Test
    fun aSpeedAskTakingThePadLetsGoOfTheGamesHeldKeys() {
        val activity = controller.get()
        val link = Link()
        val speed = activity.coopSpeed
        try {
            speed.hook = activity.companion!!.runtime.coopSpeed
            speed.start(link, CoopPair(CoopSaveId(3, 4, ByteArray(8)), "ME", partner, null, 0L), SystemClock::elapsedRealtime) { false }
            waitFor { link.messages.subscriptionCount.value > 0 }
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            assertEquals(GbaControls.Btn.RIGHT.bit, activity.input.keys)
            val (type, payload) = CoopSpeedWire.encode(SpeedMsg.Request(3, 200))
            link.messages.tryEmit(CoopMessage(type, payload))
            waitFor { "ANN WANTS 2X SPEED" in activity.upperTexts() }
            waitFor { activity.input.keys == 0 }
        } finally {
            activity.detachCoop()
            waitFor { activity.engine.rate == 1f }
        }
    }
}
