package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.times

import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TrainerGlance
import com.garromex.app.companion.i18n.groupedNumber
import com.garromex.app.companion.i18n.tr

/**
 * GlanceCard — the compact trainer-glance card: an [OptionTitleWindow]
 * section header ("TRAINER") over a single [OptionListWindow] of [GbaText]
 * NAME / ID No. / MONEY / PLAY TIME / POKéDEX rows, with Badges shown as a
 * [BadgePips] strip. NAME, MONEY, POKéDEX and Badges only render when their
 * values are present.
 */
@Composable
fun GlanceCardScreen(
    view: SnapshotView,
    glance: TrainerGlance,
    modifier: Modifier = Modifier,
) {
    val tm = rememberGbaTextMetrics()
    // The pips get their own metrics with fontScale pinned to 1f, while the text rows use the
    // default call.
    val badgeMetrics = rememberGbaTextMetrics(1f)
    val rowHeight = tm.rowHeight
    // Matches CardLine's horizontal padding of four units; the badge row builds its own Row and
    // must keep this in step.
    val padH = 4 * tm.u
    val unit = tm.u

    // Prefer the snapshot's Pokédex counts, else the glance's caught/seen numbers.
    val pokedexValue = view.pokedex?.let { "${it.caught.size} / ${it.seen.size}" }
        ?: glance.dexCaught?.let { caught ->
            val seen = glance.dexSeen
            // With no seen count only the caught number shows, e.g. "12" rather than "12 / 40".
            if (seen != null) "$caught / $seen" else caught.toString()
        }

    Column(
        modifier = modifier.testTag("glance-card"),
        verticalArrangement = Arrangement.spacedBy(2 * unit),
    ) {
        OptionTitleWindow(title = tr("TRAINER"), metrics = tm)
        OptionListWindow(metrics = tm, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // A blank name drops the whole row instead of showing an empty value.
                if (glance.name.isNotBlank()) {
                    CardLine(tr("NAME"), glance.name, tm)
                }
                // ID No. always renders, zero-padded to five digits.
                CardLine(tr("ID No."), glance.trainerId.toString().padStart(5, '0'), tm)
                view.money?.let { money ->
                    CardLine(tr("MONEY"), groupedNumber(money), tm)
                }
                // Minutes are padded to two digits and hours are not, so 3 h 5 min reads "3:05".
                CardLine(tr("PLAY TIME"), "${glance.hours}:${glance.minutes.toString().padStart(2, '0')}", tm)
                pokedexValue?.let { CardLine(tr("POKéDEX"), it, tm) }
                // Null badges hide the strip. The pips sit at seven units tall inside the full row
                // height.
                glance.badges?.let { badges ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(rowHeight)
                            .padding(horizontal = padH),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Same 0.42/0.58 split as CardLine, so the BADGES label lines up with the
                        // label column of the rows above.
                        Box(modifier = Modifier.weight(0.42f)) {
                            GbaText(tr("BADGES"), OptionColors.label, OptionColors.labelShadow, tm)
                        }
                        BadgePips(
                            badges = badges,
                            metrics = badgeMetrics,
                            modifier = Modifier
                                .weight(0.58f)
                                .height(7 * unit),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One trainer-card row — a label cell + value cell at [metrics]'s row
 * height.
 */
@Composable
private fun CardLine(label: String, value: String, metrics: GbaTextMetrics) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.rowHeight)
            .padding(horizontal = metrics.u * 4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(0.42f)) {
            GbaText(label, OptionColors.label, OptionColors.labelShadow, metrics)
        }
        Box(modifier = Modifier.weight(0.58f)) {
            GbaText(value, OptionColors.value, OptionColors.valueShadow, metrics)
        }
    }
}

/**
 * The badges as a strip of square pips, one per badge of eight (more where the game has more),
 * the earned ones filled; a null count draws none.
 */
@Composable
private fun BadgePips(badges: Int?, metrics: GbaTextMetrics, modifier: Modifier = Modifier) {
    if (badges == null) return
    val on = OptionColors.value
    val off = OptionColors.muted
    Canvas(modifier) {
        val side = size.height
        val step = side + metrics.u.toPx()
        for (i in 0 until maxOf(8, badges)) {
            drawRect(if (i < badges) on else off, Offset(i * step, 0f), Size(side, side))
        }
    }
}
