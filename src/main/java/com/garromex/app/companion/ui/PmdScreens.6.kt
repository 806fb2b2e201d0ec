package com.garromex.app.companion.ui

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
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

@Composable
fun PmdDungeonScreen(view: SnapshotView, modifier: Modifier = Modifier) {
    // Without PMD data in the snapshot this screen draws nothing at all.
    val pmd = view.pmd ?: return
    val metrics = rememberGbaTextMetrics()
    // One text size for the whole summary column: names, HP figures, stats and
    // items read the same.
    val summaryMetrics = rememberGbaTextMetrics(1f)
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Top strip: the map section name while in a dungeon, otherwise the
        // team name (or RESCUE TEAM), never a blank title.
        PmdWindow(Modifier.fillMaxWidth(), metrics = metrics, title = true) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PmdText(
                    view.location.mapSecName?.takeIf { pmd.inDungeon } ?: pmd.teamName.ifEmpty { tr("RESCUE TEAM") },
                    metrics,
                )
            }
        }
        // The row takes all height left below the title strip.
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Weights 1.4 to 1 give the map about 58% of the row width (1.4 / 2.4) and the summary
            // the rest.
            PmdWindow(Modifier.weight(1.4f).fillMaxHeight()) {
                // The floor map needs both a dungeon flag and map data; otherwise the placeholder
                // text shows.
                if (pmd.inDungeon && pmd.map != null) {
                    PmdFloorMap(pmd, Modifier.fillMaxSize())
                } else {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        PmdText(tr("Not in a dungeon"), metrics, color = PmdColors.NAME)
                        Spacer(Modifier.height(6.dp))
                        GbaText(
                            tr("The floor map shows here in a dungeon."),
                            PmdColors.TEXT,
                            PmdColors.SHADOW,
                            summaryMetrics,
                            maxLines = 3,
                        )
                    }
                }
            }
            PmdWindow(Modifier.weight(1f).fillMaxHeight(), metrics = summaryMetrics) {
                // Scrolls by touch and by D-pad, three lines per step.
                val scroll = rememberScrollState()
                Column(
                    Modifier.fillMaxWidth()
                        .dpadScroll(scroll, RectangleShape, summaryMetrics.lineHeight * 3)
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (pmd.inDungeon) {
                        // Bellies pair with party members by index, so a member with no entry at
                        // the same position shows no BELLY line.
                        view.party.forEachIndexed { i, p ->
                            Row(Modifier.fillMaxWidth()) {
                                PmdText(p.shownName, summaryMetrics, color = PmdColors.NAME, modifier = Modifier.weight(1f))
                                PmdText("${p.hp}/${p.maxHp}", summaryMetrics)
                            }
                            // Bar thickness is three units of the title metrics, not the summary
                            // metrics.
                            PmdBar(
                                p.hp, p.maxHp, PmdColors.HP, PmdColors.HP_LOST,
                                Modifier.fillMaxWidth().height(metrics.u * 3),
                            )
                            // Belly as numbers only, no bar.
                            pmd.bellies.getOrNull(i)?.let { (n, m) ->
                                PmdStatLine(tr("BELLY"), "$n/$m", summaryMetrics)
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                    } else {
                        // Town: rank standing and savings instead of the
                        // dungeon fighters; money and clock stay below.
                        pmd.rankPoints?.let { PmdStatLine(tr("RANK POINTS"), it.toString(), summaryMetrics) }
                        PmdStatLine(tr("SAVINGS"), pmd.savings.toString(), summaryMetrics)
                    }
                    // A missing money value reads as 0 rather than hiding the line.
                    PmdStatLine(tr("MONEY"), (view.money ?: 0L).toString(), summaryMetrics)
                    // Play-time clock from the frame counter.
                    PmdStatLine(tr("PLAY TIME"), playTime(view.frameCounter), summaryMetrics)
                    if (pmd.inDungeon && view.items.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        PmdText(tr("ITEMS"), summaryMetrics, color = PmdColors.MUTED)
                        // At most the first six items are listed; any beyond that are not shown.
                        view.items.take(6).forEach { PmdText(it.name, summaryMetrics) }
                    }
                }
            }
        }
    }
}
