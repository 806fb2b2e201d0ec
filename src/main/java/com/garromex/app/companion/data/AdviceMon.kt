/*
 * Groups an AdviceMon's type ids, level, move ids and nullable attack stats.
 */
package com.garromex.app.companion.data

data class AdviceMon(val types: List<Int>, val attack: Int?, val spAttack: Int?, val level: Int, val moves: List<Int>)
