package com.garromex.app.companion.ui

/** Where the docs screen gets its manual from. */
object DocsSources {
    /**
     * Volatile so a source set on one thread is seen by readers on others.
     */
    @Volatile var current: DocsSource? = null

    /**
     * Throws IllegalStateException until current is set.
     */
    fun get(): DocsSource = current ?: error("DocsSources.current isn't set")
}
