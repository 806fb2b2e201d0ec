/*
 * Captures the text metrics, glyph, selected and enabled flags, tint and icon, and replays them
 * into tabIconContent each time Compose invokes this body.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class CompanionScreenLambda138(
    private val metrics: GbaTextMetrics?,
    private val glyph: ModernGlyph?,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val tint: Long,
    private val icon: TabIcons.TabIcon?,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        tabIconContent(metrics, glyph, selected, enabled, tint, icon, composer, changed)
    }
}
