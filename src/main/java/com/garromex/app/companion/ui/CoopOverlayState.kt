package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Co-op overlay state: the join prompt, the host and link waits and a one-shot
 * notice. While the join prompt or the host wait is up, [key] consumes every key.
 */
internal class CoopOverlayState {
    var join by mutableStateOf<CoopJoinPromptState?>(null)

    /** Backing state for [hostWait]. */
    private var hostWaitState by mutableStateOf<Pair<String, Int>?>(null)
    /** When [hostWaitState] appeared; B cancels only past [cancelGrace]. */
    private var hostWaitSince = TimeSource.Monotonic.markNow()

    /** Setting a wait while none is up restarts [hostWaitSince]; updates to a running
     *  wait keep it. */
    var hostWait: Pair<String, Int>?
        get() = hostWaitState
        set(v) {
            if (v != null && hostWaitState == null) hostWaitSince = TimeSource.Monotonic.markNow()
            hostWaitState = v
        }

    /** How long B is ignored after the host wait appears. */
    var cancelGrace: Duration = CANCEL_GRACE

    var linkWait by mutableStateOf<Pair<String, Int>?>(null)
    /** A one-shot message; see [showNotice]. */
    var notice by mutableStateOf<String?>(null)
    private var noticeToken by mutableStateOf(0)

    var onSound: () -> Unit = {}
    /** A / B on the join prompt: join / decline. */
    var onJoin: () -> Unit = {}
    var onDecline: () -> Unit = {}
    /** B on the host wait once [cancelGrace] has passed. */
    var onCancelAsk: () -> Unit = {}

    fun showNotice(text: String) {
        notice = text
        noticeToken++
    }

    /** Bumps on every [showNotice], so a repeated message still reads as new. */
    internal val noticeKey: Int get() = noticeToken

    /** True while the join prompt or the host wait is up. */
    val takesKeys get() = join != null || hostWait != null

    fun key(k: MenuKey): Boolean {
        // The join prompt is checked first, so while both are up the host wait never sees B.
        join?.let { p ->
            when (k) {
                // With only two choices, every arrow simply toggles.
                MenuKey.UP, MenuKey.DOWN, MenuKey.LEFT, MenuKey.RIGHT ->
                    p.cursorJoin = !p.cursorJoin

                MenuKey.A -> if (p.cursorJoin) onJoin() else onDecline()
                MenuKey.B -> onDecline()
                else -> Unit
            }
            // Every key is consumed, including unhandled ones, so nothing underneath reacts while
            // the prompt is up.
            return true
        }
        if (hostWait != null) {
            // An early B is swallowed, not passed on. With the 2 s default, B at 1.5 s does
            // nothing and B at 2 s cancels.
            if (k == MenuKey.B && hostWaitSince.elapsedNow() >= cancelGrace) onCancelAsk()
            return true
        }
        // The link wait and the notice never take keys, so the caller handles them.
        return false
    }

    companion object {
        /** Default [cancelGrace]. */
        val CANCEL_GRACE = 2.seconds
    }
}
