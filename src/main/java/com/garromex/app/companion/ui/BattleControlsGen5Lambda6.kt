/*
 * Keeps a battle input, lists of MonView entries and a click callback so that a later call with
 * just a Composer and an Int forwards everything to battleControlsGen5Lambda6.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

/**
 * index is the only nullable field, and a null given at construction is passed through as null.
 */
class BattleControlsGen5Lambda6(val scale: G5, val monList: List<MonView>, val view: MonView, val otherList: List<Any>, val input: BattleInput, val flag: Boolean, val enabled: Boolean, val onClick: () -> Unit, val view1: MonView, val index: Int?, val index1: Int, val index2: Int) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        battleControlsGen5Lambda6(scale, monList, view, otherList, input, flag, enabled, onClick, view1, index, index1, index2, p1, p2)
    }
}
