package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/** How long a co-op battle notice stays over the game. */
private const val NOTICE_MS = 3_000L

/**
 * The co-op battle overlays of a game screen, as [battle] holds them: the join prompt (its JOIN and
 * NOT NOW answer through [CoopOverlayState.onJoin]/[CoopOverlayState.onDecline]), the host's wait
 * for the partner's answer (CANCEL: [CoopOverlayState.onCancelAsk]), the wait for the link, and
 * the one-shot notice, shown for [NOTICE_MS] and then cleared. The prompt comes first, as in
 * [CoopOverlayState.key]. With [enabled] false they show but answer nothing.
 */
@Composable
internal fun CoopBattleOverlays(battle: CoopOverlayState, enabled: Boolean = true) {
    val join = battle.join
    val hostWait = battle.hostWait
    val linkWait = battle.linkWait
    val notice = battle.notice
    when {
        join != null -> CoopJoinPrompt(join,
            onJoin = { if (enabled) battle.onJoin() }, onDecline = { if (enabled) battle.onDecline() })
        hostWait != null -> CoopHostWaiting(hostWait.first, hostWait.second) { if (enabled) battle.onCancelAsk() }
        linkWait != null -> CoopLinkWait(linkWait.first, linkWait.second)
        notice != null -> CoopNotice(notice)
    }
    // Keyed on the notice's token, so a repeated message shows again for the whole time.
    LaunchedEffect(battle.noticeKey) {
        if (battle.notice == null) return@LaunchedEffect
        delay(NOTICE_MS)
        battle.notice = null
    }
}
