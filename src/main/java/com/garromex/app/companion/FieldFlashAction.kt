package com.garromex.app.companion

import com.garromex.app.companion.data.FlashFns
import com.garromex.app.companion.data.FlashResult
import com.garromex.app.companion.data.HmFree
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.flashDark
import com.garromex.app.companion.data.useFlash

/**
 * Field use of Flash: whether it can be offered, whether the current map is dark, and running it through
 * [FieldItemUse].
 */
internal class FieldFlashAction(
    private val items: FieldItemUse,
    private val metadata: () -> FlashFns?,
    private val snapshot: () -> SnapshotView,
    private val read: (Long, Int) -> ByteArray,
    private val handedOver: () -> Unit = {},
) {
    /**
     * Offered when the metadata is known and either the HM rules are lifted or a party member that is not an egg
     * knows Flash.
     */
    fun available(): Boolean {
        val flash = metadata() ?: return false
        // With HM rules lifted the party is not checked, so this can be true even with no one
        // knowing Flash.
        return HmFree.active || snapshot().party.any { batch ->
            !batch.isEgg && batch.moves.any { it.id == flash.flashMove }
        }
    }

    /** The dark-level question, read with the save's progress flags. Null when no flash metadata is known. */
    fun dark(): Boolean? {
        val flash = metadata() ?: return null
        // When the snapshot has no progress every flag reads as null and flashDark gets no flag
        // values.
        return flashDark(flash, read) { snapshot().progress?.flag(it) }
    }

    // Without metadata, done gets FAILED at once and the game is never touched.
    fun use(done: (FlashResult) -> Unit) {
        val flash = metadata() ?: return done(FlashResult.FAILED)
        // handedOver runs only for an OK result, and before done is called.
        items.onGame(FlashResult.FAILED, { if (it == FlashResult.OK) handedOver(); done(it) }) { base, callbacks, hms ->
            useFlash(base.fns, flash, hms, callbacks)
        }
    }
}
