package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.unit.times
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.BallChance
import com.garromex.app.companion.data.CatchChance
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing

/**
 * Catch-chance row: a "CATCH" label followed by one [CatchChip] per ball, best ball first.
 * Collapsed, it shows as many chips as fit on one row plus a "+N" pill for the rest; when
 * some balls are hidden (or the line is expanded) the line is tappable and toggles between
 * that single row and every chip wrapped over several rows. Nothing is rendered for an
 * empty [chances] list.
 */
@Composable
fun CatchLine(
	chances: List<BallChance>,
	m: GbaTextMetrics,
	small: GbaTextMetrics,
	modifier: Modifier = Modifier,
	padding: PaddingValues = PaddingValues(),
) {
	// This return also guarantees CatchChips at least one chip, which its maxOf needs.
	if (chances.isEmpty()) return
	val g = m.u
	// View state is keyed to the balls shown, so a different set starts collapsed again.
	val ids = chances.map { it.itemId }
	// `hidden` starts at 0, so the line is not tappable until the first measure reports.
	var expanded by remember(ids) { mutableStateOf(false) }
	var hidden by remember(ids) { mutableStateOf(0) }

	// Tappable only when it has something to toggle (balls hidden, or already expanded).
	val tappable = expanded || hidden > 0
	val focusSource = remember { MutableInteractionSource() }
	val focused by focusSource.collectIsFocusedAsState()

	val tappableModifier = modifier.then(
		if (tappable) {
			Modifier
				.gbaFocusRing(focused, PixelRoundedShape(3 * g))
				.soundClickable(interactionSource = focusSource, indication = null) { expanded = !expanded }
		} else Modifier,
	)

	Row(tappableModifier.semantics {
		if (tappable) {
			contentDescription = tr(if (expanded) "Show fewer balls" else "Show every ball")
		}
	}.padding(padding), verticalAlignment = Alignment.Top) {
		// The label keeps the height of the first chip row so it stays put when chips wrap.
		Box(Modifier.height(CATCH_ICON * g), contentAlignment = Alignment.CenterStart) {
			GbaText(tr("CATCH"), OptionColors.label, OptionColors.labelShadow, small, maxLines = 1)
		}
		Spacer(Modifier.width(4 * g))
		CatchChips(chances, expanded, small, g, onHiddenChange = { hidden = it })
	}
}

// Chip layout. Two modes:
//  * EXPANDED - every chip at its natural width, packed left to right with a gap between
//    them, wrapping onto further rows when the next chip would overflow the width.
//  * COLLAPSED - one row: the longest prefix of chips that fits the width together with the
//    "+N" pill for the chips that don't.
// `onHiddenChange` receives the number of chips not shown, only when that number changes.
@Composable
private fun CatchChips(
	chances: List<BallChance>,
	expanded: Boolean,
	metrics: GbaTextMetrics,
	unit: Dp,
	onHiddenChange: (Int) -> Unit,
) {
	// The hidden count last reported, so the callback fires only on a real change.
	val lastReported = remember(chances.map { it.itemId }) { intArrayOf(-1) }
	Layout(
		// All chips first, then the "+1" .. "+(n-1)" pills; measure picks the one it needs.
		content = {
			chances.forEachIndexed { i, b -> CatchChip(b, i == 0, metrics, unit) }
			for (i in 1 until chances.size) VerdictPill("+$i", verdictGrey)
		},
	) { measurables, constraints ->
		val chips = measurables.take(chances.size)
		// lead[i] is the "+(i+1)" pill, so `hidden` chips use lead[hidden - 1].
		val xs = measurables.drop(chances.size)
		// Min constraints are dropped so each chip and pill measures at its natural width.
		val m = constraints.copy(minWidth = 0, minHeight = 0)
		val measured = chips.map { it.measure(m) }
		val lead = xs.map { it.measure(m) }
		val gap = (unit * 6).roundToPx()

		// Whether the first `k` chips, plus the pill for the rest if any, fit in `maxWidth`.
		fun fits(chips: List<Placeable>, gap: Int, pills: List<Placeable>, maxWidth: Int, k: Int): Boolean =
			chips.take(k).sumOf { it.width } + (k - 1).coerceAtLeast(0) * gap +
				(if (k < chips.size) gap + pills[chips.size - k - 1].width else 0) <= maxWidth

		val maxWidth = constraints.maxWidth
		// Never empty, because CatchLine returns early on an empty list.
		val height = measured.maxOf { it.height }
		if (expanded) {
			val gapY = gap / 2 // row gap at half the gap between same-row chips
			val positions = ArrayList<Pair<Int, Int>>(measured.size)
			var x = 0; var y = 0
			for (c in measured) {
				// The x > 0 check keeps a chip wider than the row on its own row instead of
				// leaving an empty row before it.
				if (x > 0 && x + c.width > maxWidth) { x = 0; y += height + gapY }
				positions.add(x to y)
				x += c.width + gap
			}
			// Nothing is hidden while expanded.
			if (lastReported[0] != 0) { lastReported[0] = 0; onHiddenChange(0) }
			// The total height is the top of the last row plus one row's height.
			return@Layout layout(width = maxWidth, height = y + height) {
				measured.forEachIndexed { i, c -> c.place(positions[i].first, positions[i].second) }
			}
		}
		// Show the most chips that fit (at least one), with `+N` for the balls that don't.
		val showing = (measured.size downTo 1).firstOrNull { fits(measured, gap, lead, maxWidth, it) } ?: 1
		// Tries the widest prefix first and stops at the first fit. With chips 40, 40 and 40 wide,
		// a gap of 6, a 20-wide pill and maxWidth 100, k=3 needs 132 and k=2 needs 112, but k=1
		// needs 66, so one chip shows with "+2". If even one chip doesn't fit, one is still shown.
		val hidden = measured.size - showing
		// Reporting changes parent state from inside measure. lastReported is a plain array rather
		// than state, so updating it triggers no recomposition, and the guard stops a
		// report-recompose loop.
		if (lastReported[0] != hidden) {
			lastReported[0] = hidden
			onHiddenChange(hidden)
		}
		layout(width = maxWidth, height = height) {
			var x = 0
			for (i in 0 until showing) { measured[i].place(x, 0); x += measured[i].width + gap }
			// The pill is centred vertically on the chip row.
			if (hidden > 0) { val p = lead[hidden - 1]; p.place(x, (height - p.height) / 2) }
		}
	}
}

@Composable
private fun CatchChip(chance: BallChance, completables: Boolean, metrics: GbaTextMetrics, unit: Dp) {
	// Announced as one node: ball name and chance.
	Row(Modifier.semantics { contentDescription = "${chance.name} ${CatchChance.percent(chance.chance)}" },
		verticalAlignment = Alignment.CenterVertically) {
		ItemIcon(chance.iconAsset, CATCH_ICON * unit, reserveSlot = true)
		// The first (best) ball uses the value colours, the rest the label colours.
		val ink = if (completables) OptionColors.value else OptionColors.label
		GbaText(CatchChance.percent(chance.chance), ink, if (completables) OptionColors.valueShadow else OptionColors.labelShadow, metrics, maxLines = 1)
	}
}

/** Padding around the line that leaves room for the focus ring. */
fun catchLinePadding(m: GbaTextMetrics): PaddingValues = m.u.let { g ->
	PaddingValues(horizontal = 2 * g + FOCUS_RING, vertical = FOCUS_RING + g)
}

/**
 * In units of `g` (m.u), not dp.
 */
private const val CATCH_ICON = 16
private val FOCUS_RING = 4.dp
