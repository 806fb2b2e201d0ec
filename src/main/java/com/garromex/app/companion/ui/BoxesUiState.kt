package com.garromex.app.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.BoxesView
import com.garromex.app.companion.data.MonView

// The boxes screen's mutable state, gathered in one place.
internal class BoxesUiState {
    /** Which box tab is showing. -1 = follow the PC's current box
     *  (see [boxOf]). */
    var box by mutableIntStateOf(-1)

    /** Entry being looked at, or null. */
    var looked by mutableStateOf<Int?>(null)
    /** Box slot whose card is open, or null. */
    var open by mutableStateOf<Int?>(null)
    /** True while the box picker is up. */
    var picking by mutableStateOf(false)
    /** Party mon awaiting its swap target, or null. */
    var swapping by mutableStateOf<MonView?>(null)
    /** Party slot awaiting its deposit target, or null. */
    var depositing by mutableStateOf<Int?>(null)
    /** Box mon awaiting its take target, or null. The take mirror of
     *  [depositing]. */
    var moving by mutableStateOf<MonView?>(null)
    /** Result message of a move/deposit shown as an overlay. Null = hidden. */
    var swapMessage by mutableStateOf<String?>(null)
    /** Heading for [swapMessage]. */
    var swapTitle by mutableStateOf("SWAP")
    /** The swap just done, fed to the animated result screen.
     *  Null = no animation showing. */
    var swapAnim by mutableStateOf<BoxSwapAnim?>(null)
    /** True while the sort confirmation is up. */
    var confirmSort by mutableStateOf(false)
    /** True while the sort runs. */
    var sorting by mutableStateOf(false)
    /** Box awaiting a change-confirm tap, or null. */
    var confirmChange by mutableStateOf<Int?>(null)
    /** True while a box change is in flight. */
    var changing by mutableStateOf(false)

    /**
     * Clears only selections and pending confirmations. The result overlay, swapAnim, sorting and
     * changing are left as they are, so in-flight work and shown results survive new PC data.
     */
    fun reset() {
        // New PC data: drop the box selection (snap to the PC's current
        // box) and the pending selections and confirmations.
        box = -1
        // -1 makes boxOf fall back to boxes.currentBox on the next read.
        looked = null
        open = null
        picking = false
        // All three pending targets are cleared, so no half-started swap, deposit or take outlives
        // the data it pointed at.
        swapping = null
        depositing = null
        moving = null
        confirmSort = false
        confirmChange = null
    }

    /** A move result. SWAPPED plays [anim]; anything else shows the
     *  modal ([title]/[message]).
     */
    fun moved(
        result: BoxSwapResult,
        title: String,
        message: String,
        anim: () -> BoxSwapAnim?,
    ) {
        // anim is only built on SWAPPED, and may yield null, which shows neither animation nor
        // modal. title and message are unused then.
        if (result == BoxSwapResult.SWAPPED) swapAnim = anim()
        else {
            swapTitle = title
            swapMessage = message
        }
    }

    /** Resolve the active box tab index for the current data (follow-the-PC
     *  default until one is picked), clamped onto the real box range. */
    fun boxOf(boxes: BoxesView) = (if (box >= 0) box else boxes.currentBox)
        .coerceIn(0, boxes.boxes.size - 1)
}
