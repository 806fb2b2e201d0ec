package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk
import com.garromex.app.overlay.OverlayChoice

/** Settings rows for the overlay choices: built-in choices first, then imported ones (as
 *  removal rows while removing), built from data the UI already loaded. */
internal fun overlayChoiceRows(
  choices: List<Pair<String, String>>,
  selected: String,
  removing: Boolean,
  pick: (String) -> Unit,
  remove: (String, String) -> Unit,
): List<SettingRow> = buildList {
  add(groupTitle(tk("BUILT-IN")))
  // Any choice that does not parse as Imported counts as built-in.
  choices.filter { OverlayChoice.of(it.first) !is OverlayChoice.Imported }.forEach { (raw, label) ->
    add(SettingRow(label, if (raw == selected) tk("ON") else null, onClick = { pick(raw) }))
  }
  add(groupTitle(tk("IMPORTED")))
  val imported = choices.mapNotNull { (raw, label) ->
    (OverlayChoice.of(raw) as? OverlayChoice.Imported)?.let { Triple(raw, it.id, label) }
  }
  // A disabled placeholder keeps the group from being empty.
  if (imported.isEmpty()) add(SettingRow(tk("NONE YET: IMPORT FILE BELOW"), null, enabled = false, onClick = {}))
  imported.forEach { (raw, id, label) ->
    if (removing) add(SettingRow(label, tk("REMOVE"), onClick = { remove(id, label) }))
    else add(SettingRow(label, if (raw == selected) tk("ON") else null, onClick = { pick(raw) }))
  }
}
