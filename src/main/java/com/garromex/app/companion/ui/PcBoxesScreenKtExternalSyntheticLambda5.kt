/*
 * Holds a PcBoxesState with a title, text metrics, icon and sprite loaders, a compact switch, a
 * box number, columns and rows, and back, help, save, load and select callbacks; invoking it with
 * a Composer and an Int forwards all fourteen, in declaration order, plus those two arguments to
 * pcBoxesScreenLambda5.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

/**
 * onBack takes no argument here, unlike the Int-taking onBack of the box-view holders; onSelect
 * alone receives an Int.
 */
internal class PcBoxesScreenKtExternalSyntheticLambda5(val state: PcBoxesState,
                                                       val title: String,
                                                       val metrics: GbaTextMetrics,
                                                       val onBack: () -> Unit,
                                                       val onHelp: () -> Unit,
                                                       val compact: Boolean,
                                                       val loader: MonIconLoader,
                                                       val spriteLoader: MonSpriteLoader,
                                                       val onSave: () -> Unit,
                                                       val onLoad: () -> Unit,
                                                       val onSelect: (Int) -> Unit,
                                                       val box: Int,
                                                       val columns: Int,
                                                       val rows: Int): Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = pcBoxesScreenLambda5(this.state, this.title, this.metrics, this.onBack, this.onHelp, this.compact, this.loader, this.spriteLoader, this.onSave, this.onLoad, this.onSelect, this.box, this.columns, this.rows, p1, p2)
}
