/*
 * Compose screens for the co-op battle flow: a join prompt for the invited player, a host waiting
 * screen with cancel, a link wait screen and a plain notice. The waiting screens go through
 * CoopFrame, which draws the active game's backdrop, a centered column up to 560dp wide, a
 * two-line title window and then the caller's content. CoopFrame creates the text metrics and
 * passes them to that content, so spacing and text share one unit. CoopNotice builds its own
 * layout instead.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

// Falls back to Emerald when no game is active.
private fun getGame(): GameKind = activeGame ?: GameKind.EMERALD

/**
 * Every inset and gap is a multiple of m.u, so changing the unit passed to rememberGbaTextMetrics
 * scales the whole frame together.
 */
@Composable
private fun CoopFrame(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable (GbaTextMetrics) -> Unit,
) {
    val m = rememberGbaTextMetrics(unit = 1.0f)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        GameBackdrop(getGame())
        // The column fills narrow screens but stops at 560dp on wide ones, centered within the
        // box.
        Column(
            Modifier.align(Alignment.Center).widthIn(max = 560.dp).fillMaxWidth().padding(m.u * 8),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OptionTitleWindow(title, metrics = m, title2 = subtitle, onBack = onBack, lines = 2)
            Spacer(Modifier.height(m.u * 4))
            content(m)
        }
    }
}

@Composable
internal fun CoopMessage(text: String, m: GbaTextMetrics) {
    // Text stops at four lines, with padding of 8 units across and 6 down.
    OptionListWindow(modifier = Modifier.fillMaxWidth(), metrics = m) {
        GbaText(
            text, OptionColors.label, OptionColors.labelShadow, m,
            modifier = Modifier.fillMaxWidth().padding(horizontal = m.u * 8, vertical = m.u * 6),
            maxLines = 4,
        )
    }
}

/**
 * Case order matters: kind 1 wins over any foes, and named foes win over the twoTrainers flag. For
 * example, kind 0 with foes ["A","B"] names both. Three or more foes skip both named cases and
 * fall to twoTrainers.
 */
internal fun coopJoinAskText(state: CoopJoinPromptState): String {
    val p = state.hostName
    return when {
        state.kind == 1 -> tr("{0} STARTED A WILD BATTLE NEARBY.", p)
        state.foes.size == 2 ->
            tr("{0} STARTED A BATTLE AGAINST {1} AND {2} NEARBY.", p, state.foes[0], state.foes[1])
        state.foes.size == 1 -> tr("{0} STARTED A BATTLE AGAINST {1} NEARBY.", p, state.foes[0])
        state.twoTrainers -> tr("{0} STARTED A BATTLE AGAINST TWO TRAINERS NEARBY.", p)
        else -> tr("{0} STARTED A BATTLE AGAINST ONE TRAINER NEARBY.", p)
    }
}

@Composable
internal fun CoopJoinPrompt(
    state: CoopJoinPromptState,
    onJoin: () -> Unit,
    onDecline: () -> Unit,
) {
    // The remaining seconds appear as a bare number in the note.
    OptionConfirm(
        title = tk("BATTLE TOGETHER"),
        message = coopJoinAskText(state),
        confirmLabel = tk("JOIN"),
        m = rememberGbaTextMetrics(),
        onConfirm = onJoin,
        onDismiss = onDecline,
        cancelLabel = tk("NOT NOW"),
        focusCancel = state.cursorJoin,
        note = state.secondsLeft.toString(),
    )
}

@Composable
fun CoopHostWaiting(partnerName: String, secondsLeft: Int, onCancel: () -> Unit) {
    // A back press calls onCancel, the same as choosing CANCEL.
    CompanionBackHandler(onBack = onCancel)
    CoopFrame(title = tr("ASKING {0} TO JOIN...", partnerName), subtitle = secondsLeft.toString()) { m ->
        OptionListWindow(modifier = Modifier.fillMaxWidth(), metrics = m) {
            // The window holds only this line, so it is always selected.
            OptionLine(tr("CANCEL"), value = null, selected = true, m = m, onClick = onCancel)
        }
    }
}

@Composable
fun CoopLinkWait(partnerName: String, secondsLeft: Int) {
    // Only the title and countdown appear, and unlike CoopHostWaiting no back handler is
    // registered.
    CoopFrame(
        title = tr("WAITING FOR {0}...", partnerName),
        subtitle = secondsLeft.toString(),
        content = { m ->
        },
    )
}

@Composable
fun CoopNotice(text: String) {
    val m = rememberGbaTextMetrics(unit = 1.0f)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        GameBackdrop(getGame())
        Box(Modifier.align(Alignment.Center).widthIn(max = 560.dp).padding(m.u * 8)) {
            // The notice is a title window of up to four lines with nothing below it.
            OptionTitleWindow(title = text, metrics = m, lines = 4)
        }
    }
}
