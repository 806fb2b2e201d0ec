package com.garromex.app.companion.ui

import com.garromex.app.companion.REPEL_KINDS
import com.garromex.app.companion.data.CenterResult
import com.garromex.app.companion.data.FlashResult
import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.ItemUseOutcome
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.MAIL_ITEMS
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.data.itemNamesEmeraldGame
import com.garromex.app.companion.data.itemNamesFireRedGame
import com.garromex.app.companion.data.localText
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.runningFireRedHack
import com.garromex.app.companion.i18n.tr

/*
 * The notices of the field actions that GameQuickActions runs (PC, HEAL, FLASH, FLY, REPEL and
 * WILD ENCOUNTERS), in the bag's wording. The item-use notices and the bag's item names are the
 * ITEMS page's (moved here from ItemsScreen.kt, which reads them as before).
 */

/** The notice for a Pokémon Center request that did not heal; [mon] names the POKéMON it concerns. */
fun centerMessage(result: CenterResult, mon: String): String = when (result) {
    CenterResult.OK -> tr("Your POKÉMON are fully healed.")
    CenterResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
    CenterResult.IN_BATTLE -> tr("You can't do that during a battle.")
    CenterResult.EGG -> tr("An EGG can't do that.")
    CenterResult.TRADED -> tr("{0} was traded: its nickname can't be changed.", mon)
    CenterResult.LAST_MOVE -> tr("{0} can't forget its last move.", mon)
    CenterResult.LAST_SURFER -> tr("{0} is the last POKéMON that can SURF.", mon)
    CenterResult.PARTY_CHANGED -> tr("The party has changed. Try again.")
    CenterResult.FAILED -> tr("It can't be done here.")
}

/** The notice for a Fly that did not take off. */
fun flyMessage(result: FlyResult): String = when (result) {
    FlyResult.OK -> tr("Used!")
    FlyResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
    FlyResult.NO_BADGE -> tr("The BADGE for FLY isn't won yet.")
    FlyResult.IN_BATTLE -> tr("You can't do that during a battle.")
    FlyResult.CANT_FLY_HERE -> tr("You can't FLY from here.")
    FlyResult.PARTNER -> tr("You can't FLY with a partner.")
    FlyResult.NO_FLYER -> tr("No POKéMON in the party knows FLY.")
    FlyResult.NO_ROUTE -> tr("There's no way to fly there.")
    FlyResult.FAILED -> tr("It can't be used here.")
}

/** The notice for a Flash that did not light the place. */
fun flashMessage(result: FlashResult): String = when (result) {
    FlashResult.OK -> tr("Used!")
    FlashResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
    FlashResult.IN_BATTLE -> tr("You can't do that during a battle.")
    FlashResult.NO_BADGE -> tr("The BADGE for FLASH isn't won yet.")
    FlashResult.NO_FLASHER -> tr("No POKéMON in the party knows FLASH.")
    FlashResult.CANT_USE_HERE -> tr("FLASH isn't needed here.")
    FlashResult.ALREADY_LIT -> tr("This place is lit already.")
    FlashResult.FAILED -> tr("It can't be used here.")
}

/** The running game's repel kinds that [view]'s bag holds, weakest first, as [REPEL_KINDS] lists them. */
fun repelKindsIn(view: SnapshotView): List<Int> =
    REPEL_KINDS.map { it.first }.filter { id -> view.items.any { it.itemId == id && it.quantity > 0 } }

/** The label of a wild-encounter rate in percent: OFF at 0, ON at the full 100, else the percentage. */
fun wildEncountersLabel(percent: Int): String = when (percent) {
    0 -> "OFF"
    100 -> "ON"
    else -> "$percent%"
}

/**
 * A translated table from localText wins, then the running hack's table, then the built-in one;
 * other games return null and use the shared names.
 */
internal fun gameItemNames(game: GameKind): Map<Int, String>? = when (game) {
    GameKind.FIRERED -> localText?.items ?: runningFireRedHack?.itemsGame ?: itemNamesFireRedGame
    GameKind.EMERALD -> localText?.items ?: runningEmeraldHack?.items ?: itemNamesEmeraldGame
    else -> null
}

/** Item name from the active game's own table, falling back to the shared one. */
internal fun bagItemName(id: Int): String =
    gameItemNames(activeGame)?.get(id) ?: itemName(id)

fun takenMessage(item: Int, mon: String): String = when {
    item in MAIL_ITEMS -> tr("{1}'s {0} went to the PC's mailbox.", bagItemName(item), mon)
    else -> tr("Received {0} from {1}.", bagItemName(item), mon)
}

fun itemUseMessage(o: ItemUseOutcome, mon: String = "", item: String = "", held: Int = 0): String =
    when (o.result) {
        ItemUseResult.USED ->
            if (o.steps > 0) tr("Used! It lasts {0} steps.", o.steps)
            else if (mon.isEmpty()) tr("Used!") else tr("Used on {0}.", mon)
        ItemUseResult.STILL_ACTIVE -> tr("The last one is still working.")
        ItemUseResult.NOT_NOW -> tr("Not now: close the game's menus and battles first.")
        ItemUseResult.IN_BATTLE -> tr("You can't do that during a battle.")
        ItemUseResult.NONE_LEFT -> tr("None left in the bag.")
        ItemUseResult.FAILED -> tr("It can't be used here.")
        ItemUseResult.NO_EFFECT -> tr("It won't have any effect.")
        ItemUseResult.GIVEN ->
            if (o.swapped == 0) tr("{0} is holding {1} now.", mon, item)
            else tr("{0} is holding {1} now. {2} went back to the bag.", mon, item, bagItemName(o.swapped))
        ItemUseResult.BAG_FULL -> tr("The bag is full: {0} can't go back in it.", bagItemName(held))
        ItemUseResult.PARTY_CHANGED -> tr("The party has changed. Try again.")
        // For TAKEN, swapped holds the id of the item taken from the POKéMON.
        ItemUseResult.TAKEN -> takenMessage(o.swapped, mon)
        ItemUseResult.MAILBOX_FULL -> tr("The PC's mailbox is full.")
        ItemUseResult.IN_GAME -> tr("Pick a POK\u00e9MON on the game's screen.")
        ItemUseResult.TEACHING -> tr("{0} is learning it on the game's screen.", mon)
        ItemUseResult.USING_IN_GAME -> tr("{0} gets it on the game's screen.", mon)
    }

