package com.garromex.app.companion.data

/** What using or giving an item to one party slot would do. */
enum class SlotVerdict { OK, NO_EFFECT, EGG, HOLDS_MAIL, HOLDS_IT, BAG_FULL }
