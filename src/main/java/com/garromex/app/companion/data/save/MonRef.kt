package com.garromex.app.companion.data.save

/** A monster's place in a save: a party slot or a box slot. */
sealed class MonRef {
    /**
     * Only Pc carries a BoxSlot, so only Pc refs can become Pal Park or Poké Transfer routes.
     */
    data class Party(val index: Int) : MonRef()
    data class Pc(val at: BoxSlot) : MonRef()
}
