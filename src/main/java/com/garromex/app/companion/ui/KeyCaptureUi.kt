@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.KeyCapture
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/** The hint shown while a key capture is running. */
fun keyCaptureHint(r: KeyCapture.Request): String =
    if (r.chord) {
        tr("Hold the keys together, then let go. BACK or Escape cancels.")
    } else {
        tr("Press the button on your device. BACK or Escape cancels.")
    }

/**
 * A keybind row that shows the current bindings. Tapping it starts a
 * [KeyCapture] for this row, or cancels the one already running for it.
 */
@Composable
fun KeyBindRow(
    label: String,
    /** The slots' values, in slot order. Drives the displayed value. */
    bindings: List<String>?,
    capture: KeyCapture,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    enabled: Boolean,
    originSelected: Boolean = true,
    maxWidthFraction: Float = 0.5f,
    inactiveHint: String? = null,
    extraSubLines: String? = null,
    divider: Boolean = false,
    /** Builds the [KeyCapture.Request] started on tap; called on each tap. */
    request: () -> KeyCapture.Request,
) {
    // r is non-null only while a capture is running and it belongs to this row; captures started
    // by other rows leave this row showing its bindings.
    val r = capture.request?.takeIf { capture.isFor(label) }
    // The row is 1.2 row heights tall, plus one line height when a sub-line is shown; a 20dp row
    // becomes 24dp.
    OptionLine(
        label = tr(label),
        value = if (r != null) {
            keyCaptureValue(capture, r)
        } else {
            KeyCapture.labels(bindings)
        },
        selected = r != null,
        m = m,
        rowHeight = m.rowHeight * 1.2f + (if (extraSubLines != null) m.lineHeight else 0.dp),
        focusable = enabled && r == null,
        labelWidth = 1f - maxWidthFraction,
        description = inactiveHint,
        divider = divider,
        subtitle = extraSubLines,
        onClick = { if (r != null) capture.cancel() else capture.start(request()) },
    )
    if (r != null) {
        // The requester is remembered only while this row is capturing, so each capture gets a
        // fresh one.
        val reveal = remember { BringIntoViewRequester() }
        // Keyed on the request, so each new capture scrolls its bar into view once, and
        // recomposing under the same request does not scroll again.
        LaunchedEffect(r) {
            // wait a frame so the bar is laid out before scrolling it into view
            withFrameNanos { }
            // This suspends, so it is dropped if the request changes or the row leaves composition
            // before the scroll ends.
            reveal.bringIntoView()
        }
        KeyCaptureBar(
            capture,
            r,
            m,
            small,
            Modifier.bringIntoViewRequester(reveal).padding(horizontal = m.u * 4, vertical = m.u * 3),
        )
    }
}

/** The editing prompt's value text: the keys held so far, or a prompt
 *  before any key goes down. */
fun keyCaptureValue(capture: KeyCapture, r: KeyCapture.Request): String =
    if (capture.keys.isEmpty()) {
        // Chord requests and single-button requests get different prompts.
        tr(if (r.chord) "PRESS KEYS…" else "PRESS A BUTTON…")
    } else {
        // Once any key is held, the held keys replace the prompt.
        KeyCapture.chordLabel(capture.keys)
    }

/** The capture hint and its CLEAR / CANCEL buttons, under the [KeyBindRow] it
 *  edits (and inside the modal [KeyCapturePopup]). */
@Composable
fun KeyCaptureBar(
    capture: KeyCapture,
    r: KeyCapture.Request,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        GbaText(
            text = keyCaptureHint(r),
            color = OptionColors.label,
            shadow = OptionColors.labelShadow,
            metrics = small,
            maxLines = Int.MAX_VALUE,
        )
        Spacer(Modifier.height(m.u * 3))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(m.u * 8),
            verticalAlignment = Alignment.Top,
        ) {
            // CLEAR is only offered when the request supports it
            if (r.onClear != null) {
                OptionButton(
                    tr("CLEAR {0}", tr(r.title)),
                    m,
                    modifier = Modifier.weight(1f),
                    onClick = { r.onClear?.invoke(); capture.cancel() },
                )
            }
            // With CLEAR shown, both buttons weigh 1f and split the row evenly; alone, CANCEL
            // takes the full width and gets edgePriority.
            OptionButton(
                tk("CANCEL"),
                m,
                modifier = Modifier.weight(1f),
                onClick = capture::cancel,
            )
        }
    }
}

/** A centered pop-up over a dim scrim showing the key being captured; the
 *  list behind it can't be tapped while it is up. */
@Composable
fun KeyCapturePopup(capture: KeyCapture) {
    // No request means nothing is drawn, so the scrim and its tap blocker go away once the capture
    // ends.
    val request = capture.request ?: return
    val metrics = rememberGbaTextMetrics()
    val small = rememberGbaTextMetrics(1f)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB0000000))
            // never let a tap fall through to the list behind the scrim
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The pop-up is capped at 560dp wide; on narrower screens it fills the space inside the
        // 16dp padding.
        Column(modifier = Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionTitleWindow(tr(request.title), metrics)
            Spacer(Modifier.height(metrics.u * 4))
            OptionListWindow(metrics, modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(horizontal = metrics.u * 6, vertical = metrics.u * 4),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        GbaText(
                            text = keyCaptureValue(capture, request),
                            color = OptionColors.value,
                            shadow = OptionColors.valueShadow,
                            metrics = metrics,
                        )
                    }
                    Spacer(Modifier.height(metrics.u * 4))
                    KeyCaptureBar(capture, request, metrics, small)
                }
            }
        }
    }
}
