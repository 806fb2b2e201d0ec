/*
 * Draws the save editor's bag page and the overlays that edit the loaded save. Pocket rows set
 * state.pocket and stack rows set state.editing; PcEditOverlays and MoreEditOverlays read
 * state.editing and show a picker for that value. Each confirmed picker calls a handler that
 * changes the save through state.edit or state.edit3, and may then clear state.editing or
 * state.selected. Many views read state.revision or use it as a remember key, so cached lists such
 * as addable items or learnable moves are rebuilt after each edit. The search overlay and the
 * amount and name pickers keep their own text state and report back only through callbacks.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.save.Gen3GameData
import com.garromex.app.companion.data.save.Gen3Legal
import com.garromex.app.companion.data.save.PocketKind
import com.garromex.app.companion.data.save.SaveGameData
import com.garromex.app.companion.data.save.SavePocket
import com.garromex.app.companion.data.save.TrainerBagEditor
import com.garromex.app.companion.i18n.tk
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.remember
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.data.save.BoxSort
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.ui.PcBoxesState.DexAction
import com.garromex.app.companion.ui.PcBoxesState.Editing
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.save.Gen3Names
import com.garromex.app.companion.data.save.SaveMon
import kotlin.enums.EnumEntries
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.data.save.BoxSlot
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import com.garromex.app.companion.data.natureName
import com.garromex.app.companion.data.save.MonSave

private const val FORGET = -2
// ────────────────────────── BAG ──────────────────────────

fun pocketLabel(p: PocketKind): String = when (p) {
    // The when is an expression used as the return value, so it must cover every PocketKind; a new
    // kind will not compile until it has a heading here.
    PocketKind.ITEMS -> tk("ITEMS")
    PocketKind.MEDICINE -> tk("MEDICINE")
    PocketKind.BALLS -> tk("POKé BALLS")
    PocketKind.TMHM -> tk("TMs & HMs")
    PocketKind.BERRIES -> tk("BERRIES")
    PocketKind.MAIL -> tk("MAIL")
    PocketKind.BATTLE -> tk("BATTLE ITEMS")
    PocketKind.HELD -> tk("HELD ITEMS")
    PocketKind.MEGA -> tk("MEGA STONES")
    PocketKind.KEY -> tk("KEY ITEMS")
}

/**
 * Builds the label from the item name after caps, or "#id" when the game has no name for the id.
 * If tmMove returns a move id, that move's label is appended, so a TM reads as item name plus
 * move. An id with neither a name nor a move, such as 999, becomes "#999".
 */
fun bagItemLabel(
    id: Int,
    game: SaveGameData = Gen3GameData,
    tmMove: (Int) -> Int? = Gen3Legal::tmHmMove,
): String {
    val base = game.itemName(id)?.let(::caps) ?: "#$id"
    // A null from tmMove means the item teaches no move, so the base label is returned unchanged.
    return tmMove(id)?.let { "$base ${moveLabel(it, game)}" } ?: base
}

/**
 * Passes the loaded save's own game data and the bag's tmMove instead of the defaults, so labels
 * follow the open save rather than the fixed Gen3 tables.
 */
fun PcBoxesState.itemText(id: Int): String = bagItemLabel(id, game = data.game, tmMove = bag::tmMove)

/**
 * Uses the same "#id" fallback as item labels when the game has no name for the move.
 */
fun moveLabel(id: Int, game: SaveGameData = Gen3GameData) = game.moveName(id)?.let(::caps) ?: "#$id"

/**
 * Shows the pocket list beside or above the open pocket's stacks. The bag must have at least one
 * pocket, because first() throws on an empty list and is used when state.pocket names a pocket
 * this bag lacks.
 */
@Composable
fun BagPage(state: PcBoxesState, bag: TrainerBagEditor, m: GbaTextMetrics, modifier: Modifier) {
    // Read so the page recomposes whenever the save is edited.
    state.revision
    val pockets = bag.pockets
    // Falls back to the first pocket, so a pocket kind left over from another save still shows a
    // valid page.
    val cur = pockets.firstOrNull { it.kind == state.pocket } ?: pockets.first()
    BoxWithConstraints(modifier) {
        // Uses the side-by-side layout only when width exceeds 1.1 × height. For example, 800×600
        // gives 800 > 660, so a Row with a 36/64 split is used, while 600×560 gives 600 < 616, so
        // the lists are stacked and the stack list takes the remaining height.
        if (maxWidth > maxHeight * 1.1f) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(m.u * 4), verticalAlignment = Alignment.Top) {
                PocketList(state, pockets, cur.kind, m, Modifier.weight(0.36f).fillMaxHeight())
                StackList(state, bag, cur, m, Modifier.weight(0.64f).fillMaxHeight())
            }
        } else {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(m.u * 4), horizontalAlignment = Alignment.Start) {
                PocketList(state, pockets, cur.kind, m, Modifier.fillMaxWidth())
                StackList(state, bag, cur, m, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

/**
 * Each row shows a pocket's label and its used/total count, such as 5/20. Tapping a row writes
 * state.pocket, which BagPage reads to choose the open pocket.
 */
@Composable private fun PocketList(state: PcBoxesState, list: List<SavePocket>, kind: PocketKind, m: GbaTextMetrics, modifier: Modifier) {
    OptionListWindow(m, modifier) {
        (0..<list.size).forEach { i ->
            val p = list[i]
            // The open pocket is the one in the value colours.
            val sel = p.kind == kind
            val ml = m.u * 2
            // Top padding shrinks by one m.u step per row: 3 for the first row, 2 for the second,
            // 1 for the third and 0 from the fourth on, because maxOf stops it going negative.
            val mt = m.u * maxOf(0, 3 - i)
            BoxWithConstraints(Modifier.padding(start = ml, top = mt).soundClickable { state.pocket = p.kind }) {
                // The row is ml narrower than the padded box on each side, so the count caption
                // stays inset from the right edge.
                Row(Modifier.width(maxWidth - ml - ml), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    GbaText(pocketLabel(p.kind), if (sel) OptionColors.value else OptionColors.label, if (sel) OptionColors.valueShadow else OptionColors.labelShadow, m)
                    GbaCaption("${p.stacks.size}/${p.slots}", m)
                }
            }
        }
    }
}

/**
 * Another version of the pocket list built from OptionLine rows in a scrolling column, striped on
 * odd rows; a tap sets state.pocket in the same way.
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
                label = pocketLabel(pocket.kind),
                value = "${pocket.stacks.size}/${pocket.slots}",
                selected = kind == pocket.kind,
                m = metrics,
                labelWidth = 0.68f,
                striped = i % 2 == 1,
                onClick = { state.pocket = pocket.kind },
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
    val addable = remember(state.revision, pocket.kind) { editor.addable(pocket.kind) }
    // addable is the editor's list of items that may go in this pocket, cached until the save
    // changes or another pocket opens.
    OptionListWindow(metrics, modifier) {
        Column(Modifier.fillMaxSize()) {
            PanelHeader(pocketLabel(pocket.kind), metrics)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // A stack row's tap stores the pocket kind and the row index. PcEditOverlays looks
                // the stack up again by that index, so the index must still match the stack list
                // when the overlay opens.
                pocket.stacks.forEachIndexed { i, stack ->
                    OptionLine(
                        label = state.itemText(stack.item),
                        value = "\u00D7${stack.quantity}",
                        selected = false,
                        m = metrics,
                        labelWidth = 0.8f,
                        // stacks the editor treats as fixed are drawn disabled
                        focusable = !editor.fixedStack(pocket.kind, stack.item),
                        striped = i % 2 == 1,
                        onClick = { state.editing = PcBoxesState.Editing.Stack(pocket.kind, i) },
                    )
                }
                // ADD ITEM appears only when the pocket has a free slot and at least one addable
                // id is not already held. A pocket with 20 of 20 slots used, or whose addable
                // items are all held, shows no ADD ITEM row.
                val held = pocket.stacks.map { it.item }.toSet()
                if (pocket.stacks.size < pocket.slots &&
                    addable.any { it !in held }
                ) {
                    OptionLine(
                        label = tk("ADD ITEM"),
                        value = null,
                        selected = false,
                        m = metrics,
                        striped = pocket.stacks.size % 2 == 1,
                        onClick = { state.editing = PcBoxesState.Editing.AddItem(pocket.kind) },
                    )
                }
                // KEY and TMHM pockets get an explanatory note under their list.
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

// Shows the picker overlay (amount, item or move) for the value currently being edited in the PC boxes screen.
@Composable
fun PcEditOverlays(state: PcBoxesState, metrics: GbaTextMetrics) {
    // With nothing being edited, no overlay is drawn.
    val editing = state.editing ?: return
    val data = state.data
    // Setting editing to null closes the overlay on the next recomposition; every picker here uses
    // this as its dismiss action.
    val dismiss = { state.editing = null }
    when (editing) {
        // Money is bounded by the bag's maxMoney, and the edit lambda casts the editor to
        // TrainerBagEditor to write it.
        PcBoxesState.Editing.Money -> AmountPicker(
            title = tk("MONEY"), value = state.bag.money, min = 0, max = state.bag.maxMoney,
            m = metrics, onDismiss = dismiss,
            onDone = { v -> state.edit { (it as TrainerBagEditor).money = v } },
        )
        // Coins go through data3 and edit3 instead of the bag editor, and are limited to 0..9999.
        PcBoxesState.Editing.Coins -> AmountPicker(
            title = tk("COINS"), value = state.data3.coins.toLong(), min = 0, max = 9999,
            m = metrics, onDismiss = dismiss,
            onDone = { v -> state.edit3 { it.setCoins(v.toInt()) } },
        )
        is PcBoxesState.Editing.Stack -> {
            // The stack is found again from pocket and index. If the pocket or index no longer
            // exists, for example after the stack was cleared, the branch returns and nothing is
            // drawn.
            val stack = state.bag.pocket(editing.pocket)?.stacks?.getOrNull(editing.index)
                ?: return
            // The minimum is 1, so a quantity of 0 can only be reached through Clear, which calls
            // setQuantity with 0.
            AmountPicker(
                title = state.itemText(stack.item), value = stack.quantity.toLong(), min = 1,
                max = state.bag.stackMax(editing.pocket, stack.item).toLong(), m = metrics,
                onDismiss = dismiss,
                onClear = { state.edit { (it as TrainerBagEditor).setQuantity(editing.pocket, editing.index, 0) } },
                onDone = { v -> state.edit { (it as TrainerBagEditor).setQuantity(editing.pocket, editing.index, v.toInt()) } },
            )
        }
        is PcBoxesState.Editing.AddItem -> {
            // held is read fresh on each composition, but the remembered list below is rebuilt
            // only when the revision or pocket changes.
            val held = state.bag.pocket(editing.pocket)?.stacks.orEmpty().map { it.item }.toSet()
            val items = remember(state.revision, editing.pocket) {
                // Already-held ids are dropped, and the rest are sorted by their shown label
                // rather than by id.
                state.bag.addable(editing.pocket).filter { it !in held }
                    .sortedBy { state.itemText(it) }
            }
            // Adding takes two steps. Picking an id only switches editing to NewStack, and the
            // item is written to the save once the amount picker that follows is confirmed.
            OptionSelector(
                title = tk("ADD ITEM"), options = items, selected = -1,
                label = { state.itemText(it) }, m = metrics,
                onDismiss = dismiss,
                onPick = { id ->
                    state.editing = PcBoxesState.Editing.NewStack(editing.pocket, id)
                },
            )
        }
        is PcBoxesState.Editing.NewStack -> AmountPicker(
            title = state.itemText(editing.item), value = 1L, min = 1,
            max = state.bag.stackMax(editing.pocket, editing.item).toLong(), m = metrics,
            onDismiss = dismiss,
            onDone = { v -> state.edit { (it as TrainerBagEditor).addItem(editing.pocket, editing.item, v.toInt()) } },
        )
        is PcBoxesState.Editing.HeldItem -> {
            // The held-item picker needs the mon behind editing.at; if that ref no longer
            // resolves, nothing is drawn.
            val mon = data.mon(editing.at)?.first ?: return
            // The options list the current held item first, then 0 for none, then every holdable
            // id, with distinct removing repeats. When nothing is held, 0 appears only once, at
            // the front.
            val items = remember(state.revision, mon.heldItem) {
                (listOf(mon.heldItem, 0) + state.editor.holdable()).distinct()
            }
            OptionSelector(
                title = tk("ITEM"), options = items, selected = mon.heldItem, label = { id ->
                    if (id == 0) tk("NONE") else itemLabel(mon.game, id)
                }, m = metrics, onDismiss = dismiss,
                onPick = { id ->
                    state.edit { it.setHeldItem(editing.at, id) }
                },
            )
        }
        is PcBoxesState.Editing.Move -> {
            // Moves are edited as a compact list without zero entries. Picking -2 removes the move
            // in that slot, picking an id replaces it when the slot is inside the list, and
            // otherwise appends it. For example, with equipped [33, 45] and slot 3, current is
            // null and picking 10 gives [33, 45, 10].
            val (mon, index) = data.mon(editing.at) ?: return
            val equipped = mon.moves.filter { it != 0 }
            // current is null when the slot is past the last equipped move, which means an empty
            // slot is being filled.
            val current = equipped.getOrNull(editing.slot)
            // The learnable list is cached per revision, species and the second value from
            // data.mon. The options then list the current move, then FORGET when more than one
            // move is equipped (so at least one move stays), then learnable moves not equipped,
            // sorted by label.
            val options = remember(state.revision, mon.species, index) {
                state.editor.learnable(editing.at)
            }
            // -2 stands for forgetting the move in this slot.
            OptionSelector(
                title = monLabel(mon), options = listOfNotNull(current) + (if (current != null && equipped.size > 1) listOf(-2) else emptyList()) + options.filter { it !in equipped }.sortedBy { moveLabel(it, mon.game) },
                selected = current ?: -1,
                label = { id -> if (id == -2) tk("FORGET") else moveLabel(id, mon.game) },
                m = metrics, onDismiss = dismiss,
                onPick = { id ->
                    val updated = equipped.toMutableList()
                    if (id == -2) updated.removeAt(editing.slot)
                    else if (editing.slot < updated.size) updated[editing.slot] = id
                    else updated.add(id)
                    state.edit { it.setMoves(editing.at, updated) }
                },
            )
        }
        else -> MoreEditOverlays(state, editing, metrics)
    }
}

// Shows the overlay for whichever edit is open on the PC boxes screen and wires each picker to its handler.
@Composable
private fun MoreEditOverlays(
    state: PcBoxesState,
    editing: Editing,
    metrics: GbaTextMetrics,
) {
    // Handles the edit kinds PcEditOverlays does not; any other kind draws nothing.
    val data = state.data
    // remember gives the close lambda a stable identity for as long as the same state object is
    // used.
    val close = remember(state) { { state.editing = null } }

    when (editing) {
        is Editing.Nature -> {
            // The nature picker offers values 0..24, each labelled by natureName, with the mon's
            // current nature highlighted.
            val mon = data.mon(editing.at)?.first ?: return
            OptionSelector(
                title = tk("NATURE"),
                options = (0 until 25).toList(),
                selected = mon.nature,
                label = ::natureName,
                m = metrics,
                onPick = remember(state, editing) { { pickNature(state, editing, it) } },
                onDismiss = close,
            )
        }

        is Editing.Ability -> {
            // abilities is the species' ability list, and the options are positions in that list,
            // not ability ids. For a list [A, B, A], the options are [0, 1].
            val mon = data.mon(editing.at)?.first ?: return
            val abilities = mon.game.abilities(mon.species)
            // Each ability is listed once; a repeated one keeps only its first slot.
            val options = abilities.indices.filter { abilities.indexOf(abilities[it]) == it }
            // The highlighted entry is the position of mon.ability in the list, or 0 when it is
            // not found. The picked position goes to reroll as abilityNum.
            OptionSelector(
                title = tk("ABILITY"),
                options = options,
                selected = abilities.indexOf(mon.ability).coerceAtLeast(0),
                label = remember(mon, abilities) { { i -> mon.game.abilityName(abilities[i]) } },
                m = metrics,
                onPick = remember(state, editing) { { pickAbility(state, editing, it) } },
                onDismiss = close,
            )
        }

        is Editing.Level -> {
            // The level comes from the second value data.mon returns. The editor's levelAsRead is
            // the lower bound, so the level can be raised but never set below that value.
            val level = (data.mon(editing.at) ?: return).second
            AmountPicker(
                title = tk("LEVEL"),
                value = level.toLong(),
                min = state.editor.levelAsRead(editing.at).toLong(),
                max = 100L,
                m = metrics,
                onDismiss = close,
                onDone = remember(state, editing) { { v -> pickLevel(state, editing, v) } },
            )
        }

        is Editing.Friendship -> {
            // Friendship is limited to 0..255.
            val mon = data.mon(editing.at)?.first ?: return
            AmountPicker(
                title = tk("FRIENDSHIP"),
                value = mon.friendship.toLong(),
                min = 0L,
                max = 255L,
                m = metrics,
                onDismiss = close,
                onDone = remember(state, editing) { { v -> pickFriendship(state, editing, v) } },
            )
        }

        is Editing.Stat -> {
            val mon = data.mon(editing.at)?.first ?: return
            // EVs and IVs share one picker, and editing.ev chooses which array is shown and
            // written back.
            val values = if (editing.ev) mon.evs else mon.ivs
            // For EVs with [100, 252, 0, 0, 0, 158] and stat 0, the other stats sum to 410, so the
            // maximum is min(255, 510 − 410) = 100.
            val max = if (editing.ev) {
                // A stat holds at most 255 EVs and all stats together at most 510.
                minOf(255, 510 - (values.sum() - values[editing.stat]))
            } else {
                // Each IV has a fixed range of 0..31.
                31
            }
            // The done lambda is also keyed on values, so it always copies the array shown in this
            // composition.
            AmountPicker(
                title = statLabel(editing.stat) + " " + tk(if (editing.ev) "EV" else "IV"),
                value = values[editing.stat].toLong(),
                min = 0L,
                max = max.toLong(),
                m = metrics,
                onDismiss = close,
                onDone = remember(values, state, editing) { { v -> pickStat(values, state, editing, v) } },
            )
        }

        is Editing.Nickname -> {
            // The nickname picker starts from monLabel, and its length limit and allowed
            // characters come from the editor for that mon.
            val mon = data.mon(editing.at)?.first ?: return
            NamePicker(
                title = tk("NICKNAME"),
                value = monLabel(mon),
                maxLength = state.editor.nicknameMax(editing.at),
                m = metrics,
                onDismiss = close,
                validate = state.editor::canWrite,
                onDone = remember(state, editing) { { v -> pickNickname(state, editing, v) } },
            )
        }

        is Editing.RenameBox -> {
            // The box name is trimmed before editing, so trailing padding in the stored name does
            // not count against boxNameMax.
            NamePicker(
                title = tk("BOX NAME"),
                value = data.boxName(editing.box).trim(),
                maxLength = state.editor.boxNameMax,
                m = metrics,
                onDismiss = close,
                validate = state.editor::canWrite,
                onDone = remember(state, editing) { { v -> pickBoxName(state, editing, v) } },
            )
        }

        is Editing.SortBox -> {
            // The options are indices into BoxSort.entries, and the same entries object is passed
            // on so pickBoxSort can map the index back to a sort.
            val sorts = BoxSort.entries
            OptionSelector(
                title = tk("SORT THIS BOX"),
                options = sorts.indices.toList(),
                selected = -1,
                label = remember(sorts) {
                    {
                            i ->
                        tk(
                            when (sorts[i]) {
                                BoxSort.DEX -> "BY DEX No."
                                BoxSort.LEVEL -> "BY LEVEL"
                                BoxSort.NAME -> "BY NAME"
                            },
                        )
                    }
                },
                m = metrics,
                onPick = remember(state, editing, sorts) { { pickBoxSort(state, editing, sorts, it) } },
                onDismiss = close,
            )
        }

        is Editing.Release -> {
            // Release works only on box slots: editing.at is wrapped as a PC ref. If the slot no
            // longer holds a mon, nothing is drawn.
            val mon = data.mon(MonRef.Pc(editing.at))?.first ?: return
            // Release happens only after this confirmation. The mon is captured here so the
            // goodbye message can use its name.
            OptionConfirm(
                title = tk("RELEASE?"),
                message = tr(
                    "{0} goes back to the wild and leaves the box. You can still UNDO ALL before you save.",
                    monLabel(mon),
                ),
                confirmLabel = tk("RELEASE"),
                m = metrics,
                onConfirm = remember(state, mon, editing) { { confirmRelease(state, mon, editing) } },
                onDismiss = close,
            )
        }

        // Search has its own overlay, which closes through the same close action.
        Editing.Search -> SearchOverlay(state = state, metrics = metrics, onDismiss = close)

        is Editing.Dex -> {
            // Each dex action gets its own title and message, and confirming runs the matching
            // editor call in confirmDex.
            val (title, message) = when (editing.kind) {
                DexAction.REGISTER_OWNED ->
                    tk("ADD MINE?") to tr(
                        "Every Pok\u00e9mon in your party and boxes is marked as caught, like the game does when you get one.",
                    )
                DexAction.ALL_SEEN ->
                    tk("ALL SEEN?") to tr("Every Pok\u00e9mon of the game is marked as seen.")
                DexAction.ALL_CAUGHT ->
                    tk("ALL CAUGHT?") to tr("Every Pok\u00e9mon of the game is marked as caught, even ones you don't have.")
            }
            OptionConfirm(
                title = title,
                message = message,
                confirmLabel = tk("OK"),
                m = metrics,
                onConfirm = remember(state, editing) { { confirmDex(state, editing) } },
                onDismiss = close,
            )
        }

        is Editing.Event -> OptionConfirm(
            title = bagItemLabel(editing.event.item),
            message = tr(
                "It goes in your key items pocket, the way the event handed it out. {0}.",
                editing.event.note(state.data3.format),
            ),
            confirmLabel = tk("GET"),
            m = metrics,
            onConfirm = remember(state, editing) { { confirmEvent(state, editing) } },
            onDismiss = close,
        )

        else -> Unit
    }
}

// Edit handlers used by MoreEditOverlays for the PC boxes state.

private fun pickNature(state: PcBoxesState, editing: PcBoxesState.Editing, nature: Int) {
    // Each handler below casts editing back to the subtype of the branch that created it; they are
    // only called from that branch, so the cast matches.
    state.edit {
        it.reroll((editing as PcBoxesState.Editing.Nature).at, nature)
    }
}

/**
 * ability is a position in the species' ability list, passed to reroll as abilityNum.
 */
private fun pickAbility(state: PcBoxesState, editing: PcBoxesState.Editing, ability: Int) {
    state.edit {
        it.reroll((editing as PcBoxesState.Editing.Ability).at, abilityNum = ability)
    }
}

/**
 * The picker's Long value is converted to Int; it is already within 1..100.
 */
private fun pickLevel(state: PcBoxesState, editing: PcBoxesState.Editing, level: Long) {
    state.edit {
        it.setLevel((editing as PcBoxesState.Editing.Level).at, level.toInt())
    }
}

private fun pickFriendship(state: PcBoxesState, editing: PcBoxesState.Editing, friendship: Long) {
    state.edit {
        it.setFriendship((editing as PcBoxesState.Editing.Friendship).at, friendship.toInt())
    }
}

/**
 * All six values are written back together through setEvs or setIvs, with only the edited stat
 * changed.
 */
private fun pickStat(values: IntArray, state: PcBoxesState, editing: PcBoxesState.Editing, value: Long) {
    // Work on a copy so the shown values are not changed in place.
    val updated = values.copyOf()
    // The picker kept the value within its range, so only this entry is new.
    updated[(editing as PcBoxesState.Editing.Stat).stat] = value.toInt()
    state.edit {
        val stat = editing as PcBoxesState.Editing.Stat
        val ev = stat.ev
        val at = stat.at
        if (ev) {
            it.setEvs(at, updated)
        } else {
            it.setIvs(at, updated)
        }
    }
}

private fun pickNickname(state: PcBoxesState, editing: PcBoxesState.Editing, name: String) {
    state.edit {
        it.setNickname((editing as PcBoxesState.Editing.Nickname).at, name)
    }
}

private fun pickBoxName(state: PcBoxesState, editing: PcBoxesState.Editing, name: String) {
    state.edit {
        it.renameBox((editing as PcBoxesState.Editing.RenameBox).box, name)
    }
}

/**
 * The box is sorted by the chosen BoxSort, with monLabel passed for the name order.
 */
private fun pickBoxSort(
    state: PcBoxesState,
    editing: PcBoxesState.Editing,
    entries: EnumEntries<BoxSort>,
    index: Int,
) {
    state.edit {
        it.sortBox((editing as PcBoxesState.Editing.SortBox).box, entries[index], ::monLabel)
    }
    // The selection is cleared after sorting, because the selected slot may now hold a different
    // mon.
    state.selected = null
}

/**
 * The edit carries a goodbye message with the mon's label, and the selection is cleared because
 * the released slot is now empty.
 */
private fun confirmRelease(state: PcBoxesState, mon: SaveMon, editing: PcBoxesState.Editing) {
    state.edit(tr("Bye-bye, {0}!", monLabel(mon))) {
        it.release((editing as PcBoxesState.Editing.Release).at)
    }
    state.selected = null
}

/**
 * markAllDex(false) marks every entry seen, and markAllDex(true) marks every entry caught;
 * registerOwned is used for the party and box option.
 */
private fun confirmDex(state: PcBoxesState, editing: PcBoxesState.Editing) {
    state.edit {
        val editor = it as TrainerBagEditor
        when ((editing as PcBoxesState.Editing.Dex).kind) {
            PcBoxesState.DexAction.REGISTER_OWNED -> editor.registerOwned()
            PcBoxesState.DexAction.ALL_SEEN -> editor.markAllDex(false)
            PcBoxesState.DexAction.ALL_CAUGHT -> editor.markAllDex(true)
        }
    }
}

/**
 * The event item goes through edit3 with a message naming the item, then giveEvent writes it.
 */
private fun confirmEvent(state: PcBoxesState, editing: PcBoxesState.Editing) {
    state.edit3(
        tr(
            "{0} is in your key items pocket",
            bagItemLabel((editing as PcBoxesState.Editing.Event).event.item)
        )
    ) {
        it.giveEvent((editing as PcBoxesState.Editing.Event).event)
    }
}

/**
 * Text state restarts from value whenever the title or value changes. OK is enabled only for
 * non-blank text within maxLength that passes validate. With maxLength 10, "ABC" enables OK, while
 * "   " does not.
 */
@Composable
fun NamePicker(
    title: String,
    value: String,
    maxLength: Int,
    m: GbaTextMetrics,
    onDismiss: () -> Unit,
    validate: (String) -> Boolean = Gen3Names::encodable,
    onDone: (String) -> Unit,
) {
    val text = remember(title, value) { mutableStateOf(value) }
    // The name can be confirmed only when it is non-blank, short enough and valid.
    val z = text.value.isNotBlank() && text.value.length <= maxLength && validate(text.value)
    OptionOverlay(onDismiss, Modifier.widthIn(max = 520.dp)) {
        // The inner overload draws the window; the enable check computed here is passed to it as
        // okEnabled.
        NamePicker(title, m, onDismiss, m.u.value, text, z, maxLength, validate, onDone)
    }
}

// Name entry: a title, a text field with its hint, and CANCEL/OK buttons.
@Composable
private fun NamePicker(
    title: String,
    metrics: GbaTextMetrics,
    onCancel: () -> Unit,
    uiScale: Float,
    answer: MutableState<String>,
    okEnabled: Boolean,
    maxLen: Int,
    isAllowed: (String) -> Boolean,
    onOk: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top) {
        OptionTitleWindow(title, metrics, onBack = onCancel)
        Spacer(Modifier.height((4 * uiScale).dp))
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding((4 * uiScale).dp),
                verticalArrangement = Arrangement.spacedBy((4 * uiScale).dp),
            ) {
                // Typed text is cut to maxLen, so the field can never go past the limit, but blank
                // or invalid text can still be entered.
                OptionTextField(
                    value = answer.value,
                    onValueChange = { raw -> answer.value = raw.take(maxLen) },
                    m = metrics,
                )
                // The hint shows the allowed characters in value colours when validate rejects the
                // text, and otherwise a count such as "3 of 10 letters" in muted colours.
                GbaText(
                    if (!isAllowed(answer.value)) {
                        tr("Letters, digits and . - ! ? only")
                    } else {
                        tr("{0} of {1} letters", answer.value.length, maxLen)
                    },
                    metrics = metrics,
                    color = if (isAllowed(answer.value)) OptionColors.muted else OptionColors.value,
                    shadow = if (isAllowed(answer.value)) OptionColors.mutedShadow else OptionColors.valueShadow,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy((4 * uiScale).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OptionButton(tk("CANCEL"), metrics, onClick = onCancel, modifier = Modifier.weight(1f))
                    // OK passes the text trimmed, while the enable check used the untrimmed text.
                    OptionButton(
                        tk("OK"), metrics,
                        onClick = remember(onOk, answer) { { onOk(answer.value.trim()) } },
                        modifier = Modifier.weight(1f),
                        value = true,
                        active = okEnabled,
                    )
                }
            }
        }
    }
}

/**
 * A name search (matching the nickname and, for non-eggs, the species) listing every
 * match across the party and all non-empty box slots.
 */
@Composable
private fun SearchOverlay(state: PcBoxesState, metrics: GbaTextMetrics, onDismiss: () -> Unit) {
    // The query is remembered without keys, so it lasts as long as the overlay stays in
    // composition.
    val query = remember { mutableStateOf("") }
    val save = state.data
    // Matches are rebuilt when the query or the save revision changes.
    val matches = remember(query.value, state.revision) {
        // A query that is blank after trimming gives no results. Matching is case-insensitive and
        // looks for the query anywhere in the name, so "pi" matches any nickname or species name
        // containing it.
        val needle = query.value.trim().lowercase()
        if (needle.isEmpty()) emptyList()
        else buildList {
            // Nickname, or the species name for a non-egg, lowercased.
            fun matches(m: SaveMon): Boolean =
                monLabel(m).lowercase().contains(needle) ||
                    (!m.isEgg && speciesLabel(m.species, m.game).lowercase().contains(needle))
            // Every party entry is checked, with no empty-slot test.
            save.partyMons.forEachIndexed { i, e ->
                if (matches(e.mon)) add(MonRef.Party(i) to e.mon)
            }
            // Box slots are checked in box order, skipping empty ones, and each hit gets a Pc ref
            // with its box and slot index.
            for (b in 0 until save.boxCount) save.boxMons(b).forEachIndexed { i, m ->
                if (!m.isEmpty && matches(m)) add(MonRef.Pc(BoxSlot(b, i)) to m)
            }
        }
    }

    // A titled window above the bordered OptionListWindow holding the matches.
    OptionOverlay(onDismiss, Modifier.widthIn(max = 640.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OptionTitleWindow(tk("SEARCH"), metrics, onBack = onDismiss)
            Spacer(Modifier.height(metrics.u * 4f))
            OptionListWindow(metrics, Modifier.fillMaxWidth()) {
                SearchOverlayContent(metrics.u, metrics, query, matches, save, state, onDismiss)
            }
        }
    }
}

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
        // The query is cut to 12 characters.
        OptionTextField(
            query.value,
            { query.value = it.take(12) },
            metrics,
            label = tr("A name or a species"),
        )
        Spacer(Modifier.height(2 * u))
        Column(
            Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The no-match message appears only for a non-blank query, so an empty field shows an
            // empty list.
            if (query.value.isNotBlank() && results.isEmpty()) {
                GbaText(tr("No Pok\u00e9mon by that name"), OptionColors.muted, OptionColors.mutedShadow, metrics)
            }
            // Only the first 60 results are shown. The place is PARTY for party mons, or else the
            // box's trimmed name, or "BOX n" with a 1-based number, so an unnamed box 0 reads "BOX
            // 1".
            results.take(60).forEachIndexed { i, (ref, mon) ->
                val where = when (ref) {
                    is MonRef.Party -> tr("PARTY")
                    is MonRef.Pc -> save.boxName(ref.at.box).trim().ifEmpty { "BOX ${ref.at.box + 1}" }
                }
                // Eggs show no level. Others use the level from save.mon for that ref, falling
                // back to the mon's own level field when the ref does not resolve.
                val level = if (mon.isEgg) "" else " Lv${save.mon(ref)?.second ?: mon.level}"
                OptionLine(
                    monLabel(mon) + level,
                    where,
                    false,
                    metrics,
                    labelWidth = 0.6f,
                    striped = i % 2 == 1,
                    onClick = {
                        if (ref is MonRef.Pc) {
                            // Only PC results switch the shown box. Every result sets the
                            // selection, moves to the Pokémon page and closes the overlay.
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

/**
 * Text restarts from value when the title or value changes. Done is valid only when the text
 * parses and falls within min..max. The +/- steps are the largest three of 1, 10, 100, 1000 and
 * 10000 whose tenfold still fits max: max 999 gives [1, 10], max 9999 gives [1, 10, 100], max
 * 999999 gives [100, 1000, 10000], and max 5 falls back to [1].
 */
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
    var text by remember(title, value) { mutableStateOf(value.toString()) }
    val parsed = text.toLongOrNull()
    val valid = parsed != null && parsed in min..max
    // Up to three step sizes that still fit the maximum.
    val steps = listOf(1L, 10L, 100L, 1000L, 10000L).filter { it * 10 <= max }.takeLast(3).ifEmpty { listOf(1L) }
    val u = m.u

    // A step starts from the parsed text, or from the initial value when the text does not parse,
    // and clamps the result. With max 99 and text "95", +10 gives 99.
    fun step(delta: Long) {
        text = ((parsed ?: value) + delta).coerceIn(min, max).toString()
    }

    OptionOverlay(onDismiss, Modifier.widthIn(max = 480.dp)) {
        Column(Modifier.padding(4 * u)) {
            GbaText(title, OptionColors.muted, OptionColors.mutedShadow, m)
            Spacer(Modifier.height(2 * u))
            // Only digits are kept, so a negative number cannot be typed, and an empty field
            // parses as null and makes Done invalid.
            OptionTextField(text, { s -> text = s.filter { it.isDigit() } }, m)
            steps.forEach { d ->
                Spacer(Modifier.height(2 * u))
                OptionLine("+$d", "", false, m, onClick = { step(d) })
                OptionLine("-$d", "", false, m, onClick = { step(-d) })
            }
            // Clear is offered only when the caller gives onClear, which the stack editor does.
            if (onClear != null) {
                Spacer(Modifier.height(2 * u))
                OptionLine(tr("Clear"), "", false, m, onClick = onClear)
            }
            Spacer(Modifier.height(2 * u))
            // Done shows the allowed range and is drawn as selected when valid; a tap while
            // invalid does nothing.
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

/**
 * Moves the amount picker's text by [delta] from [current] (or [low] when the text isn't a number),
 * kept within [low]..[high] and on whole multiples of [stepSize].
 */
private fun amountPickerStep(current: Long?, low: Long, high: Long, stepSize: Long, state: MutableState<String>, delta: Long) {
    // When stepSize is above 1, integer division rounds the moved value toward zero to a multiple
    // of stepSize before clamping. For example, current null, low 1, stepSize 10 and delta 25 give
    // 26, then 20; a moved value of −5 gives 0, which then clamps up to low.
    val moved = (current ?: low) + delta
    state.value = (if (stepSize > 1) moved / stepSize * stepSize else moved).coerceIn(low, high).toString()
}

/** Steps the amount picker's value down by [amount]. */
private fun amountPickerDecrement(amount: Long, current: Long?, low: Long, high: Long, stepSize: Long, state: MutableState<String>) {
    // Passes the amount negated, so the rounding and clamping match an increment.
    amountPickerStep(current, low, high, stepSize, state, -amount)
}

/** Steps the amount picker's value up by [amount]. */
private fun amountPickerIncrement(amount: Long, current: Long?, low: Long, high: Long, stepSize: Long, state: MutableState<String>) {
    amountPickerStep(current, low, high, stepSize, state, amount)
}

/**
 * These setters store the string exactly as given, with no trimming, filtering or length limit.
 */
private fun namePickerOnChange(state: MutableState<String>, s: String) { state.value = s }

private fun searchOverlayOnChange(state: MutableState<String>, s: String) { state.value = s }

private fun amountPickerOnChange(state: MutableState<String>, s: String) { state.value = s }
