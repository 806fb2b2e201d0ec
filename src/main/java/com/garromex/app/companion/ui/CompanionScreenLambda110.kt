/*
 * Holds the captured arguments for a composable body and forwards them, unchanged and in
 * declaration order, to battleMonContent whenever Compose invokes it with a Composer and change
 * mask.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.SnapshotView

/**
 * Every field is set once here and only read by invoke; because invoke passes them by position,
 * reordering these parameters changes which value battleMonContent receives, and same-typed
 * neighbours such as slotA, slotB and slotE would still compile.
 */
class CompanionScreenLambda110(
    private val active: Boolean,
    private val mon: MonView?,
    private val snapshot: SnapshotView?,
    private val battle: Boolean,
    private val opensOnButtons: Boolean,
    private val seenFoes: SnapshotStateList<Int>,
    private val selectedIndex: Int,
    private val selectedLabel: String?,
    private val enabled: Boolean,
    private val items: List<*>,
    private val focusSeen: SnapshotStateList<Int>,
    private val entries: List<*>,
    private val count: Int,
    private val title: String?,
    private val settings: CompanionSettings?,
    private val slotA: MutableState<Boolean?>?,
    private val slotB: MutableState<Boolean?>?,
    private val slotC: MutableState<*>?,
    private val slotD: MutableState<*>?,
    private val slotE: MutableState<Boolean?>?,
) : Function2<Composer, Int, Unit> {
    /**
     * composer and changed are appended after the captured values, matching the trailing
     * parameters Compose adds to composable functions.
     */
    override fun invoke(composer: Composer, changed: Int) {
        battleMonContent(
            active, mon, snapshot, battle, opensOnButtons, seenFoes, selectedIndex, selectedLabel, enabled,
            items, focusSeen, entries, count, title, settings, slotA, slotB, slotC, slotD, slotE,
            composer, changed,
        )
    }
}
