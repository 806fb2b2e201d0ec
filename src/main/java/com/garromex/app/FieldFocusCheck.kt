package com.garromex.app

import androidx.compose.runtime.State
import com.garromex.app.companion.data.SnapshotView

/**
 * Drops the bottom focus on non-NDS ROMs when the player leaves the field or
 * enters a battle.
 */
fun fieldFocusCheck(focused: Boolean, activity: GarroMexActivity, onFieldDelegate: State<Boolean>, snapDelegate: State<SnapshotView>) { if (focused && !activity.romIsNds && (!onFieldDelegate.value || snapDelegate.value.inBattle)) activity.setBottomFocus(false) }
