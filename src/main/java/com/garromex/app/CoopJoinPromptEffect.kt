package com.garromex.app

import com.garromex.app.companion.ui.CoopJoinPromptState
import com.garromex.app.companion.ui.coopJoinAskText

// React to a pending co-op join prompt: on a one-screen game the companion window is closed,
// otherwise the join question is shown on the HUD for 3 s.
internal suspend fun coopJoinPromptEffect(
    join: CoopJoinPromptState?,
    oneScreen: Boolean,
    activity: GarroMexActivity,
) {
    // A null prompt means nothing is pending, so the window and HUD stay untouched.
    if (join == null) return
    if (oneScreen) activity.closeCompanionWindow()
    else activity.showHud(coopJoinAskText(join), 3000L)
}
