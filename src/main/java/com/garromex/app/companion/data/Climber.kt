/*
 * Holds an Opened value together with a species number and a level, with no behavior of its own.
 */
package com.garromex.app.companion.data

internal class Climber(val o: Opened, val species: Int, val level: Int)
