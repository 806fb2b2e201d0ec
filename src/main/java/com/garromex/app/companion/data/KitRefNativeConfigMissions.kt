package com.garromex.app.companion.data

/** Looks up the [MissionTable] for a key via [kitRefNativeConfigMissions]. */
internal object KitRefNativeConfigMissions : (String) -> MissionTable by ::kitRefNativeConfigMissions
