/*
 * Captures a width, LearnContext, ItemUse, view, index, OptionLook and two callbacks, and passes
 * them, followed by the Modifier, Composer and Int of each call, to learnOptionContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.SnapshotView

class FieldHudLambda75(
    val width: Float,
    val context: LearnContext,
    val itemUse: ItemUse,
    val view: SnapshotView,
    val index: Int,
    val look: OptionLook,
    val onPick: (HudButton) -> Unit,
    val onClick: () -> Unit,
) : Function3<Modifier, Composer?, Int, Unit> {
    override fun invoke(
        modifierArg: Modifier,
        composerArg: Composer?,
        changedArg: Int,
    ) {
        // The Modifier comes from each invocation rather than a captured field, so every call may
        // supply its own while the captured values stay fixed.
        learnOptionContent(
            width,
            context,
            itemUse,
            view,
            index,
            look,
            onPick,
            onClick,
            modifierArg,
            composerArg,
            changedArg,
        )
    }
}
