/*
 * Holds twenty-eight values captured at construction and, when invoked with a Composer and a
 * changed Int, passes all of them followed by those two arguments to gbaMenuLambda18, returning
 * whatever that call returns. The class has the Function2<Composer, Int, Any> shape, so an
 * instance can be handed on as a callable taking those two arguments. Every field is a read-only
 * val, so each invocation sees the same captured values.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.ui.theme.FontChoice

internal class GbaMenuLambda18(
    private val label: String,
    private val description: String,
    private val enabled: Boolean,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val width: Float,
    private val height: Float,
    private val selected: Boolean,
    private val hint: String,
    private val content: @Composable () -> Unit,
    private val padding: Dp?,
    private val title: String,
    private val checked: Boolean,
    private val value: String,
    private val onClick: () -> Unit,
    private val focused: Boolean,
    private val progress: Float,
    private val trailing: @Composable () -> Unit,
    private val slider: SettingSlider?,
    private val showArrow: Boolean,
    private val showDivider: Boolean,
    private val showIcon: Boolean,
    private val font: FontChoice,
    private val onLongPress: (() -> Unit)?,
    private val index: Int,
    private val count: Int,
    private val first: Int,
    private val last: Int
) : Function2<Composer, Int, Any> {
    /**
     * Arguments go positionally in constructor order. index, count, first and last are all Int, so
     * reordering either list compiles but silently swaps their values.
     */
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda18(label, description, enabled, metrics, modifier, width, height, selected, hint, content, padding, title, checked, value, onClick, focused, progress, trailing, slider, showArrow, showDivider, showIcon, font, onLongPress, index, count, first, last, composer, changed)
}
