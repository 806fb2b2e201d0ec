package com.garromex.app.companion.data

/** One row of the mission catalog, with the levels that decide when it is active, claimable or done. */
data class MissionRecord(
    val index: Int,
    val name: Long,
    val variable: Int,
    val activeAt: Int,
    val rewardAt: Int,
    val doneAt: Int,
    val person: Int,
    val mapsec: Int,
    val kind: Int,
    val data: Long,
    val place: Long = 0,
    val doneText: Long = 0,
    val subs: Long = 0,
    val subCount: Int = 0,
    /** Optional visibility flag; -1 = none. */
    val unlockFlag: Int = -1,
    /** Optional completion flag; -1 = none. */
    val doneFlag: Int = -1,
    val category: Int = 0,
) {
    companion object {
        const val KIND_TEXT = 0
        const val KIND_STAGES = 1
        const val KIND_STAT = 2
        const val KIND_COUNT = 3
        const val KIND_CHECKLIST = 4
        const val KIND_STORY = 5
    }

    /** State at a given variable level, or null if not yet active. A rewardAt of 0 means no reward stage. */
    fun stateAt(value: Int): MissionState? = when {
        // Below activeAt this yields null, never INACTIVE.
        value < activeAt -> null
        // Done is checked before reward, so a value at doneAt is DONE even though it also passes
        // rewardAt. Example: activeAt 2, rewardAt 5, doneAt 7 gives 4 ACTIVE, 5 REWARD, 7 DONE.
        value >= doneAt  -> MissionState.DONE
        rewardAt != 0 && value >= rewardAt -> MissionState.REWARD
        else -> MissionState.ACTIVE
    }

    val isStory: Boolean get() = kind == KIND_STORY
}
