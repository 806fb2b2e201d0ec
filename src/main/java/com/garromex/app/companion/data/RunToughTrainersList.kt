package com.garromex.app.companion.data

/** Adapts a [RomRandomizer.Run]'s move-info lookup used when listing tough trainers. */
internal class RunToughTrainersList(private val run: RomRandomizer.Run) : (Int) -> BestMoves.Move? {
    /**
     * Passes the run's result through unchanged, including null; nothing is kept here.
     */
    override fun invoke(moveId: Int): BestMoves.Move? = run.info(moveId)
}
