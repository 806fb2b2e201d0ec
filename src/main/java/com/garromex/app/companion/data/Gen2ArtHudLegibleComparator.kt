package com.garromex.app.companion.data

// Orders colours by the sum of their red, green and blue channels.
private class Gen2ArtHudLegibleComparator : Comparator<Int> {
  override fun compare(a: Int, b: Int) = compareValues(
    Gen2Art.hudLegibleCh(a, 16) + Gen2Art.hudLegibleCh(a, 8) + Gen2Art.hudLegibleCh(a, 0),
    Gen2Art.hudLegibleCh(b, 16) + Gen2Art.hudLegibleCh(b, 8) + Gen2Art.hudLegibleCh(b, 0),
  )
}
