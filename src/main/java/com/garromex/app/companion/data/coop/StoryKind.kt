/*
 * Enumerates the trigger kinds a StoryEvent's kind field can take.
 */
package com.garromex.app.companion.data.coop

enum class StoryKind {
    COORD,
    OBJECT,
    FRAME,
}
