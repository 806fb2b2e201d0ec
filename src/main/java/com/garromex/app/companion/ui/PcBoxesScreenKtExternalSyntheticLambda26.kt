/*
 * Holds the inputs for one box view: a title and subtitle with their own title and body metrics,
 * the box number, a MonSave, the list of mons, the icon loader, and back, drop, select, move and
 * release callbacks; calling it with a Composer and an Int forwards all of them, in declaration
 * order, to pcBoxesScreenLambda26.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.MonSave

/**
 * mons is non-null but may hold null entries; onBack takes an Int, and onDrop a source and a
 * destination Int.
 */
internal class PcBoxesScreenKtExternalSyntheticLambda26(val title: String,
                                                        val titleMetrics: GbaTextMetrics,
                                                        val bodyMetrics: GbaTextMetrics,
                                                        val subtitle: String,
                                                        val onBack: (Int) -> Unit,
                                                        val box: Int,
                                                        val save: MonSave,
                                                        val onDrop: (src: Int, dst: Int) -> Unit,
                                                        val mons: List<MonSave?>,
                                                        val loader: MonIconLoader,
                                                        val onSelect: (Int) -> Unit,
                                                        val onMove: (Int) -> Unit,
                                                        val onRelease: (Int) -> Unit): Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = pcBoxesScreenLambda26(this.title, this.titleMetrics, this.bodyMetrics, this.subtitle, this.onBack, this.box, this.save, this.onDrop, this.mons, this.loader, this.onSelect, this.onMove, this.onRelease, p1, p2)
}
