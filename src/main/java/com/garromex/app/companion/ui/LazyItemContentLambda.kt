package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/** Lazy-list item content: draws [item] scaled by [step]; only the first row moves focus up to the header. */
class LazyItemContentLambda(
    private val items: List<Any?>,
    private val step: Int,
    private val item: @Composable (Any?, () -> FocusRequester?) -> Unit,
    private val headerUp: () -> FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val game = items[i]
        LibraryRowScale(step) {
            // Rows after index 0 get null from the lookup. headerUp is called each time item
            // invokes the lookup, not once here.
            val requester = remember(headerUp, i) { { headerUp().takeIf { i == 0 } } }
            item(game, requester)
        }
    }
}
