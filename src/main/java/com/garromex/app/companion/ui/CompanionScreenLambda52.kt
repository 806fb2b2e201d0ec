/*
 * Captures a flag, tab bar placement, tab list, selection callback, selected index and snapshot,
 * and forwards them unchanged to tabBarContent when Compose invokes this body.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.ui.theme.TabBarPlace

class CompanionScreenLambda52(
    private val flag: Boolean,
    private val place: TabBarPlace?,
    private val tabs: List<*>?,
    private val onSelect: Function1<String?, Unit?>?,
    private val index: Int,
    private val snapshot: SnapshotView?,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        tabBarContent(flag, place, tabs, onSelect, index, snapshot, composer, changed)
    }
}
