package com.garromex.app.companion.data

/** Looks up the [BattleMonLayout] for a key via [kitRefNativeConfigBattleMonLayout]. */
internal object KitRefNativeConfigBattleMonLayout : (String) -> BattleMonLayout by ::kitRefNativeConfigBattleMonLayout
