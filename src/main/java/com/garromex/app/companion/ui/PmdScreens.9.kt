package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.PmdJob
import com.garromex.app.companion.data.pmdFloorName
import com.garromex.app.companion.data.speciesName

/**
 * The separator height comes from metrics; both text rows use textMetrics.
 */
@Composable
private fun PmdJobRow(job: PmdJob, metrics: GbaTextMetrics, textMetrics: GbaTextMetrics) {
    val gába = gbaPixelPx(LocalDensity.current)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Separator line along the bottom edge, one GBA pixel thick
        Canvas(modifier = Modifier.fillMaxWidth().height(metrics.u * 2)) {
            // Falls back to the text colour when FRAME has fewer than two entries, so the
            // separator still draws.
            val edge = PmdColors.FRAME.getOrNull(1)?.first ?: PmdColors.TEXT
            drawRect(
                color = edge,
                topLeft = Offset(0f, size.height - gába),
                size = Size(size.width, gába),
            )
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            // Weight 1 gives the name the leftover width, keeping the floor text flush right.
            PmdText(speciesName(job.client), textMetrics, color = PmdColors.NAME, modifier = Modifier.weight(1f))
            // Shows "?" when the floor name lookup returns null.
            PmdText(pmdFloorName(job.dungeonId, job.floor) ?: "?", textMetrics)
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            PmdText(pmdJobAsks(job), textMetrics, color = PmdColors.MOVE, modifier = Modifier.weight(1f))
            PmdText(pmdRewardText(job), textMetrics)
        }
    }
}
