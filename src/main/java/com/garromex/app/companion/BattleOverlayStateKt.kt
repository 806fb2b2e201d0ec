@file:JvmName("BattleOverlayStateKt")

package com.garromex.app.companion

import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.hasData

/**
 * Whether the battle buttons should be shown: enabled, on a single screen, in landscape, and with
 * a supported, unblocked snapshot of a single (not double) battle.
 */
fun battleButtonsWanted(
    enabled: Boolean,
    singleScreen: Boolean,
    portrait: Boolean,
    snapshot: SnapshotView,
): Boolean =
    enabled && singleScreen && !portrait && snapshot.hasData &&
        !snapshot.unsupported && snapshot.blocked == null &&
        snapshot.inBattle && !snapshot.isDoubleBattle

/**
 * Find a full-height lane of [width] inside [box], kept clear of [avoid].
 *
 * The lane starts at the box's right edge and moves left until it clears [avoid]. Null when no
 * position fits. Candidate right edges are the box's own right edge plus each blocker's left edge.
 */
fun battleButtonsLane(box: Rect, width: Float, avoid: List<Rect>): Rect? {
    // Only blockers that touch the box count. Others must not rule out candidates.
    val claims = avoid.filter {
        it.bottom > box.top && it.top < box.bottom && it.right > box.left && it.left < box.right
    }
    // Rightmost edges are tried first, so the lane sits as far right as it can.
    val candidates = (listOf(box.right) + claims.map { it.left }).distinct().sortedDescending()
    for (right in candidates) {
        val left = right - width
        if (left < box.left) continue
        // A horizontal test is enough because claims already overlap the box vertically and the
        // lane is full height.
        if (claims.none { it.right > left && it.left < right }) {
            return Rect(left, box.top, right, box.bottom)
        }
    }
    return null
}

/**
 * True when [key] ends at or above [bottomLimit] and overlaps nothing in [avoid].
 */
fun undoKeyClear(key: Rect, bottomLimit: Float, avoid: List<Rect>): Boolean =
    key.bottom <= bottomLimit && avoid.none { it.overlaps(key) }

/**
 * Find a [width] x [height] row inside [box], kept clear of [avoid]. It hugs the box's right edge
 * and starts at the top, moving down until it clears [avoid]; null when no position fits.
 * Candidate tops are the box's own top plus each blocker's bottom.
 */
fun battleButtonsRow(box: Rect, width: Float, height: Float, avoid: List<Rect>): Rect? {
    val left = box.right - width
    if (left < box.left || height > box.height) return null
    val claims = avoid.filter {
        it.left < box.right && it.right > left && it.top < box.bottom && it.bottom > box.top
    }
    // Tops are tried in ascending order. Example: box 0..100, height 30, blocker 0..40 gives a row
    // at 40..70.
    for (top in (listOf(box.top) + claims.map { it.bottom }).sorted()) {
        val bottom = top + height
        if (bottom <= box.bottom && claims.none { it.top < bottom && it.bottom > top }) {
            return Rect(left, top, box.right, bottom)
        }
    }
    return null
}
