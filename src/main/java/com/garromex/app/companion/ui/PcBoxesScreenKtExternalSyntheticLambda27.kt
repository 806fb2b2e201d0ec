/*
 * Bundles a MonSave, a box number, title and body metrics, the icon loader, a Modifier, a title,
 * columns and rows, an Int named flags, and back, select, move, release and drop callbacks; a call
 * with a Composer and an Int passes all fifteen fields, in declaration order, plus those arguments
 * to pcBoxesScreenLambda27.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.save.MonSave

/**
 * save is non-null here; select, move and release each take a slot Int, while onDrop takes source
 * and destination together in one call.
 */
internal class PcBoxesScreenKtExternalSyntheticLambda27(val save: MonSave,
                                                        val box: Int,
                                                        val onBack: (Int) -> Unit,
                                                        val titleMetrics: GbaTextMetrics,
                                                        val bodyMetrics: GbaTextMetrics,
                                                        val loader: MonIconLoader,
                                                        val modifier: Modifier,
                                                        val title: String,
                                                        val onSelect: (slot: Int) -> Unit,
                                                        val onMove: (slot: Int) -> Unit,
                                                        val onRelease: (slot: Int) -> Unit,
                                                        val onDrop: (src: Int, dst: Int) -> Unit,
                                                        val columns: Int,
                                                        val rows: Int,
                                                        val flags: Int): Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = pcBoxesScreenLambda27(this.save, this.box, this.onBack, this.titleMetrics, this.bodyMetrics, this.loader, this.modifier, this.title, this.onSelect, this.onMove, this.onRelease, this.onDrop, this.columns, this.rows, this.flags, p1, p2)
}
