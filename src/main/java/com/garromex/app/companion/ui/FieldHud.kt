package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.WildPins
import com.garromex.app.companion.data.WildPin
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors

/**
 * The field HUD over the game: the party (level, HP, ailment) in the band beside the game's
 * picture, MENU (the companion window, when [onMenu] is given) and WILD (the walked-on map's
 * encounters, in a panel, each with its PIN where [WildPins] offers one). The column goes to the
 * side of [gameRect] with the most room and moves to the other side when a touch button of
 * [underPad] sits under it. [onPanelToggle] tells the
 * host each time the panel opens or closes; BACK closes it through [LocalCompanionBack].
 */
@Composable
internal fun FieldHud(
    view: SnapshotView,
    shown: Boolean,
    style: FieldHudStyle,
    gameRect: Rect?,
    underPad: List<Rect>,
    wild: List<HudWild>?,
    onMenu: (() -> Unit)?,
    onPanelToggle: (Boolean) -> Unit,
) {
    var panel by remember { mutableStateOf<FieldHudPanel?>(null) }
    val open: (FieldHudPanel?) -> Unit = { p -> if (p != panel) { panel = p; onPanelToggle(p != null) } }
    // A HUD that hides takes its panel with it.
    if (!shown) {
        if (panel != null) LaunchedEffect(Unit) { open(null) }
        return
    }
    val m = rememberGbaTextMetrics(1f + 0.25f * style.size.step)
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val screenW = with(density) { maxWidth.toPx() }
        val columnW = 150.dp * (1f + 0.25f * style.size.step)
        val columnPx = with(density) { columnW.toPx() }
        // The side of the picture with more room; without a picture, the left edge.
        val leftRoom = gameRect?.left ?: screenW
        val rightRoom = gameRect?.let { screenW - it.right } ?: 0f
        var left = leftRoom >= rightRoom
        // A touch button under the column's band sends it to the other side.
        val band = if (left) Rect(0f, 0f, columnPx, Float.MAX_VALUE) else Rect(screenW - columnPx, 0f, screenW, Float.MAX_VALUE)
        if (underPad.any { it.overlaps(band) }) left = !left
        val x = if (left) 0.dp else maxWidth - columnW
        Column(
            Modifier.offset(x = x).width(columnW).padding(m.u * 3),
            verticalArrangement = Arrangement.spacedBy(m.u * 2),
        ) {
            if (style.shows(FieldHudPart.PARTY)) for (mon in view.party.take(6)) {
                val line = if (mon.isEgg) tr("EGG") else tr("{0} Lv{1}", mon.shownName, mon.level)
                GbaText(line, OptionColors.label, OptionColors.labelShadow, m, truncate = true)
                if (!mon.isEgg) GbaText(
                    "${mon.hp}/${mon.maxHp} ${mon.partyAilment}".trim(),
                    AppColors.hpColor(mon.hp, mon.maxHp), OptionColors.labelShadow, m,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(m.u * 2)) {
                onMenu?.let { OptionButton(tk("MENU"), m, it) }
                if (style.shows(FieldHudPart.WILD) && wild != null) {
                    OptionButton(tk("WILD"), m, { open(if (panel == FieldHudPanel.WILD) null else FieldHudPanel.WILD) }, value = panel == FieldHudPanel.WILD)
                }
            }
        }
    }
    if (panel == FieldHudPanel.WILD) {
        OptionOverlay(onDismiss = { open(null) }, modifier = Modifier.widthIn(max = 420.dp)) {
            Column {
                OptionTitleWindow(tk("WILD POKéMON"), m, onBack = { open(null) })
                WindowGap(m)
                OptionListWindow(m, Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(m.u * 4), verticalArrangement = Arrangement.spacedBy(m.u * 2)) {
                        val rows = wild.orEmpty()
                        if (rows.isEmpty()) GbaText(tr("No wild encounters here."), OptionColors.muted, OptionColors.mutedShadow, m)
                        for (w in rows) {
                            val levels = if (w.minLevel == w.maxLevel) "${w.minLevel}" else "${w.minLevel}-${w.maxLevel}"
                            val mark = if (w.caught) " ●" else if (w.seen) " ○" else ""
                            // A row the pin serves (its method's tables, on a game that offers it) ends in its PIN.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                GbaText(
                                    tr("{0} Lv{1} {2}%", w.name ?: "#${w.species}", levels, w.percent) + mark,
                                    OptionColors.label, OptionColors.labelShadow, m, Modifier.weight(1f), truncate = true,
                                )
                                WildPins.control(view, WildPin.Method.forSection(w.method), w.species)?.let { WildPinButton(it, m, showLabel = false) }
                            }
                        }
                    }
                }
            }
        }
    }
}
