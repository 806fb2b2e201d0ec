package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.CoopLock
import com.garromex.app.LockNotice
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.coop.lock.CoopLockActions
import com.garromex.app.companion.coop.lock.CoopLockUi
import com.garromex.app.companion.coop.lock.LockRefusal
import com.garromex.app.companion.coop.lock.LockWait
import com.garromex.app.companion.coop.speed.CoopSpeed
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * The row's subtitle: the pending own proposal, or what keeps the lock from being turned on.
 * Null while locked, while the partner has proposed, or when nothing holds it back.
 */
internal fun coopLockSubtitle(ui: CoopLockUi): String? = when {
    // The order matters: a pending own proposal hides any refusal, and a refusal is shown only
    // when nothing earlier matched.
    ui.locked -> null
    ui.proposalSent -> "Waiting for your partner to accept"
    ui.partnerProposed -> null
    ui.refusal == null -> null
    else -> when (ui.refusal) {
        LockRefusal.NOT_PAIRED -> "Pair with a partner first"
        LockRefusal.NOT_CONNECTED -> "Your partner must be connected"
        LockRefusal.OWN_NOT_NEW -> "You already have a POKéMON"
        LockRefusal.PARTNER_NOT_NEW -> "Your partner already has a POKéMON"
    }
}

/** Whether tapping the row opens an ask. */
internal fun coopLockTappable(ui: CoopLockUi): Boolean =
    ui.locked || ui.partnerProposed || ui.refusal == null && !ui.proposalSent

/** The confirmation shown for a tap on the row, or null while not tappable. */
internal fun coopLockAsk(ui: CoopLockUi, actions: CoopLockActions, partnerName: String): CoopLockAsk? = when {
    // The partner's proposal is checked before locked, so it wins when both hold. The subtitle
    // checks locked first and shows nothing in that case.
    ui.partnerProposed -> Ask(
        tk("PLAY TOGETHER ONLY"),
        tr("{0} wants to PLAY TOGETHER ONLY.", partnerName),
        tk("ACCEPT"),
        tk("NO"),
        actions::accept,
        actions::decline,
    )

    // Only one action is given, so NO just closes the ask without calling anything.
    ui.locked -> Ask(
        tk("PLAY TOGETHER ONLY"),
        tr("Turn off PLAY TOGETHER ONLY? It can't be turned on again for these games."),
        tk("YES"),
        tk("NO"),
        actions::turnOff,
    )

    // Reached only when neither proposed nor locked, so a tappable row here means no refusal and
    // no proposal of our own pending.
    !coopLockTappable(ui) -> null

    else -> Ask(
        tk("PLAY TOGETHER ONLY"),
        tr("Turn on PLAY TOGETHER ONLY for both games? You can only play while your partner is connected, and story events wait for both of you."),
        tk("YES"),
        tk("NO"),
        actions::propose,
    )
}

/** The PLAY TOGETHER ONLY setting row, or null while there's no lock session. */
internal fun coopLockRow(
    ui: CoopLockUi?,
    actions: CoopLockActions?,
    partnerName: String,
    ask: (CoopLockAsk) -> Unit,
): SettingRow? {
    if (ui == null || actions == null) return null
    return SettingRow(
        label = tk("PLAY TOGETHER ONLY"),
        value = tk(if (ui.locked) "ON" else "OFF"),
        badge = NewFeatures.badge("coop"),
        enabled = coopLockTappable(ui),
        subtitle = coopLockSubtitle(ui),
        onClick = { coopLockAsk(ui, actions, partnerName)?.let(ask) },
    )
}

/**
 * The partner's PLAY TOGETHER ONLY proposal: "<name> wants to PLAY TOGETHER ONLY." ACCEPT / NO.
 * Closing dismisses without deciding.
 */
@Composable
internal fun CoopLockProposal(partnerName: String, actions: CoopLockActions, onDismiss: () -> Unit = {}) {
    OptionConfirm(
        title = tk("PLAY TOGETHER ONLY"),
        message = tr("{0} wants to PLAY TOGETHER ONLY.", partnerName),
        confirmLabel = tk("ACCEPT"),
        m = rememberGbaTextMetrics(),
        cancelLabel = tk("NO"),
        onConfirm = actions::accept,
        cancelAction = actions::decline,
        onDismiss = onDismiss,
    )
}

/** The wait overlay's text lines. */
internal fun coopWaitLines(wait: LockWait, partnerName: String): List<String> = when (wait) {
    LockWait.Partner -> listOf(tr("Waiting for your partner..."))
    is LockWait.AtStory -> listOf(
        tr("Waiting for {0} to get here.", partnerName),
        tr("Step away to cancel."),
    )
}

/**
 * The wait overlays: the partner wait is a blocking prompt with CLOSE GAME, the story wait a
 * window at the bottom of the screen.
 */
@Composable
internal fun CoopWaitOverlay(wait: LockWait, partnerName: String, onCloseGame: () -> Unit) {
    val cond = rememberGbaTextMetrics()
    // The Partner wait gives one line and AtStory gives two, so each branch below reads only the
    // lines its wait provides.
    val lines = coopWaitLines(wait, partnerName)
    when (wait) {
        // With no NO button and an empty onClose, this prompt can only be left through CLOSE GAME.
        LockWait.Partner -> OptionConfirm(
            title = tk("PLAY TOGETHER ONLY"),
            message = lines.first(),
            confirmLabel = tk("CLOSE GAME"),
            m = cond,
            cancelLabel = null,
            onConfirm = onCloseGame,
            onDismiss = {},
        )

        is LockWait.AtStory -> Box(
            Modifier
                .fillMaxSize()
                .padding(bottom = cond.u * 8),
            contentAlignment = Alignment.BottomCenter,
        ) {
            OptionListWindow(cond, Modifier.widthIn(max = 480.dp)) {
                Column(
                    Modifier.padding(horizontal = cond.u * 8, vertical = cond.u * 4),
                    verticalArrangement = Arrangement.spacedBy(cond.u * 2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    GbaText(
                        lines[0],
                        color = OptionColors.label,
                        shadow = OptionColors.labelShadow,
                        metrics = cond,
                        maxLines = 2,
                    )
                    GbaText(
                        lines[1],
                        color = OptionColors.value,
                        shadow = OptionColors.valueShadow,
                        metrics = cond,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * The coop overlays a game screen draws: battle prompts, speed prompts, lock waits and the lock
 * proposal. [onKeysActive] is told whether any of them takes the keys.
 */
@Composable
internal fun CoopGameOverlays(
    battle: CoopOverlayState,
    lock: CoopLock?,
    partner: String,
    proposalOnGameScreen: Boolean,
    closeGame: () -> Unit,
    showNotice: (String) -> Unit,
    onKeysActive: ((Boolean) -> Unit)? = null,
    keysEnabled: Boolean = true,
    speed: CoopSpeed? = null,
    keys: CoopSpeedKeys? = null,
    onSpeedDone: () -> Unit = {},
) {
    val ui = lock?.ui?.collectAsState()?.value
    val notice = lock?.notice?.collectAsState()?.value

    // Whether the lock proposal was dismissed here. Each belongs to one ask: a later proposal is
    // new and gets asked again.
    var proposalShown by remember(lock, ui?.partnerProposed) { mutableStateOf(false) }
    // proposalShown resets whenever partnerProposed changes, so only a dismissal of the current
    // proposal hides it.
    val showProposal = ui?.partnerProposed == true
        && proposalOnGameScreen
        && !proposalShown

    // Whether the speed prompt currently takes the keys.
    val speedSession = speed?.ui?.collectAsState()?.value
    // The speed prompt takes the keys only on the game screen and only when the keys handler
    // agrees.
    val speedTakesKeys = speedSession != null && keys != null
        && proposalOnGameScreen && keys.takesKeys(speedSession)

    // The keys go to the overlays while any of them is up.
    val keysActive = battle.takesKeys
        || showProposal
        || ui?.waiting == LockWait.Partner
        || speedTakesKeys
    // Keyed on keysActive, so each change first disposes the old effect, which reports false, and
    // then reports the new value. Leaving the screen also reports false, so the keys never stay
    // with overlays that are gone.
    DisposableEffect(onKeysActive, keysActive) {
        onKeysActive?.invoke(keysActive)
        onDispose { onKeysActive?.invoke(false) }
    }

    CoopBattleOverlays(battle, enabled = keysEnabled)
    if (speed != null && keys != null) {
        CoopSpeedOverlay(
            speed, partner, keys,
            promptsHere = proposalOnGameScreen,
            showNotice = showNotice,
            onAsked = onSpeedDone,
        )
    }

    // The wait overlays don't depend on proposalOnGameScreen. Only the Partner wait takes the
    // keys.
    ui?.waiting?.let { CoopWaitOverlay(it, partner, closeGame) }

    // showProposal already implies a lock. The null check is there so lock can be passed as
    // non-null.
    if (showProposal && lock != null) {
        CoopLockProposal(partner, lock, onDismiss = { proposalShown = true })
    }

    // A proposal that arrives off the game screen can't be asked there: show a notice instead.
    LaunchedEffect(lock, ui?.partnerProposed, proposalOnGameScreen) {
        if (ui?.partnerProposed == true && !proposalOnGameScreen) {
            showNotice(tr("{0} wants to PLAY TOGETHER ONLY.", partner))
        }
    }
    // Clearing the notice after showing it sets it back to null. A later notice of the same kind
    // is then a new key and is shown again.
    LaunchedEffect(lock, notice) {
        if (notice != null) {
            showNotice(
                when (notice) {
                    LockNotice.PARTNER_TURNED_OFF -> tr("Your partner turned off PLAY TOGETHER ONLY.")
                    LockNotice.NO_STORY_HOLD -> tr("Story events can't wait for your partner in this game")
                }
            )
            lock?.clearNotice()
        }
    }
}
