package com.garromex.app

/**
 * Reference to the activity's answer to the battle-retry prompt.
 */
fun answerBattleRetryAction(activity: GarroMexActivity): (Boolean) -> Unit { return activity::answerBattleRetry }
