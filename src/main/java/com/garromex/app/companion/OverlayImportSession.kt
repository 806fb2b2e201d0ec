package com.garromex.app.companion

import com.garromex.app.overlay.OverlayChoice
import com.garromex.app.overlay.OverlayStore
import com.garromex.app.overlay.overlayChoices

/**
 * The part of the overlay screen with decisions to make: what an import left behind, and
 * which choice survives a removal.
 */
class OverlayImportSession(
    private val store: OverlayStore,
) {
    /** Files an import set aside for want of their image file. A later pick supplies it. */
    private var pending: List<OverlayStore.Picked> = emptyList()

    /** The deferred import, handed out at most once. */
    fun takePendingImage(): List<OverlayStore.Picked> {
        // Read before clearing, so a second call returns an empty list.
        val files = pending
        cancel()
        return files
    }

    /** The dialog went away without a file. The import it answered never happened. */
    fun cancel() {
        pending = emptyList()
    }

    /** Run an import; an empty pick fails with [emptyReason]. */
    fun import(
        files: List<OverlayStore.Picked>,
        emptyReason: OverlayStore.Reason = OverlayStore.Reason.NOTHING_USABLE,
    ): Imported {
        // An empty pick never reaches the store.
        val result = if (files.isEmpty()) OverlayStore.Result.Failed(emptyReason)
            else store.import(files)
        // Choices are listed after the import, so [complete] can name the newly added overlay.
        return Imported(result, files, overlayChoices(store))
    }

    /** What to show once an import lands. */
    fun complete(imported: Imported, selected: String): OverlayImport.Completed {
        // Every completion overwrites [pending]. An import that needs no image drops any files an
        // earlier one set aside.
        val done = OverlayImport.complete(imported.result, selected, imported.choices)
        // The files are kept only while an image is still to be asked for.
        pending = if (done.needsImage != null) imported.files else emptyList()
        return done
    }

    fun delete(id: String): Removal {
        // Choices are listed after the delete, so they no longer include the removed overlay.
        store.delete(id)
        return Removal(id, overlayChoices(store))
    }

    fun deleteAll(): Removal {
        store.deleteAll()
        // Everything is gone; no imported choice can survive that.
        return Removal(null, overlayChoices(store))
    }

    /** A finished import: its result, the files it came from, and the refreshed choices. */
    class Imported(
        internal val result: OverlayStore.Result,
        internal val files: List<OverlayStore.Picked>,
        /** The choice list after the import. */
        val choices: List<Pair<OverlayChoice, String>>,
    )

    /**
     * Only imported choices are compared against the removed id. Any other kind of choice is kept
     * as it is.
     */
    class Removal(
        /** Null when the whole library went. */
        private val id: String?,
        /** The choice list after the removal. */
        val choices: List<Pair<OverlayChoice, String>>,
    ) {
        /**
         * The choice left standing. Removing the selected overlay, or all of them, falls back
         * to none, so the selection doesn't keep pointing at an overlay that no longer exists.
         */
        fun selectionAfter(selected: String): String =
            when (val choice = OverlayChoice.of(selected)) {
                is OverlayChoice.Imported ->
                    if (id == null || choice.id == id) OverlayChoice.None.key else selected
                else -> selected
            }
    }
}
