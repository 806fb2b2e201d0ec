/*
 * Lists the seven encounter methods, with SAND after the three rods.
 */
package com.garromex.app.companion.data

enum class WildMethod { GRASS, SURF, ROCK_SMASH, OLD_ROD, GOOD_ROD, SUPER_ROD, SAND }
