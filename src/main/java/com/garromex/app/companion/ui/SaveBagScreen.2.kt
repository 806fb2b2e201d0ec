package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.save.PocketKind
import com.garromex.app.companion.data.save.SavePocket
import com.garromex.app.companion.data.save.TrainerBagEditor
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * One row per pocket, showing used stacks over slot count; tapping a row selects that pocket.
 */
@Composable
private fun PocketList(
    list: List<SavePocket>,
    kind: PocketKind,
    metrics: GbaTextMetrics,
    state: PcBoxesState,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        list.forEachIndexed { i, pocket ->
            OptionLine(
                text = pocketLabel(pocket.kind),
                trailing = "${pocket.stacks.size}/${pocket.slots}",
                selected = kind == pocket.kind,
                metrics = metrics,
                textScale = 0.68f,
                striped = i % 2 == 1,
                onClick = { state.setPocket(pocket.kind) },
            )
        }
    }
}

/** The pocket's stacks; ADD ITEM opens the picker (space left, id not present). */
@Composable
private fun StackList(
    state: PcBoxesState,
    editor: TrainerBagEditor,
    pocket: SavePocket,
    metrics: GbaTextMetrics,
    modifier: Modifier,
) {
    // key off the revision and the pocket kind
    val adddable = remember(state.revision, pocket.kind) { editor.addable(pocket.kind) }
    OptionListWindow(metrics, modifier) {
        Column(Modifier.fillMaxSize()) {
            PanelHeader(pocketLabel(pocket.kind), metrics)
            // weight(1f) gives the scrolling list whatever height the header leaves, so long
            // pockets scroll instead of pushing the window taller.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // The edit target is the stack's position in the pocket, not its item id.
                pocket.stacks.forEachIndexed { i, stack ->
                    OptionLine(
                        text = itemText(state, stack.item),
                        trailing = "\u00D7${stack.quantity}",
                        selected = false,
                        metrics = metrics,
                        textScale = 0.8f,
                        autoFit = true,
                        // stacks the editor treats as fixed are drawn disabled
                        enabled = !editor.fixedStack(pocket.kind, stack.item),
                        striped = i % 2 == 1,
                        onClick = { state.setEditing(PcBoxesState.Editing.Stack(pocket.kind, i)) },
                    )
                }
                // ADD ITEM appears only when the pocket has a free slot and at least one addable
                // id is not already stacked here, so the picker never opens with nothing to offer.
                val held = pocket.stacks.map { it.item }.toSet()
                if (pocket.stacks.size < pocket.slots &&
                    adddable.any { it !in held }
                ) {
                    // This row sits at index stacks.size, so its stripe continues the alternation
                    // of the stack rows above it.
                    OptionLine(
                        text = tk("ADD ITEM"),
                        trailing = null,
                        selected = false,
                        metrics = metrics,
                        striped = pocket.stacks.size % 2 == 1,
                        onClick = { state.setEditing(PcBoxesState.Editing.AddItem(pocket.kind)) },
                    )
                }
                // Key and TM/HM pockets get an explanatory note under their stacks.
                if (pocket.kind == PocketKind.KEY || pocket.kind == PocketKind.TMHM) {
                    GbaText(
                        tr("Key items and HMs stay as the game gave them"),
                        color = OptionColors.muted,
                        shadow = OptionColors.mutedShadow,
                        metrics = metrics,
                        modifier = Modifier.padding(metrics.u * 4),
                        maxLines = Int.MAX_VALUE,
                    )
                }
            }
        }
    }
}
