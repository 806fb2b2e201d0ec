package com.garromex.app.companion.data

/** A shiny found during a hunt. */
data class HuntShiny(
    val species: Int,
    val name: String,
    val count: Int,
    val at: Long,       // find time
)
