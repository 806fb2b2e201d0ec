package com.garromex.app.companion.data

/** Where the Mystery Dungeon art lives among the game's pictures ([GameArt] paths). */
object PmdArt {
    /** The team member portrait of [id] (a species index; 600 and up its alternate faces). */
    fun portraitPath(id: Int): String = "pmd/portraits/$id.png"
}
