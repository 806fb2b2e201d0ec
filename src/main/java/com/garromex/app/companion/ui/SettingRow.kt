package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.SharedSetting

internal class SettingRow(
    val label: String,
    val value: String?,
    val badge: String? = null,
    val header: Boolean = false,
    val enabled: Boolean = true,
    val labelBadge: String? = null, // chip drawn after the label
    val labelIcon: (@Composable () -> Unit)? = null,
    /** Pixel size of the square label icon. */
    val iconPixels: Int = 0,
    val subtitle: String? = null,
    val keywords: String = "", // extra search terms beyond the label/value
    val opensPage: Boolean = false, // true = tapping opens a sub-page
    val featured: Boolean = false, // true = row is shown as a featured entry
    val slider: SettingSlider? = null, // non-null = this row shows a slider
    val labelWeight: Float? = null, // overrides the default label/value width split
    /** The `SharedSetting` this row writes, if any. */
    val setting: SharedSetting? = null,
    /** True if this row only applies when the running game supports it. */
    val requiresGameSupport: Boolean = false,
    /** Draw `subtitle` even when it would otherwise be hidden. */
    val alwaysSubtitle: Boolean = false,
    val onClick: () -> Unit,
) {
    /**
     * Arguments are passed by position in constructor order and only subtitle is replaced. A new
     * constructor parameter must be added here at the same position. This is not a data class, so
     * there is no generated copy().
     */
    fun withSubtitle(subtitle: String?): SettingRow = SettingRow(
        label, value, badge, header, enabled, labelBadge, labelIcon, iconPixels, subtitle, keywords, opensPage, featured, slider, labelWeight, setting, requiresGameSupport, alwaysSubtitle, onClick
    )

    /**
     * Same positional copy as withSubtitle, replacing only labelBadge. onClick and labelIcon stay
     * the same lambda instances.
     */
    fun withLabelBadge(labelBadge: String?): SettingRow = SettingRow(
        label, value, badge, header, enabled, labelBadge, labelIcon, iconPixels, subtitle, keywords, opensPage, featured, slider, labelWeight, setting, requiresGameSupport, alwaysSubtitle, onClick
    )
}
