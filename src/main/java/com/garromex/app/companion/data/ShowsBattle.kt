package com.garromex.app.companion.data

/** Whether the view shows a battle: in battle, with the battlers read. */
val SnapshotView.showsBattle: Boolean
    get() = inBattle && (battlePlayer.isNotEmpty() || battleOpponent.isNotEmpty())
