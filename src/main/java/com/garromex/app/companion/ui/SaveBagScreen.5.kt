package com.garromex.app.companion.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.garromex.app.companion.data.save.BoxSort
import com.garromex.app.companion.data.save.Gen3Names
import com.garromex.app.companion.data.save.SaveMon
import com.garromex.app.companion.data.save.TrainerBagEditor
import com.garromex.app.companion.i18n.tr
import kotlin.enums.EnumEntries

// Edit handlers used by MoreEditOverlays for the PC boxes state.

private fun pickNature(state: PcBoxesState, editing: PcBoxesState.Editing, nature: Int) {
    state.edit {
        // Each handler assumes editing is the matching Editing subtype; any other kind throws
        // ClassCastException.
        reroll((editing as PcBoxesState.Editing.Nature).at, nature)
    }
}

private fun pickAbility(state: PcBoxesState, editing: PcBoxesState.Editing, ability: Int) {
    state.edit {
        reroll((editing as PcBoxesState.Editing.Ability).at, ability = ability)
    }
}

private fun pickLevel(state: PcBoxesState, editing: PcBoxesState.Editing, level: Long) {
    state.edit {
        setLevel((editing as PcBoxesState.Editing.Level).at, level.toInt())
    }
}

private fun pickFriendship(state: PcBoxesState, editing: PcBoxesState.Editing, friendship: Long) {
    state.edit {
        setFriendship((editing as PcBoxesState.Editing.Friendship).at, friendship.toInt())
    }
}

private fun pickStat(values: IntArray, state: PcBoxesState, editing: PcBoxesState.Editing, value: Long) {
    // Work on a copy so the shown values are not changed in place.
    val updated = values.copyOf()
    // The picker gives a Long; toInt keeps only its low 32 bits. The whole array is then written
    // back, not only the changed entry.
    updated[(editing as PcBoxesState.Editing.Stat).stat] = value.toInt()
    state.edit {
        val stat = editing as PcBoxesState.Editing.Stat
        val ev = stat.ev
        val at = stat.at
        // The same Stat editing kind serves both EVs and IVs; ev chooses which set is written.
        if (ev) {
            setEvs(at, updated)
        } else {
            setIvs(at, updated)
        }
    }
}

private fun pickNickname(state: PcBoxesState, editing: PcBoxesState.Editing, name: String) {
    state.edit {
        setNickname((editing as PcBoxesState.Editing.Nickname).at, name)
    }
}

private fun pickBoxName(state: PcBoxesState, editing: PcBoxesState.Editing, name: String) {
    state.edit {
        renameBox((editing as PcBoxesState.Editing.RenameBox).box, name)
    }
}

private fun pickBoxSort(
    state: PcBoxesState,
    editing: PcBoxesState.Editing,
    entries: EnumEntries<BoxSort>,
    index: Int,
) {
    state.edit {
        // Sorting takes the shown label function, so name order matches what the box displays.
        sortBox((editing as PcBoxesState.Editing.SortBox).box, entries[index], ::monLabel)
    }
    // Slots move during the sort, so the old selection would point at a different mon.
    state.selected = null
}

private fun confirmRelease(state: PcBoxesState, mon: SaveMon, editing: PcBoxesState.Editing) {
    // The message is built before release, while the mon can still be labelled.
    state.edit(tr("Bye-bye, {0}!", monLabel(mon))) {
        release((editing as PcBoxesState.Editing.Release).at)
    }
    // The released slot no longer holds the selected mon.
    state.selected = null
}

private fun confirmDex(state: PcBoxesState, editing: PcBoxesState.Editing) {
    state.edit {
        // Dex actions need the receiver to be a TrainerBagEditor; any other receiver throws
        // ClassCastException.
        val editor = this as TrainerBagEditor
        when ((editing as PcBoxesState.Editing.Dex).kind) {
            PcBoxesState.DexAction.REGISTER_OWNED -> editor.registerOwned()
            // false marks every entry as seen only, while true below marks every entry as caught.
            PcBoxesState.DexAction.ALL_SEEN -> editor.markAllDex(false)
            PcBoxesState.DexAction.ALL_CAUGHT -> editor.markAllDex(true)
        }
    }
}

private fun confirmEvent(state: PcBoxesState, editing: PcBoxesState.Editing) {
    state.edit3(
        tr(
            "{0} is in your key items pocket",
            bagItemLabel((editing as PcBoxesState.Editing.Event).event.item)
        )
    ) {
        giveEvent((editing as PcBoxesState.Editing.Event).event)
    }
}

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
    // The typed text is kept across recompositions and resets to value only when the title or
    // starting value changes, e.g. when another slot is opened.
    var text by remember(title, value) { mutableStateOf(value) }
    // The name can be confirmed only when it is non-blank, short enough and valid.
    val z = text.isNotBlank() && text.length <= maxLength && validate(text)
    val u = m.u
    OptionOverlay(onDismiss, Modifier.widthIn(max = 520.dp)) {
        val keyFocus = remember { FocusRequester() }
        GbaWindow {
            WindowTitle(title, m)
            Spacer(Modifier.height(8.dp))
            BasicTextField(
                value = text,
                onValueChange = { text = NamePickerDialog.typedEntry(it, maxLength, validate) },
                singleLine = true,
                textStyle = GbaText.Body.copy(color = GbaUi.WindowText),
                cursorBrush = SolidColor(GbaUi.Body),
                decorationBox = { inner ->
                    GbaSoftKeyStrip(
                        body = u,
                        divider = u,
                        right = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                itemGlyph(filename = "btn_b.png", fallback = "B", body = u)
                                Spacer(Modifier.width(6.dp))
                                SelectWord(tr("Back"), u)
                                Spacer(Modifier.width(10.dp))
                                itemGlyph(filename = "btn_a.png", fallback = "A", body = u)
                                Spacer(Modifier.width(6.dp))
                                SelectWord(tr("OK"), u)
                            }
                        }
                    ) { inner() }
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .windowFrame()
                        .focusRequester(keyFocus)
                        .focusable()
                        .onPreviewKeyEvent {
                            // Enter is consumed even when the name is not acceptable, so it never
                            // falls through to other handlers; it just does nothing until z holds.
                            if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                                if (z) onDone(text)
                                true
                            } else if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                                onDismiss()
                                true
                            } else {
                                // Other keys are left unhandled so the text field still receives
                                // typing and cursor movement.
                                false
                            }
                        }
                        .padding(horizontal = 5.dp, vertical = 3.dp)
            )
            // Runs once when the picker enters composition, after the requester is attached, so
            // keys work without tapping the field first.
            LaunchedEffect(Unit) { keyFocus.requestFocus() }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = onDismiss,
                    modifier =
                        Modifier
                            .weight(1f)
                            .semantics {
                                contentDescription = accessibilityLabel("Cancel")
                            },
                    shape = GbaGlass.ButtonShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.1f),
                        contentColor = GbaUi.Body
                    )
                ) { SelectWord(tr("Cancel"), u, color = GbaUi.Body) }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        if (z) onDone(text)
                    },
                    modifier =
                        Modifier
                            .weight(1f)
                            .semantics {
                                contentDescription = accessibilityLabel("OK")
                            },
                    enabled = z,
                    shape = GbaGlass.ButtonShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.1f),
                        contentColor = GbaUi.Body,
                        disabledContainerColor = Color.White.copy(alpha = 0.1f),
                        disabledContentColor = GbaUi.Dim
                    )
                ) { SelectWord(tr("OK"), u, color = GbaUi.Body) }
            }
        }
    }
}
