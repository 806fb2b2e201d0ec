package com.garromex.app.companion.ui

/** Confirm request; the cancel hook defaults to a no-op. */
class Ask(
    override val title: String,
    override val message: String,
    override val confirmLabel: String,
    override val cancelLabel: String,
    override val onConfirm: () -> Unit,
    override val onCancel: () -> Unit = {},
) : CoopLockAsk
