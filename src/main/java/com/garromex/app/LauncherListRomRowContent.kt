/*
 * Draws one ROM row by turning the list's two text metrics into row metrics and passing them to
 * the activity's RomRow.
 */
package com.garromex.app

import androidx.compose.runtime.Composable
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.libraryRowMetrics
import java.io.File

/** Content of one ROM row in the launcher list, with its rename and delete actions. */
internal class LauncherListRomRowContent(
    private val metrics: GbaTextMetrics,
    private val smallMetrics: GbaTextMetrics,
    private val activity: LibraryActivity,
    private val rom: File,
    private val onMain: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The returned pair is split into the row metrics and a second value; both go straight to
        // RomRow.
        val (padRowMetrics, ds) = libraryRowMetrics(metrics, smallMetrics)
        // Rename and delete only store rom in the activity's renaming or deleting field.
        activity.RomRow(rom, padRowMetrics, ds,
            onRename = { activity.renaming = rom },
            onDelete = { activity.deleting = rom },
            cardIcon = activity.launcherListCard(rom),
            onMain = onMain)
    }
}
