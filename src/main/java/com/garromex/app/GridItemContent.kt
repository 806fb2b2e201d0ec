/*
 * Draws one library grid cell by taking the file at the given index and passing it, with both text
 * metrics, to the activity's RomTile. The rename and delete callbacks do nothing but store that
 * file in the activity's renaming or deleting field, so whatever reads those fields does the
 * follow-up.
 */
package com.garromex.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.garromex.app.companion.ui.GbaTextMetrics

import java.io.File

private class GridItemContent(
    private val items: List<File>,
    private val activity: LibraryActivity,
    private val metrics: GbaTextMetrics,
    private val small: GbaTextMetrics,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val file = items[index]
        activity.RomTile(
            file, metrics, small,
            onRename = { activity.renaming = file },
            onDelete = { activity.deleting = file },
            card = activity.launcherListCard(file),
        )
    }
}
