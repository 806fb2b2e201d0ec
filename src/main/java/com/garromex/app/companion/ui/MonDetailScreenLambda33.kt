/*
 * Wraps the learn section as a composable slot. Each invocation forwards twenty stored values,
 * among them the MonView, tables, colors, item use and move list, with the Composer and Int to
 * monDetailLearnSection. Several of the values are MutableState holders, so the callee shares live
 * values with every other holder of the same objects rather than a copy taken at construction.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.ui.theme.CellColors

class MonDetailScreenLambda33(
    private val `$view`: MonView,
    private val `$metrics`: GbaTextMetrics,
    private val `$boldMetrics`: GbaTextMetrics,
    private val `$selected`: MutableState<Boolean>,
    private val `$pressed`: MutableState<Boolean>,
    private val `$isLearning`: Boolean,
    private val `$rowHeight`: Float,
    private val `$isEgg`: Boolean,
    private val `$learnContext`: LearnContext?,
    private val `$index`: Int,
    private val `$tables`: PokedexTables,
    private val `$colors`: CellColors,
    private val `$itemUse`: ItemUse,
    private val `$dialogOpen`: MutableState<Boolean>,
    private val `$noticeVisible`: MutableState<Boolean>,
    private val `$moves`: List<MoveView>,
    private val `$learnedState`: MutableState<Boolean?>,
    private val `$pendingMove`: MutableState<String?>,
    private val `$confirmOpen`: MutableState<Boolean>,
    private val `$focused`: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p1: Composer, p2: Int) {
        // $learnContext and the value inside $learnedState may be null. Neither is checked here,
        // so monDetailLearnSection must handle the null case.
        monDetailLearnSection(`$view`, `$metrics`, `$boldMetrics`, `$selected`, `$pressed`, `$isLearning`, `$rowHeight`, `$isEgg`,
            `$learnContext`, `$index`, `$tables`, `$colors`, `$itemUse`, `$dialogOpen`, `$noticeVisible`, `$moves`, `$learnedState`,
            `$pendingMove`, `$confirmOpen`, `$focused`, p1, p2)
    }
}
