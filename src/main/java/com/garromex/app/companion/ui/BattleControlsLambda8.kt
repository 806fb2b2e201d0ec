/*
 * Captures thirteen values and, when invoked with a BoxWithConstraintsScope, a Composer and a
 * changed value, passes the captured values and then those three to battleControlsContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

class BattleControlsLambda8(
    @JvmField val numbers: OneTapNumbers,
    @JvmField val view: MonView,
    @JvmField val input: BattleInput,
    @JvmField val isEnabled: Boolean,
    @JvmField val isSelected: Boolean,
    @JvmField val items: List<CatalogAction>,
    @JvmField val selectedIndex: Int?,
    @JvmField val isVisible: Boolean,
    @JvmField val isCompact: Boolean,
    @JvmField val spacing: Float,
    @JvmField val columns: Int,
    @JvmField val contentPadding: PaddingValues,
    @JvmField val onDismiss: () -> Unit
) : Function3<BoxWithConstraintsScope, Composer?, Int, Unit> {
    /**
     * The scope arrives as the first call parameter but is passed after all captured values, just
     * before composer and changed. selectedIndex may be null and is handed on without a check. The
     * Booleans isEnabled, isSelected, isVisible and isCompact must stay in the callee's parameter
     * order.
     */
    override operator fun invoke(
        scope: BoxWithConstraintsScope,
        composer: Composer?,
        changed: Int
    ): Unit = battleControlsContent(
        numbers, view, input, isEnabled, isSelected, items, selectedIndex, isVisible, isCompact,
        spacing, columns, contentPadding, onDismiss, scope, composer, changed
    )
}
