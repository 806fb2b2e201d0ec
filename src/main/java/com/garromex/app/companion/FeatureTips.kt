package com.garromex.app.companion

/** Feature tips: one shared scheduler and which tips can show right now. */
object FeatureTips {
    /** Which tips the running game can show now. */
    @Volatile
    internal var available: (TipId) -> Boolean = { false }

    /**
     * This stays null until init, and until then used and moment do nothing.
     */
    @Volatile
    var scheduler: TipScheduler? = null
        private set

    /** Creates the scheduler on the first call; later calls return it. */
    fun init(store: TipStore, enabled: Boolean): TipScheduler =
        scheduler ?: TipScheduler(store, { available(it) })
            .apply { this.enabled = enabled; scheduler = this }

    /** Ends a game: no tip is available, the current one times out and the state is saved. */
    fun endGame() {
        // The scheduler's lambda reads this field on every call, so the reset takes effect at
        // once.
        available = { false }
        scheduler?.let { s ->
            s.current?.let { s.timedOut(it) }
            s.save()
        }
    }

    /** Tells the scheduler a feature was used, or that its moment came. */
    fun used(tip: TipId) = scheduler?.used(tip)
    fun moment(tip: TipId) = scheduler?.moment(tip)
}
