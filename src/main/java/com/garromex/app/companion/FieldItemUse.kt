package com.garromex.app.companion

import com.garromex.app.companion.data.BoxSwapResult
import com.garromex.app.companion.data.CenterResult
import com.garromex.app.companion.data.FlashResult
import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.MoveOrderResult
import com.garromex.app.companion.data.PartyTargets

/** Turns a field action's "not now" answer into "in battle"; every other answer is returned unchanged. */
@Suppress("UNCHECKED_CAST")
fun <T> fieldActionBattleResult(out: T): T = when {
    // copy changes only the result and keeps every other field.
    out is ItemUseOutcome && out.result == ItemUseResult.NOT_NOW -> out.copy(ItemUseResult.IN_BATTLE) as T
    out is PartyTargets && out.result == ItemUseResult.NOT_NOW -> out.copy(ItemUseResult.IN_BATTLE) as T
    out is FlyTargets && out.result == FlyResult.NOT_NOW -> out.copy(FlyResult.IN_BATTLE) as T
    // Plain result values are swapped whole rather than copied.
    out is BoxSwapResult && out == BoxSwapResult.NOT_NOW -> BoxSwapResult.IN_BATTLE as T
    out is FlyResult && out == FlyResult.NOT_NOW -> FlyResult.IN_BATTLE as T
    out is CenterResult && out == CenterResult.NOT_NOW -> CenterResult.IN_BATTLE as T
    out is FlashResult && out == FlashResult.NOT_NOW -> FlashResult.IN_BATTLE as T
    out is MoveOrderResult && out == MoveOrderResult.NOT_NOW -> MoveOrderResult.IN_BATTLE as T
    else -> out
}
