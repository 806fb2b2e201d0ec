/*
 * Captures nine values: three separate String fields named first, second and third, a nullable
 * checked flag, and confirm and cancel callbacks, among others. It forwards them with the Composer
 * and changed Int to gbaMenuLambda66.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

internal class GbaMenuLambda66(
    private val label: String,
    private val metrics: GbaTextMetrics,
    private val first: String,
    private val second: String,
    private val third: String,
    private val checked: Boolean?,
    private val hint: String,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit
) : Function2<Composer, Int, Any> {
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda66(label, metrics, first, second, third, checked, hint, onConfirm, onCancel, composer, changed)
}
