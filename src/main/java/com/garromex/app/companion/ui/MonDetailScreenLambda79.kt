/*
 * Packs seventeen captured values for moveListColumnContent behind a callback that takes a
 * ColumnScope, a Boolean, a Composer and an Int. At each call it adds those four arguments at the
 * end and returns nothing of its own.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.ui.theme.CellColors

/**
 * moveIndex, pickerSlot, keyOffset, pCur, pPct and the keyRects array are shared references, so
 * writes through them are seen by every other holder. typePct and pHp are read-only State views,
 * so they can be read here but not written.
 */
internal class MonDetailScreenLambda79(
    private val rows: List<*>,
    private val sans: GbaTextMetrics,
    private val Mono: GbaTextMetrics,
    private val colors: CellColors,
    private val selectedIndex: Int,
    private val moveIndex: MutableState<Int?>,
    private val forget: Function1<Int, Unit>,
    private val keyW: Int,
    private val view: MonView,
    private val pickerSlot: MutableState<Int>,
    private val keyOffset: MutableState<Rect?>,
    private val keyRects: Array<Rect>,
    private val onDone: Function0<Unit>,
    private val typePct: State<Float?>,
    private val pCur: MutableState<Int>,
    private val pPct: MutableState<Float?>,
    private val pHp: State<Float?>
) : Function4<ColumnScope, Boolean, Composer, Int, Unit> {
    /**
     * viewable is the only per-call value besides the composer and flags. It is passed right after
     * column.
     */
    override fun invoke(column: ColumnScope, viewable: Boolean, composer: Composer, flags: Int) {
        moveListColumnContent(
            rows,
            sans,
            Mono,
            colors,
            selectedIndex,
            moveIndex,
            forget,
            keyW,
            view,
            pickerSlot,
            keyOffset,
            keyRects,
            onDone,
            typePct,
            pCur,
            pPct,
            pHp,
            column,
            viewable,
            composer,
            flags
        )
    }
}
