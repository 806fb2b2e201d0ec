/*
 * Captures metrics, a label, a Modifier, a PaddingValues held as game, a click callback, an
 * enabled flag and three composable slots. On each call it forwards them, with the Composer and
 * change flags, to libraryScreenContent51.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class LibraryScreenLambda51(
    private val metrics: GbaTextMetrics,
    private val label: String,
    private val content: @Composable ColumnScope.() -> Unit,
    private val modifier: Modifier,
    private val game: PaddingValues,
    private val onClick: () -> Unit,
    private val isEnabled: Boolean,
    private val headerContent: @Composable () -> Unit,
    private val subtitle: @Composable ColumnScope.() -> Unit,
) : Function2<Composer, Int, Unit> {
    /**
     * content and subtitle share the same ColumnScope slot type, so the compiler would not catch
     * them being swapped in this call.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent51(metrics,label,content,modifier,game,onClick,isEnabled,headerContent,subtitle,composer,changed)
    }
}
