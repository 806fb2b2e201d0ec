package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import kotlin.Pair
import kotlinx.coroutines.delay

/**
 * Columns and rows for the link view, from the playing-slot count and whether the viewport is
 * wide: one slot fills the screen (1x1), two sit side by side when wide (2x1) or stacked
 * otherwise (1x2), and more share a 2x2 grid.
 */
internal fun linkGridShape(count: Int, wide: Boolean): Pair<Int, Int> = when {
    // Zero or negative counts also get a single 1x1 cell.
    count <= 1 -> 1 to 1
    // The pair is (columns, rows): wide gives 2 columns in 1 row, narrow 1 column in 2 rows.
    count == 2 -> if (wide) 2 to 1 else 1 to 2
    else -> 2 to 2
}

/** True when first shown, false six seconds later. */
@Composable
private fun linkPlayHint(): Boolean {
    // Keyed on nothing, so recompositions keep the state and timer, and only a fresh entry into
    // composition restarts them. A caller passing showHint never evaluates this default, so no
    // timer runs.
    val visible by produceState(true) {
        // 6_000 ms, the six seconds in the doc.
        delay(6_000)
        value = false
    }
    return visible
}

/**
 * What every link-play screen shares: a hint at the top (by default it fades on its own a few
 * seconds after it shows), a BACK button when [onBack] is given, and FF.
 */
@Composable
internal fun BoxScope.LinkPlayChrome(
    m: GbaTextMetrics,
    showHint: Boolean = linkPlayHint(),
    fastForwardOn: Boolean,
    onFast: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // Only the hint hides; BACK and FF stay whatever showHint is.
    if (showHint) {
        Box(
            modifier = Modifier.align(Alignment.TopCenter).padding(start = 12.dp, top = 12.dp, end = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            OptionListWindow(m) {
                GbaText(
                    tr(
                        // With no on-screen BACK button the hint names the way out itself.
                        if (onBack == null) "Tap a game to play it, or L2 / R2. BACK leaves."
                        else "Tap a game to play it, or L2 / R2."
                    ),
                    color = OptionColors.label,
                    shadow = OptionColors.labelShadow,
                    metrics = m,
                    modifier = Modifier.padding(horizontal = m.u * 6, vertical = m.u * 3),
                )
            }

        }
    }
    if (onBack != null) OptionButton(
        tk("BACK"), m, onBack,
        modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
    )
    OptionButton(
        tk("FF"), m, onFast, value = fastForwardOn,
        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
    )
}

/** The check before leaving link play: what each game did since its last save is lost. */
@Composable
internal fun LinkLeaveConfirmation(m: GbaTextMetrics, onLeave: () -> Unit, onDismiss: () -> Unit) {
    OptionConfirm(
        title = tk("LEAVE LINK PLAY?"),
        message = tr("Save in each game first: what you did since a game's last save is lost."),
        confirmLabel = tk("LEAVE"),
        m = m,
        onConfirm = onLeave,
        onDismiss = onDismiss,
    )
}

/** A full-screen link-play message over the app backdrop. */
@Composable
fun LinkPlayMessage(text: String, m: GbaTextMetrics) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn before the column so it sits underneath it.
        AppBackdrop()
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            ToolHeader(tk("LINK PLAY"), "LINK", m)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, modifier = Modifier.fillMaxWidth()) {
                // Int.MAX_VALUE lets a message of any length wrap over as many lines as it needs.
                GbaText(
                    text,
                    color = OptionColors.label,
                    shadow = OptionColors.labelShadow,
                    metrics = m,
                    modifier = Modifier.padding(m.u * 4),
                    maxLines = Int.MAX_VALUE,
                )
            }
        }
    }
}
