package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun Heading(text: String, metrics: GbaTextMetrics) {
    // Section header, spaced off the content above it.
    Spacer(Modifier.height(metrics.u * 2))
    GbaText(text, OptionColors.value, OptionColors.valueShadow, metrics)
}

@Composable
private fun Fact(label: String, value: String?, metrics: GbaTextMetrics) {
    // The label takes the remaining width (weight 1) and wraps to at most
    // 2 lines; the value, when present, keeps its own width.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(metrics.u * 4)) {
        GbaText(label, OptionColors.label, OptionColors.labelShadow, metrics,
            modifier = Modifier.weight(1f), maxLines = 2)
        if (value != null) {
            GbaText(value, OptionColors.value, OptionColors.valueShadow, metrics,
                maxLines = 2)
        }
    }
}

@Composable
fun XyGuideTab(
    place: String,
    modifier: Modifier = Modifier,
    party: List<MonView> = emptyList(),
    onOpenMon: (Int) -> Unit = {},
) {
    val metrics = rememberGbaTextMetrics()
    val metrics1 = rememberGbaTextMetrics(1f)
    val u = metrics.u
    val wild = XyGuideNow.wild
    // Dex rows looked up by species.
    val bySpecies = XyDexNow.rows.associateBy { it.species }
    // Kept outside the body so the picked value survives recomposition. It starts as null.
    val pickedState = remember { mutableStateOf<String?>(null) }
    // Distinct species of the hatched party members.
    val species = remember(party) {
        party.filter { !it.isEgg && it.species > 0 }.map { it.species }.distinct()
    }
    // Starts from the cached details and is recomputed off the main thread
    // whenever the party species or the detail source change.
    val evolving = produceState(
        initialValue = xyPartyEvolutions(species) { XyDexNow.cached(it) },
        species,
        XyDexNow.detail,
    ) {
        value = withContext(Dispatchers.Default) {
            xyPartyEvolutions(species) { XyDexNow.detail(it) }
        }
    }.value
    Column(
        modifier = modifier.testTag("xy-guide"),
        verticalArrangement = Arrangement.spacedBy(u * 2),
    ) {
    // An empty place is passed as null, so no display value is shown.
    OptionTitleWindow(tr("HERE"), metrics, display = if (place.isNotEmpty()) place else null)
    OptionListWindow(
        metrics,
        modifier = Modifier.fillMaxWidth().weight(1f),
    ) {
    xyGuideTabBody(u, wild, metrics, bySpecies, metrics1, evolving, onOpenMon, pickedState)
    }
    } // Column
}
