package com.garromex.app.companion.data

data class Gen2BoxLayout(
  val curBox: Long,
  val boxNames: Long,
  val activeBox: Long,
  val firstBox: Long,
  val boxesPerBank: Int,
) {
  // Stored boxes are 0x450 bytes apart, boxesPerBank of them to each cart RAM bank.
  fun storedBox(b: Int): Long =
    cartRam((firstBox shr 16).toInt() - 16 + b / boxesPerBank, (firstBox and 0xffffL).toInt() + b % boxesPerBank * 0x450)
  fun boxAt(b: Int, current: Int): Long = if (b == current) activeBox else storedBox(b)
}
