package com.garromex.app.companion.data.save

/** The kinds of bag pocket a save editor shows. */
enum class PocketKind { ITEMS, MEDICINE, BALLS, TMHM, BERRIES, MAIL, BATTLE, KEY, HELD, MEGA }
