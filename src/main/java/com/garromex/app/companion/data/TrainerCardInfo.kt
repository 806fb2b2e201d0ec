package com.garromex.app.companion.data

/** What a Game Boy trainer card shows: [name] in the cart's character codes. [dexCaught] is null
 *  when the card has no Pokédex line. */
data class TrainerCardInfo(
    val style: CardStyle,
    val name: List<Int>,
    val female: Boolean,
    val trainerId: Int,
    val hours: Int,
    val minutes: Int,
    val money: Long,
    val dexCaught: Int?,
    val badges: Int,
)
