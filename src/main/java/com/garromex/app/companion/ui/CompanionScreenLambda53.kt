/*
 * Follows the same forwarding pattern as the plain tab bar wrapper but also carries a Boolean
 * State and its change callback to tabBarWithToggleContent. Here onSelect comes before tabs, the
 * reverse of CompanionScreenLambda52, so take care when copying calls between them.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.ui.theme.TabBarPlace

class CompanionScreenLambda53(
    private val flag: Boolean,
    private val place: TabBarPlace?,
    private val onSelect: Function1<String?, Unit?>?,
    private val tabs: List<*>?,
    private val state: State<Boolean?>?,
    private val onChange: Function1<Boolean?, Unit?>?,
    private val index: Int,
    private val snapshot: SnapshotView?,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        tabBarWithToggleContent(flag, place, onSelect, tabs, state, onChange, index, snapshot, composer, changed)
    }
}
