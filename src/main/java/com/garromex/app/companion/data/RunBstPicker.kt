package com.garromex.app.companion.data

/** Adapts [RomRandomizer.Run.bst] to a plain `(Int) -> Int` lookup. */
internal class RunBstPicker(private val run: RomRandomizer.Run) : (Int) -> Int {
    /**
     * Each call goes straight to the run; this class keeps no state.
     */
    override fun invoke(dexNum: Int): Int = run.bst(dexNum)
}
