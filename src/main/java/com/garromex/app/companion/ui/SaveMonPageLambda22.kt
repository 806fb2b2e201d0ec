/*
 * Binds a nullable MonSaveEditor, a SaveMon with its MonRef, box state, index and flag into a
 * (Composer, Int) -> Unit function object.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.MonSaveEditor
import com.garromex.app.companion.data.save.SaveMon

class SaveMonPageLambda22(
    val editor: MonSaveEditor?,
    val mon: SaveMon,
    val state: PcBoxesState,
    val ref: MonRef,
    val index: Int,
    val metrics: GbaTextMetrics,
    val flag: Boolean,
) : Function2<Composer, Int, Unit> {
    /**
     * A null editor is passed straight through and is not checked here.
     */
    override fun invoke(composer: Composer, changed: Int) { saveMonPageLambda22(editor, mon, state, ref, index, metrics, flag, composer, changed) }
}
