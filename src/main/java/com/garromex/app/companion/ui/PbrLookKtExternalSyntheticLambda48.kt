/*
 * Holds the inputs for one battle-look entry (a mon and its target, the battle input, party,
 * moves, index, slot, columns and rows, a Modifier, enabled and selected switches, and click and
 * long-click callbacks) and, when called with a Composer and an Int, passes them in declaration
 * order with those two arguments to pbrLookLambda48.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

/**
 * Building this object calls neither callback; the fields are public vals, readable from outside.
 */
internal class PbrLookKtExternalSyntheticLambda48(val mon: MonView,
                                                  val input: BattleInput,
                                                  val index: Int,
                                                  val modifier: Modifier,
                                                  val enabled: Boolean,
                                                  val onClick: () -> Unit,
                                                  val onLongClick: () -> Unit,
                                                  val selected: Boolean,
                                                  val moves: List<*>,
                                                  val target: MonView,
                                                  val party: List<MonView>,
                                                  val slot: Int,
                                                  val columns: Int,
                                                  val rows: Int): Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = pbrLookLambda48(this.mon, this.input, this.index, this.modifier, this.enabled, this.onClick, this.onLongClick, this.selected, this.moves, this.target, this.party, this.slot, this.columns, this.rows, p1, p2)
}
