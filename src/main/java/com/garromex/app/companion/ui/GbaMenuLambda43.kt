/*
 * Bundles fifteen captured values, among them callbacks for selection, change, dismissal,
 * confirmation, focus changes, scrolling and key events. On invoke it passes them with the
 * Composer and changed Int to gbaMenuLambda43 and returns its result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.input.key.KeyEvent

internal class GbaMenuLambda43(
    private val metrics: GbaTextMetrics,
    private val title: String,
    private val items: List<GbaOption<*>>,
    private val subtitleMetrics: GbaTextMetrics,
    private val subtitle: String,
    private val onClick: () -> Unit,
    private val index: Int?,
    private val value: Any?,
    private val onSelect: (index: Int) -> Unit,
    private val onChange: (item: Int) -> Unit,
    private val onDismiss: (item: Int) -> Unit,
    private val onConfirm: (index: Int) -> Unit,
    private val onFocusChange: (focused: Boolean) -> Unit,
    private val onScroll: (rows: Int) -> Unit,
    private val onKey: (event: KeyEvent) -> Boolean
) : Function2<Composer, Int, Any> {
    /**
     * onSelect, onChange, onDismiss, onConfirm and onScroll share the (Int) -> Unit type, so
     * swapping their order here still compiles.
     */
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda43(metrics, title, items, subtitleMetrics, subtitle, onClick, index, value, onSelect, onChange, onDismiss, onConfirm, onFocusChange, onScroll, onKey, composer, changed)
}
