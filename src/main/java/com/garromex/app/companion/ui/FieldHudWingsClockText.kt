package com.garromex.app.companion.ui

/** The wings' clock formatter: a typed top-level object delegating to [plainClock]. */
internal object FieldHudWingsClockText : (Long) -> String {
  /**
   * A named object gives one shared instance of this formatter function.
   */
  override fun invoke(ms: Long): String = plainClock(ms)
}
