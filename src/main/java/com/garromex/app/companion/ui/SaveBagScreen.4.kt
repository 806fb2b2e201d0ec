package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garromex.app.companion.data.save.BoxSort
import com.garromex.app.companion.data.save.MonRef
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.PcBoxesState.DexAction
import com.garromex.app.companion.ui.PcBoxesState.Editing

// Shows the overlay for whichever edit is open on the PC boxes screen and wires each picker to its handler.
@Composable
private fun MoreEditOverlays(
    state: PcBoxesState,
    editing: Editing,
    metrics: GbaTextMetrics,
) {
    val data = state.data
    // Every dismiss path shares this one lambda, which clears the open edit and so closes the
    // overlay.
    val close = remember(state) { { state.editing = null } }

    when (editing) {
        is Editing.Nature -> {
            // If the slot no longer holds a mon, nothing is drawn for this edit.
            val mon = data.mon(editing.at)?.first ?: return
            // Natures are picked by their index, 0 to 24, and natureName gives each its label.
            OptionSelector(
                title = tk("NATURE"),
                options = (0 until 25).toList(),
                selected = mon.nature,
                label = ::natureName,
                metrics = metrics,
                onChoose = remember(state, editing) { { onNatureSelected(state, editing, it) } },
                onDismiss = close,
            )
        }

        is Editing.Ability -> {
            val mon = data.mon(editing.at)?.first ?: return
            val abilities = mon.game.abilities(mon.species)
            // Each ability is listed once; a repeated one keeps only its first slot.
            val options = abilities.indices.filter { abilities.indexOf(abilities[it]) == it }
            // If the mon's ability is not in the species list, the first entry is highlighted
            // instead of none.
            OptionSelector(
                title = tk("ABILITY"),
                options = options,
                selected = abilities.indexOf(mon.ability).coerceAtLeast(0),
                label = remember(mon, abilities) { { i -> mon.game.abilityName(abilities[i]) } },
                metrics = metrics,
                onChoose = remember(state, editing) { { onAbilitySelected(state, editing, it) } },
                onDismiss = close,
            )
        }

        is Editing.Level -> {
            // The second value of the looked-up pair is the level shown for the slot.
            val level = (data.mon(editing.at) ?: return).second
            // The level can go up to 100 but never below the level read from the save for this
            // slot.
            AmountPicker(
                title = tk("LEVEL"),
                value = level.toLong(),
                min = state.editor.levelAsRead(editing.at).toLong(),
                max = 100L,
                metrics = metrics,
                onDismiss = close,
                onChange = remember(state, editing) { { v -> onLevelChanged(state, editing, v) } },
            )
        }

        is Editing.Friendship -> {
            val mon = data.mon(editing.at)?.first ?: return
            AmountPicker(
                title = tk("FRIENDSHIP"),
                value = mon.friendship.toLong(),
                min = 0L,
                max = 255L,
                metrics = metrics,
                onDismiss = close,
                onChange = remember(state, editing) { { v -> onFriendshipChanged(state, editing, v) } },
            )
        }

        is Editing.Stat -> {
            val mon = data.mon(editing.at)?.first ?: return
            val values = if (editing.ev) mon.evs else mon.ivs
            // Worked example: with EVs 252, 252, 4, 0, 0, 0 and the third stat open, the other
            // stats sum to 504, so the cap is minOf(255, 510 - 504) = 6.
            val max = if (editing.ev) {
                // A stat holds at most 255 EVs and all stats together at most 510.
                minOf(255, 510 - (values.sum() - values[editing.stat]))
            } else {
                31
            }
            // The handler is remembered against the current EV or IV array as well, so it rebuilds
            // when those values change and not only when the state or the edit changes.
            AmountPicker(
                title = statLabel(editing.stat) + " " + tk(if (editing.ev) "EV" else "IV"),
                value = values[editing.stat].toLong(),
                min = 0L,
                max = max.toLong(),
                metrics = metrics,
                onDismiss = close,
                onChange = remember(values, state, editing) { { v -> onStatChanged(values, state, editing, v) } },
            )
        }

        is Editing.Nickname -> {
            val mon = data.mon(editing.at)?.first ?: return
            // The picker only accepts text that the editor reports it can write, capped at the
            // nickname length for this slot.
            NamePicker(
                title = tk("NICKNAME"),
                current = monLabel(mon),
                maxLength = state.editor.nicknameMax(editing.at),
                metrics = metrics,
                onDismiss = close,
                validate = state.editor::canWrite,
                onChange = remember(state, editing) { { v -> onNicknameChanged(state, editing, v) } },
            )
        }

        is Editing.RenameBox -> {
            // The stored box name is shown with its surrounding spaces trimmed.
            NamePicker(
                title = tk("BOX NAME"),
                current = data.boxName(editing.box).trim(),
                maxLength = state.editor.boxNameMax,
                metrics = metrics,
                onDismiss = close,
                validate = state.editor::canWrite,
                onChange = remember(state, editing) { { v -> onBoxNameChanged(state, editing, v) } },
            )
        }

        is Editing.SortBox -> {
            val sorts = BoxSort.entries
            // A selection of -1 highlights no option, because a sort is a one-off action with no
            // current value.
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
                metrics = metrics,
                onChoose = remember(state, editing, sorts) { { onSortChanged(state, editing, sorts, it) } },
                onDismiss = close,
            )
        }

        is Editing.Release -> {
            // Release only ever looks up a PC slot, so editing.at is a box position rather than a
            // party one.
            val mon = data.mon(MonRef.Pc(editing.at))?.first ?: return
            OptionConfirm(
                title = tk("RELEASE?"),
                message = tr(
                    "{0} goes back to the wild and leaves the box. You can still UNDO ALL before you save.",
                    monLabel(mon),
                ),
                actionLabel = tk("RELEASE"),
                metrics = metrics,
                onConfirm = remember(state, mon, editing) { { releaseConfirmed(state, mon, editing) } },
                onDismiss = close,
            )
        }

        Editing.Search -> SearchOverlay(state = state, metrics = metrics, onDismiss = close)

        is Editing.Dex -> {
            // Each dex action brings its own title and warning, and all three are confirmed with
            // the same OK button.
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
                actionLabel = tk("OK"),
                metrics = metrics,
                onConfirm = remember(state, editing) { { dexConfirmed(state, editing) } },
                onDismiss = close,
            )
        }

        is Editing.Event -> OptionConfirm(
            title = bagItemLabel(editing.event.item),
            message = tr(
                "It goes in your key items pocket, the way the event handed it out. {0}.",
                editing.event.note(state.data3.format),
            ),
            actionLabel = tk("GET"),
            metrics = metrics,
            onConfirm = remember(state, editing) { { eventConfirmed(state, editing) } },
            onDismiss = close,
        )

        else -> Unit
    }
}
