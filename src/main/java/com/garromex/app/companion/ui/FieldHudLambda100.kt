/*
 * Stores the values a menu sheet needs and, each time the content slot is invoked with a Modifier,
 * a Composer and an Int, forwards them together to menuSheetContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.SnapshotView

class FieldHudLambda100(
    val baseModifier: Modifier,
    val size: Float,
    val labels: Map<String, String>,
    val textMetrics: GbaTextMetrics,
    val onClick: () -> Unit,
    val view: SnapshotView,
    val ink: HudInk,
    val labelMetrics: GbaTextMetrics,
    val enabled: Boolean,
    val onDismiss: () -> Unit,
    val items: List<Button>,
    val title: String,
    val subtitle: String,
    val history: SnapshotStateList<String>,
    val padding: Float,
) : Function3<Modifier, Composer?, Int, Unit> {
    override fun invoke(
        modifierArg: Modifier,
        composerArg: Composer?,
        changedArg: Int,
    ) {
        // Arguments are positional: fields in declaration order, then the call's three arguments;
        // textMetrics and labelMetrics, onClick and onDismiss, title and subtitle share types, so
        // a reorder here or in the callee would swap them without a compile error.
        menuSheetContent(
            baseModifier,
            size,
            labels,
            textMetrics,
            onClick,
            view,
            ink,
            labelMetrics,
            enabled,
            onDismiss,
            items,
            title,
            subtitle,
            history,
            padding,
            modifierArg,
            composerArg,
            changedArg,
        )
    }
}
