package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.garromex.app.companion.data.SnapshotView

/**
 * One self-contained mount for the customize wizard and its live preview: it provides Back and the
 * overlay stack, draws a backdrop, and picks a layout from the available space.
 *
 * The aspect ratio decides the layout: a wide area gets [CustomizeLayout.SIDE], a tall one
 * [CustomizeLayout.STACKED], unless [wizardOnly] asks for [CustomizeLayout.WIZARD_ONLY].
 */
@Composable
internal fun CustomizeHost(
    wizard: CustomizeWizard,
    snapshot: SnapshotView,
    solidBackground: Boolean,
    back: CompanionBack,
    overlays: OverlayStack,
    onClose: () -> Unit,
    wizardOnly: Boolean = false,
    /** Passed through to [CustomizePreview]; null when the caller has none. */
    itemNames: ((Int) -> String)? = null,
) {
    // Back and the overlay stack are provided above the whole tree, so the wizard and its preview
    // read the same instances.
    CompositionLocalProvider(
        LocalCompanionBack provides back,
        LocalOverlayStack provides overlays,
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Translucent scrim over whatever is behind, or the app's own backdrop.
            if (solidBackground) {
                Box(Modifier.fillMaxSize().background(Color(0xD8101318)))
            } else {
                AppBackdrop()
            }
            // Tall screens get the stacked layout; wide ones keep the panels side by side.
            val layout = when {
                // Checked first, so wizardOnly wins over any screen shape.
                wizardOnly -> CustomizeLayout.WIZARD_ONLY
                // The >= sends a square area to SIDE: 600 by 600 dp counts as wide.
                maxWidth >= maxHeight -> CustomizeLayout.SIDE
                else -> CustomizeLayout.STACKED
            }
            CustomizeScreen(
                wizard,
                layout,
                { modifier, previewFocused ->
                    Box(modifier) {
                        SidePanelCompanion {
                            // The preview fills the slot that CustomizeScreen sizes through
                            // modifier, and previewFocused comes from the screen, not from this
                            // host.
                            CustomizePreview(wizard, snapshot, Modifier.fillMaxSize(), previewFocused, itemNames)
                        }
                    }
                },
                onClose,
            )
        }
    }
}
