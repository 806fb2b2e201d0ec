package com.garromex.app.companion.data

/** Looks up the [PartyMonLayout] for a key via [kitRefNativeConfigPartyMonLayout]. */
internal object KitRefNativeConfigPartyMonLayout : (String) -> PartyMonLayout by ::kitRefNativeConfigPartyMonLayout
