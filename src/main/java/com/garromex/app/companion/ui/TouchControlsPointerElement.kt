/*
 * Describes a pointer-input modifier to Compose. create builds a TouchControlsPointerNode from the
 * three held values. When a new element compares unequal to the previous one, update writes those
 * values into the existing node instead of replacing it, so the node survives recomposition.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal class TouchControlsPointerElement(
    private val passMisses: Boolean,
    private val onPointerEvent: (PointerEvent, PointerEventPass) -> Unit,
    private val onCancel: () -> Unit
) : ModifierNodeElement<TouchControlsPointerNode>() {
    override fun create(): TouchControlsPointerNode {
        return TouchControlsPointerNode(passMisses, onPointerEvent, onCancel)
    }

    /**
     * All three fields are overwritten, so the node always reflects the latest element.
     */
    override fun update(node: TouchControlsPointerNode) {
        node.passMisses = passMisses
        node.onPointerEvent = onPointerEvent
        node.onCancel = onCancel
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "touchControlsPointer"
        properties["passMisses"] = passMisses
    }

    /**
     * Callbacks are compared by reference, so a freshly allocated lambda on each recomposition
     * makes elements unequal and triggers update.
     */
    override fun equals(other: Any?): Boolean =
        other is TouchControlsPointerElement &&
            passMisses == other.passMisses &&
            onPointerEvent === other.onPointerEvent &&
            onCancel === other.onCancel

    /**
     * Mixes the same three fields that equals checks, so elements that compare equal hash alike;
     * Int overflow simply wraps.
     */
    override fun hashCode(): Int =
        ((passMisses.hashCode() * 31) + onPointerEvent.hashCode()) * 31 + onCancel.hashCode()
}
