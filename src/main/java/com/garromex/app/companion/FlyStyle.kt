package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** how a fly warp is shown. */
enum class FlyStyle(val id: Int, val label: String) {
  /**
   * The ids are the stored values, so they must stay stable; unknown ids read as CLASSIC.
   */
  CLASSIC(0, tk("CLASSIC")),
  SCENIC(1, tk("SCENIC")),
  ;

  companion object {
    /** the classic style is the default for an unknown value. */
    fun of(id: Int): FlyStyle = entries.firstOrNull { it.id == id } ?: CLASSIC
  }
}
