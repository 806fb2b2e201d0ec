package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput

import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.TouchStage

/** The touch-controls editor as an overlay driven by observable state. At most
 * one request is open at a time; it is shown either over a black backdrop
 * ([Request.backdrop]) or over a transparent one, optionally with a screen
 * shot. [back] is provided to the editor's content while it is shown. */
class TouchEditorState(
    private val read: () -> TouchControlsStyle,
    private val write: (TouchControlsStyle) -> Unit,
    private val closed: () -> Unit = {},
) {
    private class Request(
        val stage: TouchStage,
        val buttons: Set<TouchButton>,
        val shot: ImageBitmap?,
        val backdrop: Boolean,
    )

    private var request by mutableStateOf<Request?>(null)

    /** Back handler provided to the editor's content. */
    val back = CompanionBack()

    val isOpen: Boolean get() = request != null

    /** @return false when already open. */
    fun open(
        stage: TouchStage,
        buttons: Set<TouchButton> = TouchButton.entries.toSet(),
        shot: ImageBitmap? = null,
        drawBackdrop: Boolean = false,
    ): Boolean {
        // Refusing here keeps an open request from being replaced while its editor is still
        // showing.
        if (isOpen) return false
        request = Request(stage, buttons, shot, drawBackdrop)
        return true
    }

    fun done(layout: TouchLayout) {
        request?.let { finish(it, layout) }
    }

    /** Commit for [owner] only: a close after entry N must not write layout
     * products captured for entry N+1. */
    private fun finish(owner: Request, layout: TouchLayout) {
        // Request is compared by identity, so a callback captured by an earlier editor never
        // commits after another open.
        if (request !== owner) return
        val style = read()
        // Keep the stored places of buttons this stage does not show; the
        // edited layout's places replace the rest.
        val gb = owner.stage.gameBoy
        val bottom = owner.stage.ds
        val kept = style.forButtons(owner.buttons).shown(gb, bottom).toSet()
        // Example: stored places {A, Select}, stage shows only A, edit gives {A'}; the result is
        // {Select, A'}.
        val shed = style.layoutFor(owner.stage.portrait).places.filterKeys { it !in kept }
        // On a shared key the right operand of + wins, so edited places override stored ones.
        write(style.withLayout(owner.stage.portrait, layout.copy(places = shed + layout.places)))
        // Dismissing after the write means closed() runs with the new style already stored.
        dismiss()
    }

    /** Close without commit. Safe when closed. */
    fun dismiss() {
        // Returning early keeps closed() to one call per open request.
        if (!isOpen) return
        request = null
        closed()
    }

    /** Draws the editor while a request is open; draws nothing otherwise. */
    @Composable
    fun Content(modifier: Modifier = Modifier) {
        val r = request ?: return
        // key(r) drops the editor's remembered state when a new request opens.
        key(r) {
            CompositionLocalProvider(LocalCompanionBack provides back) {
                Box(
                    modifier.fillMaxSize()
                        .background(if (r.backdrop) Color.Black else Color.Transparent)
                        // Swallow taps so they do not reach what lies underneath.
                        .pointerInput(r) { detectTapGestures { } },
                ) {
                    TouchLayoutEditor(
                        stage = r.stage,
                        style = read().forButtons(r.buttons),
                        metrics = rememberGbaTextMetrics(),
                        onDone = remember(this@TouchEditorState, r) { { l -> finish(r, l) } },
                        stagePreview = r.shot,
                        showBackdrop = r.backdrop,
                    )
                }
            }
        }
    }
}
