package com.garromex.app.companion.ui

/** A confirm/cancel ask with its own labels and callbacks. */
internal interface CoopLockAsk {
    /**
     * No defaults here; each implementer supplies all labels and callbacks.
     */
    val cancelLabel: String
    val confirmLabel: String
    val message: String
    val onCancel: () -> Unit
    val onConfirm: () -> Unit
    val title: String
}
