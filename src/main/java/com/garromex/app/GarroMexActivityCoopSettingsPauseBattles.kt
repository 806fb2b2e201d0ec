/*
 * A co-op settings hook that stops a CoopGameShutdown's battle and passes back the result of
 * stopBattle.
 */
package com.garromex.app

import com.garromex.app.companion.coop.CoopGameShutdown

internal fun CoopGameShutdown.coopSettingsPauseBattles(): Boolean = stopBattle()
