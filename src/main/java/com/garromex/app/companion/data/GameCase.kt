package com.garromex.app.companion.data

/**
 * [name], a place name as the tables hold it, in the case the running game writes its place
 * names: in capitals on the Game Boy and GBA games (the é of POKéMON stays small, as their fonts
 * draw it), as written on the DS.
 */
fun gameCase(name: String): String =
    if (activeGame.isDsGame()) name else name.uppercase().replace('\u00C9', '\u00E9')
