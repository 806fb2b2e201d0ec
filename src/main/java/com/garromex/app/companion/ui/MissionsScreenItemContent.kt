/*
 * Draws one entry of the missions lazy list. It looks up the mission at the list index, works out
 * whether that mission is the open one and whether a divider follows, and hands MissionRow a
 * remembered toggle callback.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.Mission
import com.garromex.app.companion.data.MissionLog

class MissionsScreenItemContent(private val items: List<Mission>, private val log: MissionLog, private val metrics: GbaTextMetrics, private val small: GbaTextMetrics, private val list: List<Mission>, private val openDelegate: MutableState<Int?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope, index: Int, composer: androidx.compose.runtime.Composer, changed: Int) {
        var dirty = changed
        // When the caller left the scope's change bits (mask 6) unknown, ask the composer and
        // record changed (4) or unchanged (2).
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        // The same check for the index, in bits 0x30: 32 means changed and 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Neither the scope nor the index changed: keep the previous composition.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val mission = items[index]
        composer.startReplaceGroup(422881958)
        val open = openDelegate.value == mission.index
        // Uses equality with the last mission of list, so only a mission equal to that last one
        // gets no divider; last() throws if list is empty.
        val needsDivider = mission != list.last()
        // The toggle is rebuilt only when the holder or the mission instance changed, or when
        // nothing is remembered yet, so MissionRow keeps the same callback across recompositions.
        val invalid = composer.changed(openDelegate) or composer.changedInstance(mission)
        var onToggle = composer.rememberedValue()
        if (invalid || onToggle === Composer.Empty) {
            onToggle = MissionOpenToggle(mission, openDelegate)
            composer.updateRememberedValue(onToggle)
        }
        // 0 leaves the parameter comparison to MissionRow itself.
        MissionRow(log, mission, metrics, small, open, needsDivider, onToggle as () -> Unit, composer, 0)
        composer.endReplaceGroup()
    }
}
