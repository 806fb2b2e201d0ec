package com.garromex.app.companion.ui

import com.garromex.app.companion.FlaggedFeatures

/** Rows hidden while the modern look flag is off, on every page. */
private val LOOK_ROWS = setOf(
  "CUSTOMIZE", "VIEW", "FONT SIZE", "MY LOOK",
  "SIDE BARS", "COMPANION BACKGROUND", "MENU BAR", "MENU BAR SIZE",
)
/** EXTRA rows held back beyond [LOOK_ROWS], per scoped [page] and flag-off. */
private val LOOK_PAGE_ROWS = mapOf(
  "TABS" to setOf("SHOW AS", "POSITION", "SIZE", "TABS"),
  "FIELD_HUD" to setOf("EDIT LAYOUT", "DELETE LAYOUT"),
  "TOUCH" to setOf("NEW LAYOUT", "DELETE LAYOUT"),
)
private val SETTINGS_PLUS_ROWS = setOf("SETTINGS FILE")

/**
 * Drops the rows each flag that is off hides, and any section header left
 * owning no rows. Returns [rows] unchanged when every flag is on or when
 * nothing was dropped.
 */
internal fun flaggedRows(rows: List<SettingRow>, page: String? = null): List<SettingRow> {
  // With both flags on nothing can be hidden, so the list is returned without filtering.
  if (FlaggedFeatures.modernLook && FlaggedFeatures.settingsPlus) return rows
  // A null or unknown page hides only the shared look rows.
  val pageHidden = page?.let { LOOK_PAGE_ROWS[it] } ?: emptySet()
  // Header rows are never dropped for the settings flag. The look flag can still drop a header
  // whose label matches.
  val kept = rows.filter {
    (FlaggedFeatures.modernLook || it.label !in LOOK_ROWS && it.label !in pageHidden) &&
      (FlaggedFeatures.settingsPlus || it.header || it.label !in SETTINGS_PLUS_ROWS)
  }
  // Equal sizes mean no row was dropped, so the same list instance is returned.
  if (kept.size == rows.size) return rows
  val out = ArrayList<SettingRow>()
  kept.forEachIndexed { i, r ->
    if (r.header) {
      // A header is kept only when the next kept row is not a header, so trailing and back-to-back
      // headers go.
      val next = kept.getOrNull(i + 1)
      if (next != null && !next.header) out.add(r)
    } else out.add(r)
  }
  return out
}
