/*
 * Two modal dialogs let the user edit a short text and return it through onConfirm, or leave
 * through onDismiss. Both build the same layout: an overlay capped at 520 dp wide, holding a title
 * window, a spacer and a list window with a text field and SAVE and CANCEL rows. Edits live in
 * local state seeded from current, so the caller only sees the new value when SAVE is pressed. The
 * rename dialog takes any text and explains its scope, while the look-name dialog keeps at most 20
 * characters and passes asciiOnly = true to its field.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garromex.app.companion.i18n.tr

/** Display-name editor (rename in the library list only). */
@Composable
fun LibraryRenameDialog(
    current: String,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so text is seeded from current only on first composition; if current
    // changes while the dialog stays shown, the user's edit is kept.
    var text by remember { mutableStateOf(current) }
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(max = 520.dp)) {
        Column {
            OptionTitleWindow(title = tr("RENAME"), metrics = m)
            // Gaps and paddings are multiples of m.u, so the layout scales with the chosen
            // metrics.
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column {
                    // maxLines = Int.MAX_VALUE lets this hint wrap over as many lines as the width
                    // needs instead of being cut.
                    GbaText(
                        text = tr("Name shown in the list (display only - the file keeps its name)."),
                        color = OptionColors.label,
                        shadow = OptionColors.labelShadow,
                        metrics = small,
                        modifier = Modifier.padding(horizontal = m.u * 8, vertical = m.u * 2),
                        maxLines = Int.MAX_VALUE,
                    )
                    OptionTextField(
                        value = text,
                        onValueChange = { text = it },
                        m = small,
                        modifier = Modifier.padding(horizontal = m.u * 8, vertical = m.u * 2),
                    )
                    // SAVE hands text over exactly as typed, so an empty or blank name reaches
                    // onConfirm unchanged, and any check is left to the caller.
                    OptionLine(
                        label = tr("SAVE"), value = null, selected = true, m = m,
                        rowHeight = m.rowHeight * 1.3f,
                        onClick = { onConfirm(text) },
                    )
                    // CANCEL calls the same onDismiss as the overlay, so the edited text is
                    // dropped either way.
                    OptionLine(
                        label = tr("CANCEL"), value = null, m = m, selected = false,
                        rowHeight = m.rowHeight * 1.3f, onClick = onDismiss,
                    )
                }
            }
        }
    }
}

/** Name a look (max 20 characters). */
@Composable
fun LookNameDialog(
    title: String,
    current: String,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var text by remember { mutableStateOf(current) }
    OptionOverlay(onDismiss = onDismiss, modifier = Modifier.widthIn(max = 520.dp)) {
        Column {
            // title goes through tr here, so callers pass the untranslated key.
            OptionTitleWindow(title = tr(title), metrics = m)
            Spacer(Modifier.height(m.u * 4))
            OptionListWindow(m, Modifier.fillMaxWidth()) {
                Column {
                    // take(20) trims every new value, so a 25-character paste keeps only its first
                    // 20 characters, and a typed 21st character is dropped.
                    OptionTextField(
                        value = text,
                        onValueChange = { text = it.take(20) },
                        m = small,
                        modifier = Modifier.padding(horizontal = m.u * 8, vertical = m.u * 2),
                        asciiOnly = true,
                    )
                    OptionLine(
                        label = tr("SAVE"), value = null, selected = true, m = m,
                        rowHeight = m.rowHeight * 1.3f,
                        onClick = { onConfirm(text) },
                    )
                    OptionLine(
                        label = tr("CANCEL"), value = null, m = m, selected = false,
                        rowHeight = m.rowHeight * 1.3f, onClick = onDismiss,
                    )
                }
            }
        }
    }
}
