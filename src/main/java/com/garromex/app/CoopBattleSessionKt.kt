/*
 * Holds private millisecond timing constants for coop spot, status and stop waits.
 */
@file:JvmName("CoopBattleSessionKt")

package com.garromex.app

private const val SPOTS_MS = 250L
private const val STATUS_MS = 1000L
private const val STOP_WAIT_MS = 2_500L
