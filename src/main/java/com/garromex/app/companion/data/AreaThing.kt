package com.garromex.app.companion.data

// One entry of a map's Area Things list.
data class AreaThing(
    val kind: AreaKind,
    val id: Int,
    val flag: Int,
    val qty: Int,
    val wants: Int,
    val where: String,
)
