/*
 * Holds a box title and number, the icon loader, text metrics, the box's mons and three slot
 * callbacks, and on a call with a Composer and an Int hands them to pcBoxesScreenLambda21.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.MonSave

/**
 * mons is a nullable list and is passed on as is, null included.
 */
internal class PcBoxesScreenKtExternalSyntheticLambda21(val title: String,
                                                        val box: Int,
                                                        val loader: MonIconLoader,
                                                        val metrics: GbaTextMetrics,
                                                        val mons: List<MonSave>?,
                                                        val onSelect: (Int) -> Unit,
                                                        val onMove: (Int) -> Unit,
                                                        val onRelease: (Int) -> Unit): Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = pcBoxesScreenLambda21(this.title, this.box, this.loader, this.metrics, this.mons, this.onSelect, this.onMove, this.onRelease, p1, p2)
}
