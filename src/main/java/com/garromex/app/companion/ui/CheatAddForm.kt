/*
 * Builds the screen for typing in a cheat, plus the title and message shown after a cheat file
 * import. The form keeps its inputs in remembered Compose state, and ADD passes the code lines
 * through CheatCodes.normalize and CheatCheck.check before it either calls onAdd or sets an error.
 * The type picker is drawn in the same Box after the scrolling column, so it covers the form while
 * typeMenu is true. cheatImportNotice turns the counts in a CheatStore.Import into one title and a
 * message built from its non-zero counts.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.cheats.Cheat
import com.garromex.app.cheats.CheatCheck
import com.garromex.app.cheats.CheatCodes
import com.garromex.app.cheats.CheatStore
import com.garromex.app.cheats.CheatType
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

/**
 * Form for adding a cheat: a name, one or more code lines and, outside Action Replay DS, the
 * code type. AUTO leaves the type to [CheatCheck]; a picked type checks every line as that type.
 * ADD hands the checked cheat, switched on, to [onAdd], or names the lines that couldn't be read.
 * An empty name becomes "CHEAT N" with N = [cheatNumber].
 */
@Composable
internal fun CheatAddForm(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    actionReplayDs: Boolean,
    cheatNumber: Int,
    onCancel: () -> Unit,
    onAdd: (Cheat) -> Unit,
    modifier: Modifier = Modifier,
) {
    // typeMenu shows or hides the type selector overlay, and error holds the message from the last
    // failed ADD, or null when none is shown; all five values are remembered, so they last only
    // while this form stays in composition.
    var typeMenu by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(CheatType.AUTO) }
    var error by remember { mutableStateOf<String?>(null) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // One scrolling column: the hint scrolls together with the form.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The hint is chosen by mode: Action Replay DS has one code format, while the other
            // mode mentions AUTO and picking a type.
            val hint = if (actionReplayDs) tr("Type or paste an Action Replay DS code, one line or many.")
            else tr("Type or paste a GameShark, Action Replay or CodeBreaker code, one line or many. AUTO works out which it is; pick the type when a code doesn't take.")
            PageHint(hint, m, small)
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(horizontal = m.u * 4),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    GbaText(
                        tr("NAME"),
                        OptionColors.label,
                        OptionColors.labelShadow,
                        m,
                        Modifier.padding(vertical = m.u * 2),
                    )
                    OptionTextField(
                        value = name,
                        onValueChange = { name = it; error = null },
                        m = small,
                        label = tr("e.g. INFINITE MONEY"),
                    )
                    Spacer(Modifier.height(m.u * 4))
                    GbaText(
                        tr("CODE"),
                        OptionColors.label,
                        OptionColors.labelShadow,
                        m,
                        Modifier.padding(vertical = m.u * 2),
                    )
                    // Text is upper-cased on every edit, so normalize always receives upper-case
                    // code, and any old error goes away as soon as the code changes.
                    OptionTextField(
                        value = code,
                        onValueChange = { code = it.uppercase(); error = null },
                        m = small,
                        // Shows the two 8-character halves of a code line.
                        label = "XXXXXXXX YYYYYYYY",
                        minLines = 3,
                    )
                    Spacer(Modifier.height(m.u * 2))
                    // Action Replay DS codes have no type to pick.
                    if (!actionReplayDs) {
                        // This row is the only thing that opens the type menu, so in Action Replay
                        // DS mode type is never changed here and stays at AUTO unless it was
                        // picked while the row was shown.
                        OptionLine(
                            label = tk("TYPE"), value = type.label,
                            selected = false, m = m,
                            // Offset left by the column's side padding.
                            modifier = Modifier.offset(x = (-m.u) * 4),
                            rowHeight = m.rowHeight * 1.2f,
                            onClick = { typeMenu = true },
                        )
                    }
                    // The bad lines are joined into a single list, so the message is capped at
                    // four lines.
                    error?.let { GbaText(it, OptionColors.value, OptionColors.valueShadow, small, Modifier.padding(top = m.u * 4), maxLines = 4) }
                    Row(
                        Modifier.padding(vertical = m.u * 4),
                        horizontalArrangement = Arrangement.spacedBy(m.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OptionButton(tk("CANCEL"), m, onClick = onCancel)
                        // ADD is active only when the code has non-blank text. The name is
                        // trimmed, so a name made only of spaces also falls back, e.g. cheatNumber
                        // 3 gives "CHEAT 3". The check gets both the picked type and the mode. A
                        // non-null result.cheat is passed on with enabled forced to true.
                        OptionButton(tk("ADD"), m, value = true, active = code.isNotBlank(), onClick = {
                            val lines = CheatCodes.normalize(code)
                            val candidate = name.trim().ifEmpty { tr("CHEAT {0}", cheatNumber) }
                            val result = CheatCheck.check(Cheat(candidate, lines), type, actionReplayDs)
                            val cheat = result.cheat
                            if (cheat == null) {
                                // When there is no cheat and the bad list is empty, a general
                                // message is shown. Otherwise the bad entries are joined with ", "
                                // and the wording follows the mode and type, e.g. bad A and B
                                // under a picked type reads "mGBA can't read A, B as a <type>
                                // code." with the type label translated.
                                error = if (result.bad.isEmpty()) tr("That isn't a code.")
                                else if (actionReplayDs) tr("{0} isn't an Action Replay DS line.", result.bad.joinToString(", "))
                                else if (type == CheatType.AUTO) tr("mGBA can't read {0}.", result.bad.joinToString(", "))
                                else tr("mGBA can't read {0} as a {1} code.", result.bad.joinToString(", "), tr(type.label))
                            } else onAdd(cheat.copy(enabled = true))
                        })
                    }
                }
            }
        }
        if (typeMenu) {
            // Every CheatType entry is offered, AUTO included. Picking one sets the type, clears
            // the error and closes the menu, while dismissing only closes it and keeps the type.
            OptionSelector(
                title = tk("TYPE"), options = CheatType.entries, selected = type,
                label = { it.label }, m = m,
                onPick = { type = it; error = null; typeMenu = false },
                onDismiss = { typeMenu = false },
            )
        }
    }
}

/** Title and message reporting a cheat file import; a null result means the file couldn't be read. */
internal fun cheatImportNotice(r: CheatStore.Import?): Pair<String, String> = when {
    r == null -> tk("CAN'T READ THAT FILE") to tr("Pick a RetroArch .cht or an mGBA .cheats file.")
    // All three counts are zero here, so nothing in the file was recognised; badLines is not
    // looked at.
    r.added == 0 && r.badCheats == 0 && r.duplicates == 0 -> tk("NO CHEATS FOUND") to
        tr("That file has no cheats in a format GarroMex reads (RetroArch .cht, mGBA .cheats).")
    else -> {
        // Five added gives "5 CHEATS ADDED", while zero added with only bad or duplicate cheats
        // gives the NO CHEATS ADDED title.
        val title = if (r.added == 0) tk("NO CHEATS ADDED") else tr("{0} CHEATS ADDED", r.added)
        // Each sentence appears only when its count is above zero, and they are joined with
        // spaces; e.g. added 2, badCheats 1, badLines 3, duplicates 0 gives the OFF note followed
        // by "1 left out: mGBA can't read 3 of their code lines."
        title to listOfNotNull(
            r.added.takeIf { it > 0 }?.let { tr("They start OFF: tap one to turn it on.") },
            r.badCheats.takeIf { it > 0 }?.let { tr("{0} left out: mGBA can't read {1} of their code lines.", r.badCheats, r.badLines) },
            r.duplicates.takeIf { it > 0 }?.let { tr("{0} were already in the list.", r.duplicates) },
        ).joinToString(" ")
    }
}
