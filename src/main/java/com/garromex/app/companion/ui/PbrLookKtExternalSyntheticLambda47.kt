/*
 * Captures the state of one battle-look entry: its page, label, index, slot and count, five
 * Boolean switches, the battle input, moves, party, two mons, two shared MutableState<Boolean>
 * holders and the confirm and cancel callbacks. Calling it with a layout scope, a Composer and an
 * Int forwards all nineteen fields, in declaration order, plus those three arguments to
 * pbrLookLambda47.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

/**
 * moves is a List<*>, so no element type is enforced here; expanded and pending are held by
 * reference, so a change made through them is seen by every holder of the same state.
 */
internal class PbrLookKtExternalSyntheticLambda47(val enabled: Boolean,
                                                  val page: PbrPage,
                                                  val label: String,
                                                  val selected: Boolean,
                                                  val index: Int,
                                                  val active: Boolean,
                                                  val input: BattleInput,
                                                  val moves: List<*>,
                                                  val party: List<MonView>,
                                                  val mon: MonView,
                                                  val showDetails: Boolean,
                                                  val slot: Int,
                                                  val target: MonView,
                                                  val expanded: MutableState<Boolean>,
                                                  val confirmed: Boolean,
                                                  val pending: MutableState<Boolean>,
                                                  val count: Int,
                                                  val onConfirm: () -> Unit,
                                                  val onCancel: () -> Unit): Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer, p3: Int) = pbrLookLambda47(this.enabled, this.page, this.label, this.selected, this.index, this.active, this.input, this.moves, this.party, this.mon, this.showDetails, this.slot, this.target, this.expanded, this.confirmed, this.pending, this.count, this.onConfirm, this.onCancel, p1, p2, p3)
}
