package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.i18n.tr
import kotlin.math.PI
import kotlin.math.cos

// Map tab: the map art with a pulsing pin, a ME / PLACES option row and,
// when opened, an overlay list of places to point the map at.
@Composable
fun XyMapTab(
    map: XyMapSpot,
    place: String,
    kind: GameKind?,
    modifier: Modifier = Modifier,
) {
    val tint = XyTint.forHud(kind)
    val mapImage = rememberXyArt(map.asset)
    val pin = rememberXyArt(map.pin)
    val places = XyMapNow.places
    // null = my location, else an entry from [places].
    val viewing = remember(map.asset) { mutableStateOf<XyMapPlace?>(null) }
    // Eased 0 → 1 → 0 pulse that drives the pin's throb.
    val pulse by rememberLoopPhase(700, 10, true)
    // Cosine ease of the phase: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, moving slowly near the
    // ends and fastest in the middle.
    val easedPulse = 0.5f - cos(pulse * PI.toFloat()) * 0.5f
    // Maps the eased value into 0.35..0.85, so the pin never reaches zero or full strength.
    val throb = 0.35f + 0.5f * easedPulse
    // Not keyed on the map asset, unlike the viewed place, so an open list stays open when the map
    // changes.
    val listOpen = remember { mutableStateOf(false) }
    val gm = rememberGbaTextMetrics(1f)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Right-aligned option row, shown only when there are places to pick.
        if (places.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 2 * gm.u),
                horizontalArrangement = Arrangement.spacedBy(3 * gm.u, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // ME appears only while a place is picked; tapping it sets the view back to null,
                // which means the current location.
                if (viewing.value != null) {
                    OptionButton(tr("ME"), gm, onClick = { viewing.value = null }, highlighted = true)
                }
                OptionButton(tr("PLACES"), gm, onClick = { listOpen.value = true })
            }
        }

        // The weight gives the map all the height left after the option row, or the full column
        // when there are no places.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Map art scaled into the free space, with the pin at the viewed
            // place (or at the current location when none is picked).
            XyMapStage(map, places, viewing, tint, mapImage, throb, pin, place, maxWidth, maxHeight)
        }

        if (listOpen.value) {
            OptionOverlay(onDismiss = { listOpen.value = false }) {
                val lgm = rememberGbaTextMetrics()
                OptionListWindow(
                    metrics = lgm,
                    modifier = Modifier.fillMaxWidth(0.7f).fillMaxHeight(0.85f),
                ) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Nearest first; sortedBy is stable, so places with equal km keep their
                        // order from the source list.
                        val sorted = places.sortedBy { it.km }
                        items(sorted.size) { i ->
                            val pl = sorted[i]
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(lgm.rowHeight)
                                    .soundClickable {
                                        // Picking a place also closes the list, so one tap moves
                                        // the pin and dismisses the overlay.
                                        viewing.value = pl
                                        listOpen.value = false
                                    }
                                    .padding(horizontal = 4 * lgm.u),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                GbaText(
                                    text = pl.name,
                                    color = OptionColors.label,
                                    shadow = OptionColors.labelShadow,
                                    metrics = lgm,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
