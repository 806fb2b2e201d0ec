/*
 * Captures twenty-two values once at construction and forwards them, followed by the Composer and
 * changed Int it is invoked with, to gbaMenuLambda23, returning that call's result. All fields are
 * read-only, so every invocation sees the same captured values, and a different value needs a new
 * instance.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class GbaMenuLambda23(
    private val title: String,
    private val metrics: GbaTextMetrics,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val icon: ImageVector?,
    private val enabled: Boolean,
    private val selected: Boolean,
    private val subtitle: String?,
    private val items: List<String>,
    private val color: Color?,
    private val range: Pair<*, *>,
    private val options: List<String>,
    private val selectedIndex: Int,
    private val count: Int,
    private val checked: Boolean,
    private val focused: Boolean,
    private val hint: String,
    private val columns: Int,
    private val showDivider: Boolean,
    private val startIndex: Int,
    private val endIndex: Int,
    private val maxLines: Int
) : Function2<Composer, Int, Any> {
    /**
     * The forward is positional. A reorder can swap the six Int fields, such as startIndex and
     * endIndex, without any type error.
     */
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda23(title, metrics, onClick, modifier, icon, enabled, selected, subtitle, items, color, range, options, selectedIndex, count, checked, focused, hint, columns, showDivider, startIndex, endIndex, maxLines, composer, changed)
}
