package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tr

// Floor-map grid helpers: cell to canvas position, and whether a cell has been seen.

private fun pmdFloorMapAt(
    x: Int,
    y: Int,
    origin: IntArray,
    scale: Float,
    baseX: Float,
    baseY: Float,
): androidx.compose.ui.geometry.Offset = androidx.compose.ui.geometry.Offset(
    baseX + ((x - origin[0]) * scale),
    baseY + ((y - origin[1]) * scale),
)

private fun pmdFloorMapSeen(
    x: Int,
    y: Int,
    w: Int,
    h: Int,
    cells: ByteArray,
): Boolean {
    // Out-of-range cells count as unseen; the x check also matters because an x past the row width
    // would otherwise read the next row.
    if (x < 0 || x >= w || y < 0 || y >= h) return false
    // Cells are row-major, so with w = 10 the cell (3, 2) is index 23.
    val v = cells[(y * w) + x].toInt()
    // Only values 1 and 2 count as seen; any other value reads as unseen.
    return v == 1 || v == 2
}

/** PMD rescue jobs. Taken jobs, the bulletin board and, when present, the
 * outlaw board, listed in one scrolling PMD window. Pure presentation over
 * the snapshot's `pmd` block. */
@Composable
public fun PmdJobsScreen(snapshot: SnapshotView, modifier: Modifier = Modifier) {
    // Without a pmd block the screen draws nothing.
    val pmd = snapshot.pmd ?: return
    val m = rememberGbaTextMetrics()
    val lead = rememberGbaTextMetrics(1f)
    PmdWindow(modifier = modifier.fillMaxSize(), metrics = lead) {
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .dpadScroll(
                    scroll,
                    RectangleShape,
                    lead.lineHeight * 3,
                )
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PmdJobsTitle(tr("JOB LIST"), if (pmd.jobs.isEmpty()) tr("No jobs taken") else null, lead)
            pmd.jobs.forEach { PmdJobRow(it, m, lead) }
            Spacer(modifier = Modifier.height(8.dp))
            PmdJobsTitle(tr("BULLETIN BOARD"), if (pmd.board.isEmpty()) tr("Nothing posted") else null, lead)
            pmd.board.forEach { PmdJobRow(it, m, lead) }
            val outlaws = pmd.outlaws
            // A null outlaw board hides the whole section, while an empty one still shows its
            // title with the empty note.
            if (outlaws != null) {
                Spacer(modifier = Modifier.height(8.dp))
                PmdJobsTitle(tr("OUTLAW BOARD"), if (outlaws.isEmpty()) tr("Nothing posted") else null, lead)
                outlaws.forEach { PmdJobRow(it, m, lead) }
            }
        }
    }
}

@Composable
private fun PmdJobsTitle(title: String, emptyNote: String?, m: GbaTextMetrics) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The title takes the spare width, so the empty note sits at the row's end.
        PmdText(title, m, PmdColors.FLOOR_LABEL, Modifier.weight(1f))
        emptyNote?.let { PmdText(it, m, PmdColors.MUTED) }
    }
}
