package com.garromex.app

import androidx.compose.runtime.State
import com.garromex.app.companion.data.SnapshotView

// Drop bottom focus on a one-screen game once it is off the field or in battle.
internal suspend fun hideBottomFocusWhenAway(
    focused: Boolean,
    activity: GarroMexActivity,
    onField: State<Boolean>,
    snap: State<SnapshotView>,
) {
    // Two-screen games keep bottom focus; a battle drops it even while on the field.
    if (focused && !activity.twoScreenGame &&
        (!onField.value || snap.value.inBattle)
    ) activity.setBottomFocus(false)
}
