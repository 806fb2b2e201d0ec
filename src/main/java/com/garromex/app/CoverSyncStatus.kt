package com.garromex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.OptionColors

/**
 * Progress of a [CoverSync] run: a status line, the bar, ScreenScraper's refusal when it ended
 * its part of the run, and the per-ROM log (green for fetched or replaced).
 */
@Composable
fun CoverSyncStatus(sync: CoverSync, m: GbaTextMetrics) {
    Column(Modifier.fillMaxWidth()) {
        val fetched = sync.log.count { it.second == CoverArtSync.Status.FETCHED || it.second == CoverArtSync.Status.REPLACED }
        GbaText(
            when {
                sync.running && sync.replace -> tr("REPLACING COVERS… {0} / {1}", sync.index, sync.total)
                sync.running -> tr("FETCHING COVERS… {0} / {1}", sync.index, sync.total)
                else -> tr("DONE — {0} ROM(S) CHECKED, {1} NEW COVER(S)", sync.total, fetched)
            },
            OptionColors.label, OptionColors.labelShadow, m,
        )
        Spacer(Modifier.height(m.u * 3))
        SyncProgressBar(if (sync.total > 0) sync.index.toFloat() / sync.total else 0f, m)
        sync.screenScraperError?.let {
            GbaText(it.uppercase(), OptionColors.value, OptionColors.valueShadow, m,
                modifier = Modifier.padding(top = m.u * 3), maxLines = 3)
        }
        Spacer(Modifier.height(m.u * 3))
        for ((name, status) in sync.log) {
            Row(Modifier.fillMaxWidth().padding(vertical = m.u), verticalAlignment = Alignment.CenterVertically) {
                GbaText(name, OptionColors.label, OptionColors.labelShadow, m, Modifier.weight(1f))
                GbaText(label(status), tint(status), OptionColors.labelShadow, m)
            }
        }
    }
}

private fun label(status: CoverArtSync.Status): String = when (status) {
    CoverArtSync.Status.FETCHED -> tr("FETCHED")
    CoverArtSync.Status.REPLACED -> tr("REPLACED")
    CoverArtSync.Status.KEPT -> tr("KEPT (NO NEW ART)")
    CoverArtSync.Status.ALREADY_CACHED -> tr("CACHED")
    CoverArtSync.Status.MANUAL_COVER -> tr("MANUAL")
    CoverArtSync.Status.UNKNOWN_GAME -> tr("NOT SUPPORTED")
    CoverArtSync.Status.FETCH_FAILED -> tr("NOT FOUND")
    CoverArtSync.Status.NO_API_KEY -> tr("NO API KEY")
}

private fun tint(status: CoverArtSync.Status): Color = when (status) {
    CoverArtSync.Status.FETCHED, CoverArtSync.Status.REPLACED -> Color(0xFF208038)
    CoverArtSync.Status.FETCH_FAILED, CoverArtSync.Status.NO_API_KEY -> OptionColors.value
    else -> OptionColors.muted
}
