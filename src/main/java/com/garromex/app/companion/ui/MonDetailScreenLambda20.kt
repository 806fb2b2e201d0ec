/*
 * Adapts detailPageContent to the (Composer, Int) -> Unit shape that Compose uses for content
 * blocks. Nineteen values are fixed when the object is built and passed on unchanged at each call.
 * Eight of them are MutableState holders, so what is written through them is shared with every
 * other holder of the same objects.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.ui.theme.CellColors

/** Detail screen content with the screen's move and item state captured. */
internal class MonDetailScreenLambda20(
    private val view: MonView,
    private val sans: GbaTextMetrics,
    private val Mono: GbaTextMetrics,
    private val moveIndex: MutableState<Int?>,
    private val forget: MutableState<Boolean>,
    private val pickerSlot: Boolean,
    private val learn: LearnContext?,
    private val aside: Float,
    private val keyW: Int,
    private val colors: CellColors,
    private val tables: PokedexTables?,
    private val itemUse: ItemUse?,
    private val chosenMachine: MutableState<Boolean?>,
    private val chosenSpecies: MutableState<Int?>,
    private val relearned: List<Int>,
    private val pendingMove: MutableState<Boolean>,
    private val pendingItem: MutableState<Boolean>,
    private val noticeText: MutableState<String?>,
    private val noticeUsed: MutableState<Boolean>,
) : (Composer, Int) -> Unit {
    /**
     * The Composer and the flags Int come from the running composition. They go last, after the
     * captured values, in the order detailPageContent's parameters take.
     */
    override fun invoke(sheet: Composer, flags: Int) {
        // Every call passes the same captured objects. New values therefore reach the content only
        // through the MutableState fields, while the plain fields keep what they held at
        // construction.
        detailPageContent(
            view,
            sans,
            Mono,
            moveIndex,
            forget,
            pickerSlot,
            learn,
            aside,
            keyW,
            colors,
            tables,
            itemUse,
            chosenMachine,
            chosenSpecies,
            relearned,
            pendingMove,
            pendingItem,
            noticeText,
            noticeUsed,
            sheet,
            flags,
        )
    }
}
