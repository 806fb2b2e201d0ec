package com.garromex.app.companion.data.coop

/** One story event: where it triggers, its script, and the trainers tied to it. */
data class StoryEvent(
    val id: Int,
    val kind: StoryKind,
    val mapGroup: Int,
    val mapNum: Int,
    val x: Int,
    val y: Int,
    val script: Long,
    val label: String,
    val trainers: List<Int>,
)
