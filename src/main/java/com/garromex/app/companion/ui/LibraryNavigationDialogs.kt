/*
 * Renders whichever library dialog the coordinator currently has open, reading its query, sort and
 * layout and routing selections and dismissals back to the coordinator.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import com.garromex.app.companion.LibraryCoordinator
import com.garromex.app.companion.LibraryCoordinator.Dialog
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.LibrarySort
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.i18n.tr

@Composable
internal fun LibraryNavigationDialogs(
    library: LibraryCoordinator,
    m: GbaTextMetrics,
    small: GbaTextMetrics
) {
    // Only one dialog can show at a time, because the choice comes from the single library.dialog
    // value.
    when (library.dialog) {
        Dialog.SEARCH -> LibrarySearchDialog(
            library.query,
            library::search,
            m,
            small,
            { library.dismiss(Dialog.SEARCH) },
        )

        Dialog.SORT -> OptionSelector(
            tr("SORT BY"),
            LibrarySort.entries.toList(),
            library.sort,
            { tr(it.label) },
            m,
            library::selectSort,
            { library.dismiss(Dialog.SORT) },
        )

        // Immersive layouts get a badge from NewFeatures under the "library_views" key, and other
        // layouts pass null.
        Dialog.LAYOUT -> OptionSelector(
            tr("LIBRARY VIEW"),
            LibraryLayout.entries.toList(),
            library.layout,
            { tr(it.label) },
            m,
            library::selectLayout,
            { library.dismiss(Dialog.LAYOUT) },
            { if (it.immersive) NewFeatures.badge("library_views") else null },
        )

        // When no dialog is open, nothing is composed.
        null -> Unit
    }
}
