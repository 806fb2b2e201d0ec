/*
 * Captures an icon, a label, metrics, a Modifier, enabled and selected flags, a click callback and
 * two integers. On each invocation it calls libraryScreenContent66 with them, plus the Composer
 * and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

class LibraryScreenLambda66(
    private val icon: ImageVector,
    private val label: String,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val isEnabled: Boolean,
    private val isSelected: Boolean,
    private val onClick: () -> Unit,
    private val isFocused: Int,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * isFocused is an Int rather than a Boolean and is passed through as such, next to
     * changedFlags.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent66(icon,label,metrics,modifier,isEnabled,isSelected,onClick,isFocused,changedFlags,composer,changed)
    }
}
