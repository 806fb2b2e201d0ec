/*
 * A named cheat's code lines, directive and enabled flag; checks return edited copies.
 */
package com.garromex.app.cheats

data class Cheat(
    val name: String,
    val lines: List<String>,
    val directive: String = "",
    val enabled: Boolean = false,
)
