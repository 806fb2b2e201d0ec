package com.garromex.app.companion.data

/** Looks up the [GuideTables] for a key via [kitRefNativeConfigGuideTables]. */
internal object KitRefNativeConfigGuideTables : (String) -> GuideTables by ::kitRefNativeConfigGuideTables
