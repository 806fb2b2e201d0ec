/*
 * Captures the slots, offsets, sizes and extras IntArrays with index, count, flag, state and a
 * MonRef, and passes them on at each Composer call.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.MonRef

class SaveMonPageLambda38(
    val metrics: GbaTextMetrics,
    val slots: IntArray,
    val flag: Boolean,
    val index: Int,
    val count: Int,
    val offsets: IntArray,
    val sizes: IntArray,
    val state: PcBoxesState,
    val ref: MonRef,
    val extras: IntArray,
) : Function2<Composer, Int, Unit> {
    /**
     * The arrays are passed by reference, so later writes to them are visible to the callee.
     */
    override fun invoke(composer: Composer, changed: Int) { saveMonPageLambda38(metrics, slots, flag, index, count, offsets, sizes, state, ref, extras, composer, changed) }
}
