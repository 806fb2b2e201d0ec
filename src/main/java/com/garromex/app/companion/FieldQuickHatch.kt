package com.garromex.app.companion

import com.garromex.app.companion.data.HatchResult
import com.garromex.app.companion.data.NativeConfig
import com.garromex.app.companion.data.hatchSoon

/**
 * Wraps a host [ItemUse] and answers [canHatch]/[hatch] by running the quick hatch inside a
 * game step through [FieldItemUse.onGame]; everything else goes to the delegate.
 *
 * The feature toggle is checked per hatch, so flipping it off turns a live button into FAILED.
 */
class FieldQuickHatch(
    delegate: ItemUse,
    private val items: FieldItemUse,
    private val counterOff: () -> Int?,
    private val config: () -> NativeConfig?,
    private val enabled: () -> Boolean,
    /** Whether the player is currently on the field; when false [hatch] answers [HatchResult.NOT_NOW]. */
    private val onField: () -> Boolean,
    /** Fired when a hatch finishes with [HatchResult.HATCHING]. Default no-op. */
    private val handedOver: () -> Unit = {},
) : ItemUse by delegate {

    /** Needs the counter offset, the native config and a party pointer in the supported fields. */
    fun supported(): Boolean =
        counterOff() != null && config() != null && items.supportedFields()?.party != null

    override fun canHatch(): Boolean = enabled() && supported()

    override fun hatch(slot: Int, personality: Long, done: (HatchResult) -> Unit) {
        // Checks run in this order, so a disabled toggle or missing setup reports FAILED even when
        // the player is off the field.
        if (!enabled()) { done(HatchResult.FAILED); return }
        val pt = counterOff()
        if (pt == null) { done(HatchResult.FAILED); return }
        val cfg = config()
        if (cfg == null) { done(HatchResult.FAILED); return }
        if (!onField()) { done(HatchResult.NOT_NOW); return }
        // The toggle and field state are read again inside the game step, since either can change
        // between these checks and the step running.
        items.onGame(HatchResult.FAILED, { result ->
            if (result == HatchResult.HATCHING) handedOver()
            // handedOver runs before done, so the hand-over is signalled before the caller sees
            // HATCHING.
            done(result)
        }) { fields, calls, abort ->
            if (!enabled()) HatchResult.FAILED
            else hatchSoon(fields.fns, cfg.saveBlock1Ptr, cfg.staticSaveBlocks, pt, slot, personality,
                abort || !onField(), calls)
        }
    }
}
