/*
 * Captures a leading column slot, a plain content slot, two subtitle strings, two text metrics,
 * five Boolean flags and a game. On each invocation it calls libraryScreenContent49 with them,
 * plus the Composer and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class LibraryScreenLambda49(
    private val leadingContent: @Composable ColumnScope.() -> Unit,
    private val isActive: Boolean,
    private val metrics: GbaTextMetrics,
    private val content: @Composable () -> Unit,
    private val subtitle: String,
    private val detailMetrics: GbaTextMetrics,
    private val continueSubtitle: String,
    private val isFocused: Boolean,
    private val isEnabled: Boolean,
    private val isVisible: Boolean,
    private val isSelected: Boolean,
    private val game: LibraryGame,
) : Function2<Composer, Int, Unit> {
    /**
     * isFocused, isEnabled, isVisible and isSelected sit side by side as Booleans, so a swap would
     * compile silently; keep this call aligned with the field list.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent49(leadingContent,isActive,metrics,content,subtitle,detailMetrics,continueSubtitle,isFocused,isEnabled,isVisible,isSelected,game,composer,changed)
    }
}
