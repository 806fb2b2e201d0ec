package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.data.save.MonSave
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.i18n.tr

// Search field and result list of the search overlay. Picking a result opens that Pokémon
// in the PC view and closes the overlay.
@Composable
private fun SearchOverlayContent(
    u: Dp,
    metrics: GbaTextMetrics,
    query: MutableState<String>,
    results: List<Pair<MonRef, SaveMon>>,
    save: MonSave,
    pcState: PcBoxesState,
    onDismiss: () -> Unit,
) {
    Column(Modifier.padding(4 * u)) {
        // The query is capped at 12 characters.
        OptionTextField(
            query.value,
            { query.value = it.take(12) },
            metrics,
            placeholder = tr("A name or a species"),
            icon = PixelIcons.search,
        )
        Spacer(Modifier.height(2 * u))
        Column(
            Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            if (query.value.isNotBlank() && results.isEmpty()) {
                GbaText(tr("No Pok\u00e9mon by that name"), OptionColors.muted, OptionColors.mutedShadow, metrics)
            }
            // At most 60 matches are drawn.
            results.take(60).forEachIndexed { i, (ref, mon) ->
                val where = when (ref) {
                    is MonRef.Party -> tr("PARTY")
                    is MonRef.Pc -> save.boxName(ref.at.box).trim().ifEmpty { "BOX ${ref.at.box + 1}" }
                }
                // Eggs show no level. Otherwise it falls back to the listed level when the lookup
                // returns null.
                val level = if (mon.isEgg) "" else " Lv${save.mon(ref)?.second ?: mon.level}"
                OptionLine(
                    monLabel(mon) + level,
                    where,
                    false,
                    metrics,
                    labelWeight = 0.6f,
                    compact = true,
                    stripe = i % 2 == 1,
                    onClick = {
                        if (ref is MonRef.Pc) {
                            // Party picks leave the current box unchanged.
                            pcState.box = ref.at.box
                        }
                        pcState.selected = ref
                        pcState.page = PcBoxesState.Page.POKEMON
                        onDismiss()
                    },
                )
            }
        }
    }
}

@Composable
fun AmountPicker(
    title: String,
    value: Long,
    min: Long,
    max: Long,
    m: GbaTextMetrics,
    onDismiss: () -> Unit,
    onClear: (() -> Unit)? = null,
    onDone: (Long) -> Unit,
) {
    // Keyed on title and value, so reopening the picker for another field or amount resets the
    // text, while recompositions keep what was typed.
    var text by remember(title, value) { mutableStateOf(value.toString()) }
    val parsed = text.toLongOrNull()
    val valid = parsed != null && parsed in min..max
    // Up to three step sizes that still fit the maximum.
    val steps = listOf(1L, 10L, 100L, 1000L, 10000L).filter { it * 10 <= max }.takeLast(3).ifEmpty { listOf(1L) }
    val u = m.u

    fun step(delta: Long) {
        // Starts from the last given value when the text is empty or too long to parse, then
        // clamps to min..max.
        text = ((parsed ?: value) + delta).coerceIn(min, max).toString()
    }

    OptionOverlay(onDismiss, Modifier.widthIn(max = 480.dp)) {
        Column(Modifier.padding(4 * u)) {
            GbaText(title, OptionColors.muted, OptionColors.mutedShadow, m)
            Spacer(Modifier.height(2 * u))
            // Only digits are kept, so a negative amount can only be reached with the step
            // buttons.
            OptionTextField(text, { s -> text = s.filter { it.isDigit() } }, m)
            steps.forEach { d ->
                Spacer(Modifier.height(2 * u))
                OptionLine("+$d", "", false, m, onClick = { step(d) })
                OptionLine("-$d", "", false, m, onClick = { step(-d) })
            }
            if (onClear != null) {
                Spacer(Modifier.height(2 * u))
                OptionLine(tr("Clear"), "", false, m, onClick = onClear)
            }
            Spacer(Modifier.height(2 * u))
            OptionLine(
                tr("Done"),
                "$min\u2013$max",
                valid,
                m,
                onClick = { if (parsed != null && valid) onDone(parsed) },
            )
        }
    }
}
