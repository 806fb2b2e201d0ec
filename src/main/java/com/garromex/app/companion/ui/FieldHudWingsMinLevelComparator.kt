package com.garromex.app.companion.ui

/** Wing field order: ascending by [HudWild.minLevel]. */
internal class FieldHudWingsMinLevelComparator : Comparator<HudWild> {
  /**
   * Equal min levels compare as 0, so a stable sort keeps their incoming order.
   */
  override fun compare(a: HudWild, b: HudWild) = a.minLevel.compareTo(b.minLevel)
}
