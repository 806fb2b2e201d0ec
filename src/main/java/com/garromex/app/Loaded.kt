package com.garromex.app

/** Either still loading or holding a loaded value. */
sealed interface Loaded<out T> {
    data object Loading : Loaded<Nothing>
    data class Ready<out T>(val value: T) : Loaded<T>

    /**
     * Null while Loading, and also for a Ready holding null.
     */
    val valueOrNull: T?
        get() = (this as? Ready)?.value
}
