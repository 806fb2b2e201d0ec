package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.overlay.OverlayChoice
import com.garromex.app.overlay.overlayLabel
import com.garromex.app.overlay.OverlayStore

/**
 * Turns a finished import into the state the overlay screen shows: whatever lands becomes
 * the selection, a notice names what happened, and a missing image file comes back to be
 * asked for rather than reported.
 */
object OverlayImport {

    /**
     * Everything [complete] decides, folded into the one value the screen holds.
     *
     * @property selection the raw choice to store once this resolves.
     * @property notice a title/message pair to show, or null to say nothing.
     * @property needsImage a question still to ask: an import set a .cfg aside until its
     *   image file is picked.
     */
    data class Completed(
        val selection: String,
        val notice: Pair<String, String>? = null,
        val needsImage: OverlayStore.Result.NeedsImage? = null,
    )

    /**
     * @param result what the store made of the picked files.
     * @param selected the choice to keep if the import added nothing.
     * @param choices the refreshed choice list, used to name the result.
     */
    fun complete(
        result: OverlayStore.Result,
        selected: String,
        choices: List<Pair<OverlayChoice, String>>,
    ): Completed = when (result) {
        is OverlayStore.Result.Imported -> {
            // Only a single new id becomes the selection. For example, ids ["a"] selects it, while
            // zero or two ids leave null and keep [selected].
            val imported = result.ids.singleOrNull()?.let { OverlayChoice.Imported(it).key }
            // Appended with a leading space only when something was skipped, e.g. skipped = 2 adds
            // the sentence after the main message.
            val partial = if (result.skipped > 0) " " + tr(
                "{0} couldn't be used: an image missing, or not a PNG.", result.skipped
            ) else ""
            Completed(
                selection = imported ?: selected,
                notice = if (imported != null) {
                    tk("OVERLAY ADDED") to
                        tr("{0} is on. Games show it from now on.", overlayLabel(choices, imported)) + partial
                } else {
                    // Reached for zero or several ids. The count is shown as it stands.
                    tk("OVERLAYS ADDED") to
                        tr("{0} overlays added. Tap one to use it.", result.ids.size) + partial
                },
            )
        }
        // An import set a .cfg aside for want of its image file. Until that resolves, nothing
        // was added and the selection stays where it was.
        is OverlayStore.Result.NeedsImage -> Completed(selected, needsImage = result)
        is OverlayStore.Result.Failed -> {
            val title = tk("NOT AN OVERLAY")
            // The when is an expression over the enum, so a new Reason must be given text here
            // before this compiles.
            val notice = title to when (result.reason) {
                OverlayStore.Reason.TOO_BIG -> tr("That file is too big for an overlay.")
                OverlayStore.Reason.NOTHING_USABLE -> tr("Pick a RetroArch overlay (.cfg with its image), a .zip of them, or a PNG with a see-through screen.")
            }
            // A failed import keeps the current selection.
            Completed(selected, notice = notice)
        }
    }

    /** The question asked until the image a .cfg needs has been picked. */
    fun imagePrompt(need: OverlayStore.Result.NeedsImage): String =
        tr(
            "{0} draws {1}, which wasn't picked with it. Pick {1} next: it's usually beside the .cfg or in a folder next to it.",
            need.cfg, need.image,
        )

}
