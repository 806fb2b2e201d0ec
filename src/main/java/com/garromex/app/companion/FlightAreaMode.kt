package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** which areas flight may reach. */
enum class FlightAreaMode(val id: Int, val label: String) {
  /**
   * The ids are the stored values, so they must stay stable; unknown ids read as SEEN.
   */
  SEEN(0, tk("VISITED")),
  ANYWHERE(1, tk("ANYWHERE")),
  ;

  companion object {
    /** the visited mode is the default for an unknown value. */
    fun of(id: Int): FlightAreaMode = entries.firstOrNull { it.id == id } ?: SEEN
  }
}
