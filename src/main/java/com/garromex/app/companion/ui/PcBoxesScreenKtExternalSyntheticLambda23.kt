/*
 * Holds the inputs for one entry of the box screen: its optional MonSave, text metrics, icon
 * loader, Modifier, index, label, columns and rows and the select, move and release callbacks; a
 * call with a Composer and an Int passes them unchanged, in declaration order, to
 * pcBoxesScreenLambda23.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.save.MonSave

/**
 * save may be null and is forwarded as null; each callback takes one Int.
 */
internal class PcBoxesScreenKtExternalSyntheticLambda23(val save: MonSave?,
                                                        val metrics: GbaTextMetrics,
                                                        val loader: MonIconLoader,
                                                        val modifier: Modifier,
                                                        val index: Int,
                                                        val label: String,
                                                        val onSelect: (Int) -> Unit,
                                                        val onMove: (Int) -> Unit,
                                                        val onRelease: (Int) -> Unit,
                                                        val columns: Int,
                                                        val rows: Int): Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = pcBoxesScreenLambda23(this.save, this.metrics, this.loader, this.modifier, this.index, this.label, this.onSelect, this.onMove, this.onRelease, this.columns, this.rows, p1, p2)
}
