package com.garromex.app.companion.ui

import com.garromex.app.Hotkeys
import com.garromex.app.Prefs
import com.garromex.app.companion.CompanionSettings
import com.garromex.app.companion.FieldFlashAction
import com.garromex.app.companion.FlyAction
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.REPEL_KINDS
import com.garromex.app.companion.RegisteredItemUse
import com.garromex.app.companion.data.CenterResult
import com.garromex.app.companion.data.FlashResult
import com.garromex.app.companion.data.FlyResult
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.ItemUseResult
import com.garromex.app.companion.data.KeyItems
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tr

/**
 * Runs the quick-menu actions against the playing game. Each runner reads its
 * entry at run time and guards on [active], so a result that arrives after the
 * game is no longer active is ignored. Actions with no entry here go to [extra].
 */
internal class GameQuickActions(
    private val menu: QuickMenuState,
    private val prefs: Prefs,
    private val settings: CompanionSettings,
    private val snapshot: () -> SnapshotView,
    private val items: () -> ItemUse?,
    private val fly: () -> FlyAction?,
    private val hotkey: (Hotkeys.Event) -> Unit,
    private val notice: (String) -> Unit,
    private val active: () -> Boolean,
    private val extra: QuickActions,
    /** Receives the party after a successful center heal; when null, a
     * confirmation notice is shown instead. */
    private val healed: ((List<MonView>) -> Unit)? = null,
    /** Uses a registered key item for BIKE and ROD; null when unavailable. */
    private val registeredItems: () -> RegisteredItemUse? = { null },
    /** The field-flash capability; null means FLASH is not offered. */
    private val flash: () -> FieldFlashAction? = { null },
) : QuickActions {
    // Assigning these replaces whatever handlers the menu held before, so the latest instance
    // built on a menu receives its callbacks.
    init {
        menu.onRun = ::run
        menu.onRepel = ::repel
        menu.onFly = ::flyTo
    }

    override fun offered(action: QuickAction): Boolean = when (action) {
        QuickAction.PC -> items()?.canPc() == true
        QuickAction.HEAL -> items()?.center()?.heal == true
        QuickAction.FLASH -> flash()?.available() == true
        QuickAction.FLY -> fly()?.canFly() == true
        // Offered when any repel kind can be used, even if run() later finds none in the bag.
        QuickAction.REPEL -> REPEL_KINDS.any { items()?.canUse(it.first) == true } || extra.offered(action)
        QuickAction.WILD -> settings.wildEncountersSupported
        QuickAction.SAVE_STATE, QuickAction.LOAD_STATE, QuickAction.FF -> true
        // This can offer BIKE or ROD when no such item is in the bag; run() then does nothing.
        QuickAction.BIKE, QuickAction.ROD -> extra.offered(action) || registeredItems()?.supported() == true
        else -> extra.offered(action)
    }

    override fun run(action: QuickAction) {
        // Checked before starting any action as well as inside each callback.
        if (!active()) return
        when (action) {
            QuickAction.PC -> items()?.openPc { outcome ->
                if (active() && outcome.result != ItemUseResult.USED) notice(itemUseMessage(outcome))
            }
            QuickAction.HEAL -> {
                // The party is read before the heal is requested, so [healed] receives it as it
                // stood at that moment, not a later snapshot.
                val party = snapshot().party
                items()?.centerHeal { result ->
                    if (!active()) return@centerHeal
                    // [healed] is used only on success; every failure still goes to a notice.
                    if (result == CenterResult.OK && healed != null) healed.invoke(party)
                    else notice(
                        // Without [healed], success falls back to a
                        // confirmation line.
                        if (result == CenterResult.OK) tr("Your POKÉMON are fully healed.")
                        else centerMessage(result, "")
                    )
                }
            }
            // Only a failure is reported.
            QuickAction.FLASH -> flash()?.use { result ->
                if (active() && result != FlashResult.OK) notice(flashMessage(result))
            }
            QuickAction.FLY -> {
                // Captured here (not re-read in the callback) so a result
                // landing after the menu was closed and reopened can never
                // populate the wrong menu's list.
                val visit = menu.visit
                fly()?.targets { targets ->
                    if (!active() || !menu.open || menu.visit != visit) return@targets
                    if (targets.result == FlyResult.OK) menu.fly = targets
                    else {
                        // On failure the menu is closed before the notice, so no empty fly list
                        // stays open.
                        menu.close()
                        notice(flyMessage(targets.result))
                    }
                }
            }
            // Without an entry in [extra], use the first bike or rod in the bag.
            QuickAction.BIKE, QuickAction.ROD -> {
                // [extra] takes precedence, matching the order used in offered().
                if (extra.offered(action)) extra.run(action)
                else KeyItems.firstIn(
                    snapshot().items,
                    if (action == QuickAction.BIKE) KeyItems.BIKES else KeyItems.RODS,
                )?.let { registeredItems()?.use(it) }
            }
            // Uses the first repel kind in the bag; repel(itemId) serves a
            // request for a specific one.
            QuickAction.REPEL -> repelKindsIn(snapshot()).firstOrNull()?.let { repel(it) }
            // Remembers the pre-OFF rate so turning it back on restores it.
            QuickAction.WILD -> {
                val current = prefs.wildEncounters
                // Turning on restores the rate saved when it was last turned off, or 100 when none
                // above 0 was saved; for example 40 goes to 0 and back to 40.
                val next = if (current == 0) (prefs.wildEncountersBeforeOff.takeIf { it > 0 } ?: 100)
                else {
                    // Saved before switching to 0 so the next toggle can bring this rate back.
                    prefs.wildEncountersBeforeOff = current
                    0
                }
                settings.wildEncounters = next
                notice("${tr("WILD ENCOUNTERS")}: ${tr(wildEncountersLabel(next))}")
            }
            QuickAction.SAVE_STATE -> hotkey(Hotkeys.Event(Hotkeys.Action.SAVE_STATE, true))
            QuickAction.LOAD_STATE -> hotkey(Hotkeys.Event(Hotkeys.Action.LOAD_STATE, true))
            QuickAction.FF -> hotkey(Hotkeys.Event(Hotkeys.Action.FF_TOGGLE, true))
            QuickAction.SOFT_RESET -> hotkey(Hotkeys.Event(Hotkeys.Action.SOFT_RESET, true))
            else -> extra.run(action)
        }
    }

    override fun flyTo(mapsec: Int, targets: FlyTargets) {
        if (!active()) return
        // Only a failure is reported; a successful fly shows no notice.
        fly()?.fly(mapsec, targets) { result ->
            if (active() && result != FlyResult.OK) notice(flyMessage(result))
        }
    }

    override fun repel(itemId: Int) {
        if (!active()) return
        // Unlike PC, every outcome is reported here, success included.
        items()?.use(itemId) { outcome -> if (active()) notice(itemUseMessage(outcome)) }
    }

    override fun wildEncounters(): Int = prefs.wildEncounters

    // Steps left on the active repel: taken from the snapshot, else derived
    // from the game's repel variable; 0 when neither is known.
    override fun repelSteps(): Int {
        val s = snapshot()
        return s.repelSteps ?: items()?.let { use ->
            use.repelVar
                ?.let { s.progress?.variable(it) }
                ?.let { use.repelSteps(it) }
        } ?: 0
    }

    override fun riding(): Boolean = extra.riding()
    override fun flying(): Boolean = extra.flying()
    // Read from the flash capability, not from [extra].
    override fun flashDark(): Boolean? = flash()?.dark()
    override fun turbo(): Boolean = extra.turbo()
}
