package com.garromex.app.companion.ui

import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.hasData

/** The field HUD shows only when enabled, not in portrait, on the field, with
 *  data, on a supported game, outside battle and while nothing blocks it. */
fun fieldHudShown(enabled: Boolean, portrait: Boolean, onField: Boolean, snapshot: SnapshotView): Boolean =
    enabled && !portrait && onField && snapshot.hasData && !snapshot.unsupported && !snapshot.inBattle && snapshot.blocked == null
