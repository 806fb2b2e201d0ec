package com.garromex.app.companion.data

/** One layer of the level-up popup: a jump level, plus the planned
 *  raises to it. */
data class LevelUpChoice(val level: Int, val planned: List<PlannedRaise>) {
    /**
     * Keeps the level but drops raises for slots outside the scope.
     */
    fun within(scope: LevelUpScope) = copy(planned = planned.filter { scope.takes(it.slot.isParty) })
}
