package com.garromex.app.companion.coop.speed

/**
 * Drives the [CoopSpeed] machine each frame and keeps the shared speed
 * it derives.
 */
class CoopSpeedHook {
    /** The speed machine, or null when there is none. */
    @Volatile var speed: CoopSpeed? = null

    /** The shared engine speed from the last [step], or null. */
    @Volatile var shared: Float? = null
        private set

    /** Advance the speed machine one frame and take over its engine
     * speed into [shared]. Returns whether a shared speed just ended. */
    fun step(smartMode: Boolean, requested: Float, localSmartSlows: Boolean): Boolean {
        val speed = this.speed
        // The slowed flag sent to the partner comes from the local rules, not the shared speed.
        speed?.onFrame(SharedSpeedRules.localSlowedToSend(smartMode, requested, localSmartSlows))
        val wasEngaged = shared != null
        shared = speed?.engineSpeed
        // True only on the frame where shared goes from a value to null, e.g. a disconnect outside
        // a battle.
        return wasEngaged && shared == null
    }

    /** The speed to run at: the shared speed if any, else [solo]. */
    fun requested(solo: Float): Float = SharedSpeedRules.requested(shared, solo)

    /** Whether the run is slowed; null when there is no shared speed. */
    fun slowed(requested: Float, smartMode: Boolean, localSmartSlows: Boolean): Boolean? {
        // Read once so the null check and the use see the same value.
        val shared = this.shared
        return shared?.let {
            val speed = this.speed
            SharedSpeedRules.slowed(it, requested, smartMode, localSmartSlows, speed?.partnerSlowed == true)
        }
    }
}
