package com.garromex.app.companion.data

/**
 * Le journal de missions actuel : la quête principale et sa ligne, les quêtes secondaires,
 * les noms indexés par identifiant et la table des missions.
 */
data class MissionLog(
    val story: Mission?,
    val storyLine: StoryLine?,
    val missions: List<Mission>,
    val names: Map<Int, String> = emptyMap(),
    val table: MissionTable? = null,
) {
    /** Toutes les missions (quête principale en tête, puis les secondaires). */
    val all: List<Mission> get() = listOfNotNull(story) + missions

    /** Nombre de missions secondaires terminées. */
    val doneCount: Int get() = missions.count { it.state == MissionState.DONE }
}
