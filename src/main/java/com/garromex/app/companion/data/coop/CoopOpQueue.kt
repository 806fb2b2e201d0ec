package com.garromex.app.companion.data.coop

/**
 * Paces the queued changes down into the core.
 *
 * A change waits until the game is on a free field and is then written once; the queue gives up on everything it
 * holds when no change has landed for [PATIENCE_MS].
 */
class CoopOpQueue(
    private val core: CoopCore,
    /** The backup taken before the first save; false means the save does not happen. */
    private val beforeSave: () -> Boolean,
    private val notice: (String) -> Unit,
    private val log: (String) -> Unit,
    private val now: () -> Long,
    /** Told each finished op and the core's result. */
    private val onDone: (CoopOp, Int) -> Unit = { _, _ -> },
) {
    private val ops = ArrayDeque<CoopOp>()
    // Cached prize for the change at the front, so a prize that answers RETRY pays the same amount
    // without asking the core again.
    private var money: Int? = null
    // The backup runs at most once per load; a failed one is tried again by a later Save in the
    // same list.
    private var backedUp = false
    private var progressAt = 0L

    /** Trainers this queue has seen as already beaten, so no prize is paid for them. */
    private val beaten = HashSet<Int>()
    private var changed = false

    val empty: Boolean get() = ops.isEmpty()

    /** Replace the queue with [list] and start the stall clock. */
    fun load(list: List<CoopOp>) {
        ops.clear()
        ops.addAll(list)
        money = null
        backedUp = false
        progressAt = now()
        // A list with a trainer flag saves only once something is written; any other list always saves.
        changed = list.none { it is CoopOp.TrainerFlag }
        // Beaten trainers are remembered only within one loaded list.
        beaten.clear()
    }

    /** Put one change on the end of the queue and restart the stall clock. */
    fun append(op: CoopOp) {
        // Keeps changed, backedUp and beaten, so the appended op belongs to the current load's
        // save.
        ops.addLast(op)
        progressAt = now()
    }

    // Leaves changed, backedUp and beaten as they are; only load resets them.
    fun clear() {
        ops.clear()
        money = null
    }

    /** One tick's work: write the next change if the game is on the field. A change answered with [RETRY] stays at
     *  the front; any other answer drops it. When nothing has landed for [PATIENCE_MS], the whole queue is dropped. */
    fun step() {
        val op = ops.firstOrNull() ?: return
        // Checked before the free-field test, so a game that never reaches the field still gives
        // up. With progressAt 1_000, the queue is dropped at now 61_001 but not at 61_000.
        if (now() - progressAt > PATIENCE_MS) {
            log("gave up on ${ops.size} changes after 60 s")
            notice(CoopNotices.CHANGES_DROPPED)
            clear()
            return
        }
        if (!core.onFreeField()) return
        val result = run(op)
        // A retry does not restart the stall clock, so endless retries still reach PATIENCE_MS.
        if (result == RETRY) return
        ops.removeFirst()
        money = null // one read's worth of money only pays the change it was read for
        progressAt = now()
        onDone(op, result)
    }

    /**
     * Runs one change and returns the core's result. [RETRY] keeps the change at the front; every other result
     * drops it.
     */
    private fun run(op: CoopOp): Int = when (op) {
        is CoopOp.WriteMon -> core.writePartyMon(op.slot, op.mon).also { r ->
            if (r == 0) log("write slot ${op.slot} refused")
            else if (r > 0) changed = true
        }
        is CoopOp.GiveMon -> core.giveMon(op.mon).also { r ->
            if (r == 2) notice(CoopNotices.NO_ROOM)
            else if (r >= 0) changed = true
        }
        is CoopOp.RemoveItem -> core.removeItem(op.item, op.count).also { if (it == 1) changed = true }
        is CoopOp.TrainerFlag -> when (val r = core.setTrainerFlag(op.trainerId)) {
            1 -> { changed = true; r } // wrote
            0, ALREADY -> { beaten.add(op.trainerId); r } // no prize is paid for this trainer
            else -> r
        }
        is CoopOp.Prize -> when {
            // This trainer counts as already beaten here, so it pays no prize.
            op.trainerId in beaten ->
                1.also { log("trainer ${op.trainerId} already beaten here: no prize") }
            else -> prize(op.trainerId, op.single).also { if (it == 1) changed = true }
        }
        CoopOp.WhiteOut -> core.whiteOut().also { if (it > 0) changed = true }
        is CoopOp.Evolve -> core.evolve(op.slot).also { if (it == 1) changed = true }
        // Nothing written is nothing to save.
        CoopOp.Save -> if (!changed) 1.also { log("nothing changed: no save") } else save()
    }

    private fun prize(trainerId: Int, single: Boolean): Int {
        val amount = money ?: core.prize(trainerId, single).also { money = it }
        // A negative amount drops the prize with result 0 and never calls addMoney.
        if (amount < 0) {
            log("prize for trainer $trainerId refused")
            return 0
        }
        return core.addMoney(amount)
    }

    private fun save(): Int {
        if (!backedUp) {
            // The backup has to succeed before the first save; without it the Save op is dropped
            // with result 0.
            backedUp = beforeSave()
            if (!backedUp) {
                notice(CoopNotices.SAVE_FAILED)
                return 0
            }
        }
        val r = core.saveGame()
        // RETRY (-1) stays queued without a notice; only -2 and 0 tell the player.
        if (r == -2 || r == 0) notice(CoopNotices.SAVE_FAILED)
        return r
    }

    private companion object {
        /** The core's answer for a trainer flag that marks the trainer as already beaten. */
        const val ALREADY = 2
        /** How long the queue waits without progress before it gives up. */
        const val PATIENCE_MS = 60_000L
        /** A result that keeps the change at the front to be tried again. */
        const val RETRY = -1
    }
}
