package com.garromex.app

/** A thread-safe set of the song keys seen so far. */
class SeenSongs {
    /**
     * A private lock means callers cannot hold it.
     */
    private val lock = Any()
    /**
     * A LinkedHashSet keeps keys in the order they were first seen.
     */
    private val keys = LinkedHashSet<String>()

    /** Adds the key and tells whether it wasn't there yet. */
    fun add(key: String): Boolean = synchronized(lock) { keys.add(key) }

    operator fun contains(key: String): Boolean = synchronized(lock) { key in keys }
}
