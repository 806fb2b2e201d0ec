/*
 * Stores what one item card needs and hands it to itemsScreenCard as a parameterless composable:
 * the item view, styling, texts, and the callbacks for click, long click, focus and blur.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.garromex.app.companion.data.ItemView

private class ItemCardLambda(private val view: ItemView, private val palette: BagPalette, private val metrics: GbaTextMetrics, private val onClick: () -> Unit, private val modifier: Modifier, private val enabled: Boolean, private val onLongClick: () -> Unit, private val name: String, private val description: String?, private val onFocus: () -> Unit, private val onBlur: () -> Unit, private val pair: Pair<String, Boolean>, private val content: (Any?, Any?, Any?, Any?, Any?) -> Unit, private val requester: FocusRequester, private val index: Int, private val total: Int, private val position: Int) : @Composable () -> Unit {
    /**
     * Arguments pass in declaration order, so reordering fields without matching itemsScreenCard
     * would shift same-typed values, such as index, total and position, into the wrong slots.
     */
    @Composable
    override fun invoke() = itemsScreenCard(view, palette, metrics, onClick, modifier, enabled, onLongClick, name, description, onFocus, onBlur, pair, content, requester, index, total, position, )
}
