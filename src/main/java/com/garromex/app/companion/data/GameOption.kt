/*
 * An immutable value holding a string id, a title and two boolean flags.
 */
package com.garromex.app.companion.data

data class GameOption(
    val id: String,
    val title: String,
    val likely: Boolean,
    val readsParty: Boolean,
)
