/*
 * Turns picker options into string keys and back: no overlay, a built-in frame style, or an
 * imported overlay by id; `of` falls back to None for keys it cannot resolve.
 */
package com.garromex.app.overlay

/**
 * Unified picker identity, stored and restored through its [key]. None's key is the
 * empty string.
 */
sealed class OverlayChoice {
    abstract val key: String

    object None : OverlayChoice() {
        override val key: String = ""
    }

    data class BuiltIn(val style: BuiltInFrames.Style) : OverlayChoice() {
        override val key: String = BuiltInFrames.key(style)
    }

    data class Imported(val id: String) : OverlayChoice() {
        override val key: String = "user:" + id
    }

    companion object {
        fun of(key: String?): OverlayChoice = when {
            key == null || key.isEmpty() -> None
            // A `builtin:` key whose style no longer resolves becomes None.
            key.startsWith("builtin:") -> BuiltInFrames.style(key)?.let { BuiltIn(it) } ?: None
            // Any `user:` key yields Imported without checking the store.
            key.startsWith("user:") -> Imported(key.removePrefix("user:"))
            else -> None
        }

        /**
         * None first, then every built-in style, then stored imports.
         */
        fun all(store: OverlayStore): List<OverlayChoice> =
            listOf(None) + BuiltInFrames.Style.entries.map(::BuiltIn) +
                store.list().map { Imported(it.id) }
    }
}
