package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.coop.CoopState
import com.garromex.app.companion.coop.speed.CoopSpeed
import com.garromex.app.companion.coop.speed.CoopSpeedActions
import com.garromex.app.companion.coop.speed.CoopSpeedUi
import com.garromex.app.companion.coop.speed.CoopSpeedWire
import com.garromex.app.companion.coop.speed.SpeedNotice
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

// The co-op fast-forward speed prompts: the partner's ask, the speed picker and the wait line,
// drawn with the shared option-list chrome (OptionListWindow, OptionConfirm, OptionSelector).
// The speed state itself lives in coop/speed/.

/** The partner's name for a live, connecting or dropped link; "" otherwise. */
fun coopPartnerName(st: CoopState): String =
    when (st) {
        is CoopState.Connected -> st.partner.name
        is CoopState.Connecting -> st.partner.name
        is CoopState.Disconnected -> st.partner.name
        else -> ""
    }

/** "2.5x" for a fixed-point multiplier (x100). */
fun coopSpeedLabel(x100: Int): String {
    // Fixed-point x100 multipliers. For example, 250 gives "2.5x", 105 gives "1.05x" and 100 gives
    // "1x".
    val frac = x100 % 100
    // padStart keeps the leading zero of the hundredths (5 becomes ".05"), and trimEnd drops a
    // trailing zero (50 becomes ".5").
    val part = if (frac == 0) "" else "." + frac.toString().padStart(2, '0').trimEnd('0')
    return "${x100 / 100}${part}x"
}

/** The menu rows: normal speed (stop fast-forward) while the shared speed is boosted, then the
    boosted steps. */
fun coopSpeedRows(shared: Int): List<Int> =
    (if (shared > 100) listOf(100) else emptyList()) +
        CoopSpeedWire.SPEEDS.filter { it > 100 }

/**
 * Any value at or below 100 is the stop row, not a speed.
 */
fun coopSpeedRowLabel(x100: Int): String =
    if (x100 <= 100) tk("STOP") else coopSpeedLabel(x100)

/**
 * A requested speed at or below 100 is worded as a stop request.
 */
fun coopSpeedAskText(speed: Int, partnerName: String): String =
    if (speed <= 100) {
        tr("{0} WANTS TO STOP FAST FORWARD", partnerName)
    } else {
        tr("{0} WANTS {1} SPEED", partnerName, coopSpeedLabel(speed))
    }

fun coopSpeedWaitText(partnerName: String): String = tr("WAITING FOR {0}...", partnerName)

fun speedNoticeText(n: SpeedNotice, partnerName: String): String =
    when (n) {
        SpeedNotice.DECLINED -> tr("{0} SAID NO.", partnerName)
        SpeedNotice.NO_ANSWER -> tr("{0} DIDN'T ANSWER.", partnerName)
    }

@Composable
fun CoopSpeedPrompts(
    ui: CoopSpeedUi,
    partnerName: String,
    actions: CoopSpeedActions,
    keys: CoopSpeedKeys? = null,
    anchor: Alignment = Alignment.BottomCenter,
) {
    val metrics = rememberGbaTextMetrics()
    // Copied into locals so the null checks in the when below smart-cast. The ui properties
    // themselves can't be smart-cast.
    val asked = ui.asked
    val waitingFor = ui.waitingFor
    // The order sets priority. A pending ask hides the picker, and the picker hides the wait line.
    when {
        // The partner's ask: a YES/NO confirm whose cursor follows the hoisted keys when given.
        asked != null -> OptionConfirm(
            title = tk("FAST FORWARD TOGETHER"),
            message = coopSpeedAskText(asked, partnerName),
            confirmLabel = tk("YES"),
            m = metrics,
            onConfirm = actions::accept,
            onDismiss = actions::decline,
            cancelLabel = tk("NO"),
            focusCancel = keys?.let { it.cursor == 1 },
        )
        // The speed picker, starting on the shared speed.
        ui.picking -> OptionSelector(
            title = tk("FAST FORWARD TOGETHER"),
            options = coopSpeedRows(ui.shared),
            selected = ui.shared,
            label = ::coopSpeedRowLabel,
            m = metrics,
            onPick = actions::request,
            onDismiss = actions::closePicker,
            initialIndex = keys?.cursor,
        )
        // The picker closed and we're waiting on the partner: the wait line + the chosen value.
        waitingFor != null -> CoopSpeedLine(
            text = coopSpeedWaitText(partnerName),
            value = coopSpeedRowLabel(waitingFor).let { if (waitingFor <= 100) tr(it) else it },
            anchor = anchor,
        )
    }
}

/** A single text line (plus an optional value line) in the option-list frame, capped at 480dp wide. */
@Composable
fun CoopSpeedLine(
    text: String,
    value: String? = null,
    anchor: Alignment = Alignment.BottomCenter,
) {
    val metrics = rememberGbaTextMetrics()
    val u = metrics.u
    Box(
        Modifier.fillMaxSize().padding(vertical = u * 8),
        contentAlignment = anchor,
    ) {
        OptionListWindow(
            metrics,
            Modifier.widthIn(max = 480.dp),
        ) {
            Column(
                Modifier.padding(horizontal = u * 8, vertical = u * 4),
                verticalArrangement = Arrangement.spacedBy(u * 2),
                horizontalAlignment = Alignment.Start,
            ) {
                // Two lines leave room for a long partner name in the wait text.
                GbaText(text, OptionColors.label, OptionColors.labelShadow, metrics, maxLines = 2)
                if (value != null) GbaText(value, OptionColors.value, OptionColors.valueShadow, metrics, maxLines = 1)
            }
        }
    }
}

/** Observes the speed state: keeps the keys in sync, shows the prompts where this screen owns them,
    and surfaces asks and notices. */
@Composable
fun CoopSpeedOverlay(
    speed: CoopSpeed,
    partnerName: String,
    keys: CoopSpeedKeys,
    // True where this screen shows the prompt windows; otherwise only notices surface.
    promptsHere: Boolean,
    // Shows a line in the caller's own message lane.
    showNotice: (String) -> Unit,
    // Called when the partner asks while the prompts show here.
    onAsked: () -> Unit = {},
) {
    val ui by speed.ui.collectAsState()
    // Re-sync the keys whenever the picker opens/closes or an ask comes or goes.
    LaunchedEffect(ui.picking, ui.asked) { keys.sync(ui) }
    if (promptsHere) {
        // The speed object is passed as the actions, so accept, decline, request and closePicker
        // go straight to it.
        CoopSpeedPrompts(ui, partnerName, speed, keys = keys)
    }
    // Keyed on the asked value, so this fires once when an ask arrives or changes. Clearing it to
    // null relaunches the effect, which then returns early.
    LaunchedEffect(ui.asked) {
        val asked = ui.asked ?: return@LaunchedEffect
        // Where the prompts show here, only the caller is told. Elsewhere the ask text goes to the
        // caller's message lane instead.
        if (promptsHere) onAsked() else showNotice(coopSpeedAskText(asked, partnerName))
    }
    // Asker sees why its request didn't stick (partner declined / didn't answer).
    LaunchedEffect(ui.notice) {
        val n = ui.notice ?: return@LaunchedEffect
        // The notice is shown and cleared only where the prompts show. Otherwise it is left set.
        if (!promptsHere) return@LaunchedEffect
        showNotice(speedNoticeText(n, partnerName))
        // Cleared after showing so the same notice is not surfaced again.
        speed.clearNotice()
    }
}
