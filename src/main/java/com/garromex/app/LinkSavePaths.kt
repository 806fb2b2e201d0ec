/*
 * Gives each game in a link session its own save path and prepares each one. forGames keeps the
 * first use of each path and renames any repeats. prepare runs recovery before any battery
 * preparation, and reports which slots kept their original save.
 */
package com.garromex.app

import okio.Path

object LinkSavePaths {
    sealed interface Preparation {
        class Ready(val paths: List<Path>, val primarySlots: List<Int>) : Preparation
        class Failed(val reason: String) : Preparation
    }

    /**
     * The result has the same length and order as own. For example, [a/g.sav, a/g.sav] becomes
     * [a/g.sav, a/g (link 2).sav]. A candidate name already present anywhere in own is skipped.
     */
    fun forGames(own: List<Path>): List<Path> {
        val taken = own.toHashSet()
        val seen = LinkedHashSet<Path>()
        return own.map { path ->
            if (seen.add(path)) return@map path
            val name = path.name
            val base = name.substringBeforeLast('.')
            // A name without a dot gets no extension, and base is then the whole name.
            val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            var suffix = 2
            // Every path that needs renaming must have a parent directory, or this line throws.
            val parent = requireNotNull(path.parent)
            while (true) {
                val candidate = parent / "$base (link $suffix)$ext"
                if (candidate !in taken && seen.add(candidate)) return@map candidate
                suffix++
            }
            error("no free name")
        }
    }

    fun <T> prepare(
        games: List<T>,
        recover: () -> Boolean,
        saveFor: (T) -> Path,
        prepareBattery: (Path) -> String?,
    ): Preparation {
        if (!recover()) return Preparation.Failed(ClosedSaveEdits.recoveryError())
        val ownSaves = games.map(saveFor)
        val linkSaves = forGames(ownSaves)
        // prepareBattery runs on every path before the first error is chosen.
        val batteryError = linkSaves
            .map(prepareBattery)
            .firstOrNull { it != null }
        if (batteryError != null) return Preparation.Failed(batteryError)
        return Preparation.Ready(
            linkSaves,
            linkSaves.indices.filter { linkSaves[it] == ownSaves[it] },
        )
    }
}
