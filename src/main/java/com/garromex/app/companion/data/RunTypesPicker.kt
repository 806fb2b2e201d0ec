package com.garromex.app.companion.data

/** Adapts [RomRandomizer.Run.types] to a plain `(Int) -> Set<Int>` lookup. */
internal class RunTypesPicker(private val run: RomRandomizer.Run) : (Int) -> Set<Int> {
    /**
     * Each call goes straight to the run; no set is kept here.
     */
    override fun invoke(dexNum: Int): Set<Int> = run.types(dexNum)
}
