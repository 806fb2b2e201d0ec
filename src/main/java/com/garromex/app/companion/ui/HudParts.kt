package com.garromex.app.companion.ui

import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.data.Gen1Art
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.SnapshotView

/**
 * The field hud's parts, each gated by whether the style shows it.
 *
 *  - [party] — the PARTY part: up to six party slots.
 *  - [balls] — the BALLS part: every held ball kind (pocket 1 or a known ball) with a quantity.
 *  - [bag] — the BAG part, present only when the snapshot holds items.
 *  - [wildButton] — the WILD part, present only when a wild list was given.
 *  - [map] — the MAP part.
 *  - [pc] — the PC part's open action, null when hidden or not given.
 *  - [ballsRow] / [tagRow] — whether each row carries anything.
 *
 * All of these are derived from the snapshot and wild list when the parts are built.
 */
class HudParts(
    val snapshot: SnapshotView,
    val style: FieldHudStyle,
    val wild: List<HudWild>?,
    val m: GbaTextMetrics,
    val companion: (() -> Unit)?,
    pcOpen: (() -> Unit)?,
    val repel: Int,
    val repelFull: Int,
    val touch: (() -> Unit)?,
    val open: (cat: FieldHudPanel?, anchor: Int) -> Unit,
) {
    /**
     * Capped at six slots; when PARTY is hidden this is empty, so tagRow is false as well.
     */
    val party: List<MonView> = if (style.shows(FieldHudPart.PARTY)) snapshot.party.take(6) else emptyList()
    val balls: List<ItemView> = if (style.shows(FieldHudPart.BALLS)) {
        // Either test admits an item, so a ball outside pocket 1 still counts; entries with zero
        // or negative quantity are dropped.
        snapshot.items.filter { (it.pocket == 1 ||
            Gen1Art.isBall(it.itemId)) && it.quantity > 0 }
    } else emptyList()
    /**
     * Any held item counts here, including zero-quantity entries that the balls filter drops.
     */
    val bag: Boolean = style.shows(FieldHudPart.BAG) && snapshot.items.isNotEmpty()
    /** Shown when the WILD part is on and a wild list was given. */
    val wildButton: Boolean = style.shows(FieldHudPart.WILD) && wild != null
    val map: Boolean = style.shows(FieldHudPart.MAP)
    /** The PC open action, kept only when the PC part is shown. */
    val pc: (() -> Unit)? = pcOpen?.takeIf { style.shows(FieldHudPart.PC) }
    /** Whether any ball is held. */
    val ballsRow: Boolean = balls.isNotEmpty()
    /** Whether any non-egg party member has fainted or carries a status. */
    val tagRow: Boolean = party.any { !it.isEgg && (it.hp == 0 || it.status.isNotEmpty()) }
}
