package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.TouchStage
import com.garromex.app.companion.ui.theme.pixelFontFamily

/** The touch-controls editor as an overlay driven by observable state. At most
 * one request is open at a time; it is shown either over a black backdrop
 * ([Request.backdrop]) or over a transparent one, optionally with a screen
 * shot. [back] is provided to the editor's content while it is shown. */
internal class TouchEditorState(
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
                    TouchLayoutEditorHost(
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

/**
 * The editor [TouchEditorState] opens: the layout editor body of TouchControls.kt
 * ([touchLayoutEditorContent]) over this request's stage, with its edit state (the draft layout,
 * the selection, snapping, a drag in progress, the hidden tray and the reset dialog); back and
 * DONE hand the draft to [onDone]. TouchEditorState.kt's `TouchLayoutEditor` is another version of
 * this body, written against a touch model declared nowhere.
 */
@Composable
internal fun TouchLayoutEditorHost(
    stage: TouchStage,
    style: TouchControlsStyle,
    metrics: GbaTextMetrics,
    onDone: (TouchLayout) -> Unit,
    /** Screenshot drawn in the game area; a stand-in is drawn without one. */
    stagePreview: ImageBitmap? = null,
    showBackdrop: Boolean = false,
) {
    val portrait = stage.portrait
    val view = stage.area
    // Seeded once. The remember has no key, so a later change to style does not reset the edits in
    // progress.
    val draft = remember { mutableStateOf(style.layoutFor(portrait)) }
    val selected = remember { mutableStateOf<TouchButton?>(null) }
    val snapping = remember { mutableStateOf(true) }
    val dragging = remember { mutableStateOf(false) }
    val hiddenOpen = remember { mutableStateOf(false) }
    val resetOpen = remember { mutableStateOf(false) }
    val draftStyle = style.withLayout(portrait, draft.value)
    // Placement is recomputed only when the draft style or the stage changes.
    val rawStage = remember(draftStyle, stage) {
        TouchGeometry.place(
            draftStyle, view.width, view.height, stage.dp, portrait,
            stage.gameAspect, stage.gameBoy, ds = stage.ds,
        )
    }
    // Read through State so that handlers built in an earlier composition still see the newest
    // placement.
    val raw = rememberUpdatedState(rawStage)
    val live = draft.value.forGame(stage.ds)
    // Hidden controls of the current game's slot; these fill the tray and mark previews grey.
    val parked = live.filterValues { it.hidden }.keys.toList()
    // Back hands the edited layout to onDone.
    val exit = { onDone(draft.value) }
    CompanionBackHandler(onBack = exit)
    val measurer = rememberTextMeasurer(cacheSize = 24)
    val label = pixelFontFamily()
    // The editing surface, its bar (DONE shares exit with Back) and its dialogs; a drag moves a
    // control, a pinch scales it.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        touchLayoutEditorContent(
            rawStage, stage, view, raw, showBackdrop, stagePreview, draftStyle, measurer, label,
            parked, metrics, live, portrait, dragging, selected, draft, snapping, exit, hiddenOpen,
            resetOpen,
        )
    }
}
