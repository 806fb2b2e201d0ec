package com.garromex.app.n3ds

/**
 * Gen 6 trainers: a team member as the trainer data holds it, and per game the text file with the
 * trainer names and the ids of the league's trainers.
 */
object Gen6Trainers {
    data class Mon(val species: Int, val form: Int, val level: Int, val moves: List<Int>)

    data class Game(val namesFile: Int, val league: Set<Int>)

    /** X and Y. Their file numbers are not in the tree, so nothing assigns this yet. */
    lateinit var XY: Game
}
