package com.garromex.app.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.garromex.app.companion.data.save.BoxSlot
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.MonSave
import com.garromex.app.companion.data.save.SaveGameData
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.i18n.tk

/** The save screens show names instead of icons while this is on (the NAMES button). */
private var showNames by mutableStateOf(false)

/** Toggles the PC grids between the games' icons and the Pokémon's names. */
@Composable
fun MonNamesButton(m: GbaTextMetrics) {
    OptionButton(tk("NAMES"), m, { showNames = !showNames }, value = showNames)
}

/** A box's name as the PC shows it: its own, or BOX n when blank. */
internal fun boxTitle(save: MonSave, box: Int): String =
    save.boxName(box).trim().ifEmpty { "BOX " + (box + 1) }

/**
 * One PC box of a save: its name between the box arrows, then its slots in rows (six columns for
 * a 30-slot box, five otherwise). A tap hands the slot to [onTap]; [isSelected] slots are framed.
 */
@Composable
fun BoxGrid(
    save: MonSave,
    box: Int,
    onBox: (Int) -> Unit,
    metrics: GbaTextMetrics,
    small: GbaTextMetrics,
    loader: MonIconLoader?,
    modifier: Modifier = Modifier,
    title: String? = null,
    isSelected: (BoxSlot) -> Boolean,
    isMoved: (BoxSlot) -> Boolean = { false },
    onTap: (BoxSlot) -> Unit,
) {
    val count = save.boxCount
    val mons = save.boxMons(box)
    val cols = if (mons.size == 30) 6 else 5
    OptionListWindow(metrics, modifier) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(metrics.u * 2)) {
            if (title != null) GbaText(title, OptionColors.label, OptionColors.labelShadow, small)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OptionButton("<", metrics, { onBox((box - 1 + count) % count) }, active = count > 1)
                GbaText(
                    boxTitle(save, box), OptionColors.value, OptionColors.valueShadow, metrics,
                    Modifier.weight(1f), textAlign = TextAlign.Center,
                )
                OptionButton(">", metrics, { onBox((box + 1) % count) }, active = count > 1)
            }
            mons.indices.chunked(cols).forEach { row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEach { slot ->
                        val at = BoxSlot(box, slot)
                        MonCell(
                            mons[slot], small, loader, isSelected(at), isMoved(at),
                            Modifier.weight(1f), "${boxTitle(save, box)} ${slot + 1}",
                        ) { onTap(at) }
                    }
                    // A short last row keeps the cells the same width as the rows above.
                    repeat(cols - row.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** A save's party in one strip of [cols] cells, with [label] above it. */
@Composable
fun PartyStrip(
    save: MonSave,
    small: GbaTextMetrics,
    loader: MonIconLoader?,
    label: String,
    cols: Int = 6,
    highlight: (MonRef) -> Boolean,
    linked: (MonRef) -> Boolean = { false },
    onToggle: (MonRef) -> Unit,
    modifier: Modifier = Modifier,
) {
    val party = save.partyMons
    OptionListWindow(small, modifier) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(small.u * 2)) {
            GbaText(label, OptionColors.label, OptionColors.labelShadow, small)
            Row(Modifier.fillMaxWidth()) {
                (0 until cols).forEach { i ->
                    val at = MonRef.Party(i)
                    val entry = party.getOrNull(i)
                    if (entry == null) Box(Modifier.weight(1f))
                    else MonCell(
                        entry.mon, small, loader, highlight(at), linked(at), Modifier.weight(1f),
                        tk("PARTY") + " ${i + 1}",
                    ) { onToggle(at) }
                }
            }
        }
    }
}

/** One slot: the game's icon (or the name, with NAMES on or no icon), framed when picked. */
@Composable
internal fun MonCell(
    mon: SaveMon,
    small: GbaTextMetrics,
    loader: MonIconLoader?,
    selected: Boolean,
    moved: Boolean,
    modifier: Modifier,
    where: String,
    onClick: () -> Unit,
) {
    val empty = mon.isEmpty
    val name = if (empty) "" else monLabel(mon)
    val icon: ImageBitmap? =
        if (empty || showNames || loader == null) null else loader.load(mon.species, mon.isEgg)
    val frame = when {
        selected -> Modifier.border(small.u, OptionColors.value)
        moved -> Modifier.border(small.u, OptionColors.muted)
        else -> Modifier
    }
    Box(
        modifier.aspectRatio(1f).padding(small.u / 2).then(frame)
            .background(if (selected) OptionColors.titleFill else androidx.compose.ui.graphics.Color.Transparent)
            .semantics { contentDescription = if (empty) where else "$where $name" }
            .soundClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) Image(icon, null, Modifier.fillMaxSize(), filterQuality = FilterQuality.None)
        else if (!empty) GbaText(
            name, OptionColors.label, OptionColors.labelShadow, small,
            textAlign = TextAlign.Center, maxLines = 2,
        )
    }
}

/** A trainer ID as the games print it: five digits. */
internal fun id5(id: Int): String = id.toString().padStart(5, '0')

/** A held item's name in the mon's own game. */
internal fun itemLabel(game: SaveGameData, id: Int): String = game.itemName(id)?.let(::caps) ?: "#$id"

/** Eggs (and bad eggs) stay as they are until they hatch. */
internal fun editableMon(mon: SaveMon): Boolean = !mon.isEgg && !mon.isBadEgg

/** A picture drawn pixel-sharp, scaled to fit; nothing while [bitmap] is null. */
@Composable
internal fun PixelImage(bitmap: ImageBitmap?, size: Int, modifier: Modifier) {
    if (bitmap != null) Image(bitmap, null, modifier, contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
    else Box(modifier)
}

/** A Pokémon's icon, name and level in one row; the icon is [iconScale] lines high. */
@Composable
internal fun MonHeader(
    mon: SaveMon,
    level: Int,
    metrics: GbaTextMetrics,
    iconLoader: MonIconLoader?,
    modifier: Modifier,
    iconScale: Float,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(metrics.u * 4), verticalAlignment = Alignment.CenterVertically) {
        iconLoader?.load(mon.species, mon.isEgg)?.let {
            PixelImage(it, it.width, Modifier.size(metrics.lineHeight * iconScale))
        }
        Column(Modifier.weight(1f)) {
            GbaText(monLabel(mon), OptionColors.value, OptionColors.valueShadow, metrics)
            if (!mon.isEgg) GbaText("Lv$level", OptionColors.label, OptionColors.labelShadow, metrics)
        }
    }
}

/** A caption beside a label, in the muted colours: a count such as a pocket's 12/20. */
@Composable
fun GbaCaption(text: String, m: GbaTextMetrics) =
    GbaText(text, OptionColors.muted, OptionColors.mutedShadow, m)
