package com.garromex.app.companion

import okio.Path

/**
 * Imports and removes Delta skins against the current touch style, reading and
 * writing it through the given functions.
 */
class TouchSkinSession(
    private val store: DeltaSkinStore,
    private val readStyle: () -> TouchControlsStyle,
    private val writeStyle: (TouchControlsStyle) -> Unit,
) {
    /**
     * Imports the skin at [path]; a missing path or a failed import comes back
     * as a single refusal.
     */
    fun import(path: Path?): DeltaSkinStore.ImportResult =
        runCatching { path?.let { store.import(it) } }.getOrNull()
            ?: DeltaSkinStore.ImportResult(emptyList(), listOf("it couldn't be opened"))

    /**
     * Folds an import into the current style and says what happened.
     */
    fun complete(result: DeltaSkinStore.ImportResult): Pair<String, String> {
        // The style is read on every call, so the import folds into whatever is stored at that
        // moment.
        val outcome = TouchSkinImport.complete(result, readStyle())
        // Written even when the fold left the style unchanged.
        writeStyle(outcome.style)
        return outcome.notice
    }

    /**
     * Removes a skin and any assignment of it; false when the store didn't
     * delete it, in which case the style is left alone.
     */
    fun delete(id: String): Boolean {
        if (!store.delete(id)) return false
        // The assignment is cleared only after the store confirms the delete, so a skin still
        // stored keeps its assignment.
        writeStyle(readStyle().withoutSkin(id))
        return true
    }
}
