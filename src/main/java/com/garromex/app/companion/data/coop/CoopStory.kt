package com.garromex.app.companion.data.coop

object CoopStory {
    /**
     * Volatile so a value set on one thread is seen by readers on others. NONE makes no story
     * battle joinable.
     */
    @Volatile var storyBattle: CoopStoryBattle = CoopStoryBattle.NONE

    private val events by lazy { COOP_STORY_EVENTS.associateBy { it.id } }

    fun byId(id: Int): StoryEvent? = events[id]

    private val storyTrainers by lazy {
        COOP_STORY_EVENTS.flatMap { it.trainers }.toSet() + COOP_TRAINER_WINS.map { it.trainerId }
    }

    /** True when the trainer appears in a story event or in the win table. */
    fun isStoryTrainer(trainerId: Int): Boolean = trainerId in storyTrainers

    // Wildcard flag for a trainer (1280 + id) plus, for trainers in the win table, their win flags.
    fun winFlags(trainerId: Int): List<Int> = winFlagsFrom(COOP_TRAINER_WINS, trainerId)

    internal fun winFlagsFrom(
        table: List<TrainerWin>,
        trainerId: Int,
    ): List<Int> = if (trainerId !in 1 until 855) {
        emptyList()
    } else {
        buildList {
            add(1280 + trainerId)
            table.firstOrNull { it.trainerId == trainerId }?.let { addAll(it.flags) }
        }
    }

}
