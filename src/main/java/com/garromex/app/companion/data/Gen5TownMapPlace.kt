/*
 * Describes one place marker, with its position, kind, flag and optional visibility condition.
 */
package com.garromex.app.companion.data

data class Gen5TownMapPlace(val zone: Int, val place: Int, val x: Int, val y: Int, val kind: Int, val flag: Int, val shownBy: Int = -1)
