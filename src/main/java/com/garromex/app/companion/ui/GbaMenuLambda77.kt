/*
 * Captures twelve values for a titled message with confirm, cancel and dismiss callbacks and their
 * labels, plus a nullable dismissable flag. It forwards them with the Composer and changed Int to
 * gbaMenuLambda77.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

internal class GbaMenuLambda77(
    private val title: String,
    private val message: String,
    private val confirmLabel: String,
    private val metrics: GbaTextMetrics,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    private val cancelLabel: String,
    private val onDismiss: () -> Unit,
    private val dismissable: Boolean?,
    private val tag: String,
    private val width: Int,
    private val height: Int
) : Function2<Composer, Int, Any> {
    /**
     * Five fields are String, and width and height are both Int, so the positional order here must
     * match the callee exactly.
     */
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda77(title, message, confirmLabel, metrics, onConfirm, onCancel, cancelLabel, onDismiss, dismissable, tag, width, height, composer, changed)
}
