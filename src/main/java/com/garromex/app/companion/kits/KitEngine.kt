package com.garromex.app.companion.kits

/** Which engine a ROM's game is built on; `ds` marks the DS ones. */
enum class KitEngine(val id: String, val ds: Boolean = false) {
    /**
     * `ds` defaults to false, so FireRed and Emerald aren't DS.
     */
    FIRERED("firered"),
    EMERALD("emerald"),
    HEARTGOLD("heartgold", ds = true),
    PLATINUM("platinum", ds = true),
    BLACK("black", ds = true),
    BLACK2("black2", ds = true),
}
