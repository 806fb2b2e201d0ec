/*
 * Packs every argument of companionSettingsScreenBody into one object and replays them on each
 * invoke, together with the Composer and int the caller supplies. This lets the screen body be
 * handed over as a single function value with the Composer-and-int shape that Compose uses.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.data.KitView

class CompanionSettingsScreenLambda76(
    private val settings: CompanionSettings,
    private val items: List<GameSettingsFile.Item>,
    private val onChange: (GameSettingsFile.Item) -> Unit,
    private val title: String,
    private val state: SettingsUiState,
    private val enabled: Boolean,
    private val subtitle: String?,
    private val kit: KitView?,
    private val onAction: (() -> Unit)?,
    private val selected: Boolean,
    private val options: List<com.garromex.app.companion.ui.theme.FontChoice>,
    private val content: @Composable (() -> Unit)?,
    private val onSelect: (String) -> Unit,
    private val index: Int,
    private val count: Int,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The fields go to the body in their declared order, and p1 and p2 are appended last and
        // passed through unchanged.
        companionSettingsScreenBody(settings,items,onChange,title,state,enabled,subtitle,kit,onAction,selected,options,content,onSelect,index,count,flags,p1,p2)
    }
}
