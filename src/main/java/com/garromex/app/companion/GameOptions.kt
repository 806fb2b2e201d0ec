/*
 * Finds which optional patches the open ROM allows, records which ones Settings wants, and keeps
 * the core's patches matching that wanted set. A background scan fills Discovery, and
 * settingsChanged turns Settings into the desired Patches through the setters. Each tick compares
 * the wanted set with the last applied one and calls GameOptionPatches.apply only when they
 * differ, or calls unpatch once patching stops being allowed. observe feeds per-snapshot state
 * (party mask, Game Boy battle flag, wild gate address) and polls the level cap in the background
 * at most once per 2 s; background results are published on the publish dispatcher and dropped
 * once generation has moved on.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.data.AutoRunPolicy
import com.garromex.app.companion.data.EvolutionUnlock
import com.garromex.app.companion.data.ExpShare
import com.garromex.app.companion.data.GameOptionPatches
import com.garromex.app.companion.data.GbGamePatches
import com.garromex.app.companion.data.HmFree
import com.garromex.app.companion.data.HmFreeGb
import com.garromex.app.companion.data.InstantText
import com.garromex.app.companion.data.KitFeatureFinds
import com.garromex.app.companion.data.LevelCap
import com.garromex.app.companion.data.Logs
import com.garromex.app.companion.data.PokemonCenter
import com.garromex.app.companion.data.QuietPatches
import com.garromex.app.companion.data.ReusableTms
import com.garromex.app.companion.data.RomOptionPatcher
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.WildEncounters
import com.garromex.app.companion.data.activeGen2
import com.garromex.app.companion.data.activeNativeConfig
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.kits.KitFeatures
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path

/** True when both are null, or both hold the same writes (address, expected bytes and
 *  written bytes) in the same order. */
private fun sameWrites(cached: ExpShare.Found?, fresh: ExpShare.Found?): Boolean {
    // A null on either side matches only when the other side is null too; otherwise the sizes and
    // then each write are compared in pairs.
    if (cached == null || fresh == null) return cached == null && fresh == null
    if (cached.full.size != fresh.full.size) return false
    return cached.full.indices.all { i ->
        val a = cached.full[i]
        val b = fresh.full[i]
        // Byte arrays are compared by content, so an identical patch found again counts as the
        // same writes.
        a.addr == b.addr && a.expect.contentEquals(b.expect) && a.value.contentEquals(b.value)
    }
}

/**
 * Held-item id checked in observe; if a Gen 2 party member that is not an egg holds it, the party
 * mask is zeroed and markExp does nothing.
 */
private const val GEN2_EXP_SHARE = 57

// Option patches for the running ROM: discovery of what can be patched, the desired state chosen in
// Settings, and idempotent application to the core.
class GameOptions internal constructor(
    private val core: RomOptionPatcher,
    // Whether patching is currently permitted.
    private val allowed: () -> Boolean,
    // Dispatcher on which background results are published.
    private val publish: CoroutineDispatcher,
    private val capLookup: (SnapshotView) -> LevelCap.Cap?,
    // false stops Cap polling.
    private val bossesLookup: (SnapshotView) -> Boolean?,
) {
    /**
     * Uses LevelCap::next and LevelCap::hasBosses for the Cap lookups and publishes on the main
     * dispatcher unless told otherwise.
     */
    constructor(
        core: RomOptionPatcher,
        allowed: () -> Boolean,
        publish: CoroutineDispatcher = Dispatchers.Main,
    ) : this(core, allowed, publish, LevelCap::next, LevelCap::hasBosses)

    // The current discovery result for the open ROM.
    data class Discovery(
        val wildFlag: Long = 0,
        val sites: List<ReusableTms.Site> = emptyList(),
        val text: InstantText.Patch? = null,
        val hm: HmFree.Patch? = null,
        val exp: ExpShare.Found? = null,
        val cap: LevelCap.Found? = null,
        val center: PokemonCenter.Found? = null,
        val gbBeep: InstantText.Patch? = null,
        val gbPoison: InstantText.Patch? = null,
        val gbRun: InstantText.Patch? = null,
        val quiet: QuietPatches.Found? = null,
        val tmsBuiltIn: Boolean = false,
        val evo: HmFree.Patch? = null,
    )

    // The patch set requested from Settings.
    internal data class Patches(
        val sites: List<ReusableTms.Site> = emptyList(),
        val tms: Boolean = false,
        val text: InstantText.Patch? = null,
        val instant: Boolean = false,
        val hm: HmFree.Patch? = null,
        val full: ExpShare.Found? = null,
        val cap: LevelCap.Found? = null,
        val level: Int = 0,
        val beep: InstantText.Patch? = null,
        val poison: InstantText.Patch? = null,
        val run: InstantText.Patch? = null,
        val wildOff: InstantText.Patch? = null,
        val evo: HmFree.Patch? = null,
    )

    /**
     * Kept together in one atomic so fieldState reads a consistent set; wild is only ever stored
     * as 0 or 100 through wildEncounters.
     */
    private data class Inputs(
        val autoRun: Boolean = false,
        val indoors: Boolean = false,
        val wild: Int = 100,
    )

    /**
     * What Settings asks for; tick applies wanted(), which is this set plus the wild gate.
     */
    private val desired = atomic(Patches())
    private var applied: Patches? = null  // null when nothing has been applied to the current core.
    /**
     * True when the last apply left at least one patch in the core; it decides whether a
     * disallowed tick or close calls unpatch, and what dirty reports while patching is disallowed.
     */
    private var appliedAny = false
    private val inputs = atomic(Inputs())
    /**
     * The latest published scan result; start replaces it whole and resetMetadata empties it.
     */
    private val found = atomic(Discovery())
    /**
     * Set from configureWild after a scan; it gates wildFlagFound and whether fieldState passes
     * the wild setting on.
     */
    internal val wildAvailable = atomic(false)
    /**
     * The last gate address seen; useWildGate ignores repeats of it, so the gate patch and its
     * refusal reset only when the address changes.
     */
    private val wildGateAt = atomic(0L)
    private val wildGate = atomic<InstantText.Patch?>(null)
    /**
     * Set by tick when the core refuses the gate; it keeps wanted() from asking again until a new
     * address arrives or resetMetadata runs.
     */
    private val wildGateRefused = atomic(false)
    /**
     * Never goes back to false; close uses getAndSet so teardown runs only once.
     */
    private val closed = atomic(false)
    // Bumped on every cancellation; background work publishes only while its ticket is still current.
    internal val generation = atomic(0)
    // Observable revision that makes discovery-derived getters recompose.
    private var revision by mutableIntStateOf(0)

    /**
     * Reading revision registers a Compose dependency, so this is read again whenever discovery,
     * cap or gate state changes; the atomics alone are not observable.
     */
    val discovery: Discovery get() { revision; return found.value }
    val wildFlagFound: Boolean get() { revision; return allowed() && wildAvailable.value }
    val wildGateFound: Boolean get() {
        revision
        return allowed() && wildGate.value != null && !wildGateRefused.value
    }
    /**
     * These getters read through discovery, so they also recompose on revision; each one is false
     * while patching is not allowed.
     */
    val instantTextSupported: Boolean get() = allowed() && discovery.text != null
    val reusableTmsSupported: Boolean get() = allowed() && discovery.sites.isNotEmpty()
    val reusableTmsBuiltIn: Boolean get() = allowed() && discovery.tmsBuiltIn
    val hmFreeSupported: Boolean get() = allowed() && discovery.hm != null
    val expShareSupported: Boolean get() = allowed() && discovery.exp != null
    val expShareModernSupported: Boolean get() = allowed() && discovery.exp?.modern != null
    val expShareGameDivides: Boolean get() = allowed() && discovery.exp?.gameDivides == true
    /**
     * Depends on what setExpShare last stored rather than on the desired patch set.
     */
    val expShareActive: Boolean get() =
        !closed.value && allowed() && expShareFound.value != null && expShareMode.value != ExpShare.Mode.OFF
    /**
     * Reports the mode id only for DS finds; 0 means off, not allowed, or not a DS game.
     */
    val dsExpShareMode: Int get() =
        if (expShareActive && expShareFound.value?.ds == true) expShareMode.value.id else 0
    val expSharePartyMask: Int get() = partyMask.value
    val runningShoesSupported: Boolean get() = allowed() && discovery.gbRun != null
    /**
     * Prefers the quiet patch from the kit finds and falls back to the Game Boy patch;
     * setQuietOptions uses the same order.
     */
    val lowHpBeepSupported: Boolean get() = allowed() && (discovery.quiet?.beep ?: discovery.gbBeep) != null
    val fieldPoisonSupported: Boolean get() =
        allowed() && (discovery.quiet?.poison ?: discovery.gbPoison) != null
    /**
     * A boss check that returned false hides the cap; null (not yet known) still counts as
     * supported.
     */
    val levelCapSupported get() = allowed() && discovery.cap != null && capBosses.value != false
    val levelCapNow: LevelCap.Cap? get() { revision; return capNow.value }
    private val capBosses = atomic<Boolean?>(null)
    private val capNow = atomic<LevelCap.Cap?>(null)
    private val capEnabled = atomic(false)
    private var capAt: TimeMark? = null  // time of the last Cap poll; polls are at least 2 s apart.
    private var capJob: Job? = null
    // Keeps Cap polls from overlapping.
    private val capBusy = atomic(false)
    /**
     * Holds the effective mode after mode.effective, not the raw Settings value.
     */
    private val expShareMode = atomic(ExpShare.Mode.OFF)
    private val expShareFound = atomic<ExpShare.Found?>(null)
    /**
     * Bitmask from ExpShare.maskOf, or 0 to make markExp return early.
     */
    private val partyMask = atomic(0)
    /**
     * Gen 2 battle mode read in observe and passed to ExpShare.mark; 0 when disconnected or not
     * Gen 2.
     */
    private val gbBattle = atomic(0L)
    /**
     * SupervisorJob keeps one failing scan or poll from cancelling the others; only close cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var scan: Job? = null

    // The desired patches plus the wild gate, which is only wanted while wild encounters are off.
    private fun wanted() = desired.value.run {
        // Example: wild = 100 gives wildOff = null, so the next tick removes the gate; wild = 0
        // with a known, unrefused gate puts the gate patch in.
        copy(wildOff = if (inputs.value.wild != 0 || wildGateRefused.value) null else wildGate.value)
    }
    var autoRun: Boolean
        get() = inputs.value.autoRun
        set(v) { inputs.update { it.copy(autoRun = v) } }
    var runIndoors: Boolean
        get() = inputs.value.indoors
        set(v) { inputs.update { it.copy(indoors = v) } }
    // Either 0 (off) or 100.
    var wildEncounters: Int
        get() = inputs.value.wild
        set(v) { inputs.update { it.copy(wild = if (v == 0) 0 else 100) } }

    /**
     * While patching is disallowed this means something is still in the core to remove; otherwise
     * it means wanted and applied differ, which is the same test tick uses.
     */
    val dirty: Boolean get() = !closed.value && (if (allowed()) wanted() != applied else appliedAny)

    // --- Desired patch state --------------------------------------------------------------------

    fun setReusableTms(sites: List<ReusableTms.Site>, on: Boolean) {
        // toList copies the list, so later changes to the caller's list do not reach desired.
        desired.update { it.copy(sites = sites.toList(), tms = on) }
    }
    fun setInstantText(p: InstantText.Patch?, on: Boolean) {
        // The patch is kept even when off; tick drops it through the instant flag.
        desired.update { it.copy(text = p, instant = on) }
    }
    fun setHmFree(p: HmFree.Patch?, on: Boolean) {
        if (closed.value) return
        // Unlike instant text, nothing is kept when off, and setActive mirrors the same condition.
        desired.update { it.copy(hm = if (on) p else null) }
        HmFree.setActive(!closed.value && allowed() && on && p != null)
    }
    fun setFullExp(found: ExpShare.Found?, on: Boolean) =
        desired.update { it.copy(full = if (on) found else null) }
    // Levels outside 1..99 turn the cap off.
    fun setLevelCap(found: LevelCap.Found?, level: Int) = desired.update {
        // Example: level 0 or 100 stores cap = null and level = 0; level 35 keeps found and 35.
        val product = level in 1..99
        it.copy(cap = if (product) found else null, level = if (product) level else 0)
    }
    // A quiet patch is applied when the corresponding sound is switched off.
    fun setQuietOptions(beep: Boolean, poison: Boolean) {
        // Reads the current discovery, so a call before any scan publishes leaves both quiet
        // patches null.
        val f = found.value
        desired.update {
            // takeUnless inverts each switch: sound on (true) gives null, sound off keeps the
            // patch.
            it.copy(beep = (f.quiet?.beep ?: f.gbBeep).takeUnless { beep }, poison = (f.quiet?.poison ?: f.gbPoison).takeUnless { poison })
        }
    }
    fun setRunningShoes(found: InstantText.Patch?, on: Boolean) =
        desired.update { it.copy(run = if (on) found else null) }
    fun setExpShare(found: ExpShare.Found?, mode: ExpShare.Mode) {
        // The effective mode depends on whether a modern variant was found, and it is what
        // expShareActive and dsExpShareMode see.
        val size = mode.effective(found?.modern != null)
        expShareFound.value = found
        expShareMode.value = size
        when (size) {
            // MODERN applies the modern form of the writes, FULL applies found as it is, and any
            // other mode clears the EXP patch.
            ExpShare.Mode.MODERN -> setFullExp(found?.asModern(), true)
            else -> setFullExp(found, size == ExpShare.Mode.FULL)
        }
    }
    /**
     * tick leaves DS caps out of the core patch, so their level is read from here instead.
     */
    val dsLevelCap: Int get() =
        if (closed.value || !allowed()) 0 else desired.value.takeIf { it.cap?.ds == true }?.level ?: 0

    // --- Discovery updates ----------------------------------------------------------------------

    fun setExpFound(exp: ExpShare.Found?) {
        if (closed.value) return
        found.update { it.copy(exp = exp) }
        // Bumped after the update so getters see the new value when they recompose.
        revision++
    }

    fun setLevelCapFound(cap: LevelCap.Found?) {
        if (closed.value) return
        found.update { it.copy(cap = cap) }
        // Takes the level from the last poll so a new find keeps an active cap; the level is 0
        // while the cap is disabled or bosses are known to be absent.
        val level = if (capEnabled.value && capBosses.value != false) capNow.value?.level ?: 0 else 0
        setLevelCap(cap, level)
        revision++
    }

    fun setLevelCapEnabled(on: Boolean) {
        // A changed switch polls again at once.
        if (capEnabled.getAndSet(on) != on) capAt = null
        val cap = found.value.cap
        setLevelCap(cap, if (on && capBosses.value != false) capNow.value?.level ?: 0 else 0)
    }

    // --- Settings changes -----------------------------------------------------------------------

    fun settingsChanged(
        s: CompanionSettings,
        runIndoorsSupported: Boolean = true,
        // When the game already keeps TMs, the reusable-TM patch is not installed.
        reusableTmsBuiltIn: Boolean = s.reusableTmsBuiltIn,
    ) {
        // The setters below copy from the discovery published so far, so a call made before a scan
        // finishes sets null patches, and only a later call picks up the discovered ones.
        autoRun = s.autoRun
        runIndoors = s.runIndoors && runIndoorsSupported
        wildEncounters = s.wildEncounters
        val d = found.value
        setReusableTms(d.sites, s.reusableTms && !reusableTmsBuiltIn)
        setInstantText(d.text, s.instantText)
        setHmFree(d.hm, s.hmFree)
        setExpShare(d.exp, s.expShare)
        setLevelCapEnabled(s.levelCap)
        setQuietOptions(s.lowHpBeep, s.fieldPoison)
        setRunningShoes(d.gbRun, s.runningShoes)
    }

    // Cancels any running discovery before starting a new scan of the ROM at [path].
    fun start(
        path: Path,
        configureWild: (Long, Boolean) -> Boolean,
        ready: (Discovery) -> Unit = {},
        gameBoy: Boolean = false,
        kit: () -> KitFeatures? = { null },
    ) {
        // Cancelling bumps generation first, so an earlier scan that is still running has its
        // result dropped.
        cancelDiscovery()
        if (closed.value || !allowed()) return
        // The ticket is taken after the bump, so any later cancelDiscovery invalidates this scan.
        val id = generation.value
        scan = scope.launch {
            val d = GameOptionDiscovery.scan(path, gameBoy, kit())
            // The ticket and closed checks run on the publish dispatcher before any state changes.
            withContext(publish) {
                if (id != generation.value || closed.value) return@withContext
                found.value = d
                // Wild is available only if the scan found a non-zero flag and configureWild
                // accepts it; a zero flag skips the call.
                wildAvailable.value = d.wildFlag != 0L && configureWild(d.wildFlag, gameBoy)
                revision++
                ready(d)
            }
        }
    }

    // Applies the wanted patches when they differ from what was applied last.
    fun tick(): GameOptionPatches.Result? {
        if (closed.value) return null
        if (!allowed()) {
            // Nothing is left in the core, so there is nothing to undo.
            if (!appliedAny) return null
            core.unpatch()
            // Clearing applied makes the next allowed tick apply the full wanted set again.
            applied = null
            appliedAny = false
            return GameOptionPatches.Result(false, false)
        }
        val p = wanted()
        // Equal data classes mean nothing changed; a null result tells the caller no apply
        // happened.
        if (p == applied) return null
        // During a Game Boy battle, EXP patches that would change the writes wait for the battle to end.
        val last = applied
        // Example: in battle, switching EXP Share from FULL to OFF changes the writes and waits,
        // while toggling instant text with the same EXP writes applies at once; the first apply
        // (last == null) is never held back.
        if (gbBattling.value && last != null && !sameWrites(p.full, last.full)) return null
        // Sites are passed only while the reusable-TM switch is on.
        val w = if (!p.tms) emptyList() else p.sites
        val x = p.text?.takeIf { p.instant }
        val hf = p.hm
        val f = p.full
        // DS caps are left out here; dsLevelCap carries their level.
        val c = p.cap?.takeIf { !it.ds }
        val result = GameOptionPatches.apply(
            core, w, x, hf, f, c, p.level, p.beep, p.poison, p.run, p.wildOff, p.evo,
        )
        // A refused wild gate is not retried.
        val refusedWild = p.wildOff != null && !result.wild
        if (refusedWild) {
            wildGateRefused.value = true
            revision++
        }
        // Stored without the gate so it equals wanted(), which now drops the refused gate;
        // otherwise every tick would see a difference.
        applied = if (refusedWild) p.copy(wildOff = null) else p
        // True if any single patch took hold; close and a disallowed tick use it to decide whether
        // to unpatch.
        appliedAny = result.tms || result.text || result.hm || result.full || result.cap || result.beep ||
            result.poison || result.run || result.wild || result.evo
        Logs.i(
            "game-option patches: text=${result.text}, reusableTms=${result.tms}" +
                if (p.wildOff != null) ", wild gate=${result.wild}" else "",
        )
        return result
    }

    // --- Per-frame state ------------------------------------------------------------------------

    fun fieldState(step: (Boolean, Int) -> Int, indoorsSupported: Boolean = true, wildKnown: Boolean = wildAvailable.value): Int =
        if (closed.value || !allowed()) 0
        else inputs.value.run { step(indoors && indoorsSupported, if (wildKnown) wild else 100) }

    /**
     * Held keys pass through unchanged unless patching is allowed and auto-run is on;
     * AutoRunPolicy decides the rest.
     */
    fun keys(held: Int, field: Int, onField: Boolean, ownAutoRun: Boolean): Int =
        if (closed.value || !allowed() || !autoRun) held
        else AutoRunPolicy.apply(held, field, onField, ownAutoRun)

    /**
     * Updated on each observe; tick reads it to hold back changed EXP writes during a Game Boy
     * battle.
     */
    private val gbBattling = atomic(false)

    /**
     * Forgets what was applied, so the next allowed tick applies the full wanted set to the new
     * core without calling unpatch first.
     */
    fun coreStarted() = run { applied = null; appliedAny = false }

    internal fun gbBattleSeen(battling: Boolean) {
        gbBattling.value = battling
    }

    fun observe(snapshot: SnapshotView) {
        if (closed.value || !allowed()) return
        // A missing native config gives 0, which counts as an address change when a non-zero
        // address was set.
        if (snapshot.connected) useWildGate(activeNativeConfig?.wildGate ?: 0L)

        val gen2 = isGen2(snapshot.game)
        val holdsExpShare = gen2 && snapshot.party.any { !it.isEgg && it.heldItemId == GEN2_EXP_SHARE }
        // A zero mask makes markExp a no-op, both when disconnected and when a Pokémon holds an
        // Exp. Share in Gen 2.
        partyMask.value = if (!snapshot.connected || holdsExpShare) 0 else ExpShare.maskOf(snapshot.party)
        gbBattle.value = if (snapshot.connected && gen2) activeGen2.battleMode else 0L
        // Only Game Boy games in battle count, so a GBA battle never holds back EXP writes.
        gbBattleSeen(snapshot.connected && snapshot.inBattle && snapshot.game?.let(::isGameBoyGame) == true)
        // Polling needs a cap source, the found one or else the desired one; without either,
        // observe stops here.
        val source = found.value.cap ?: desired.value.cap ?: return
        // Polls while bosses are still unknown even if the cap is off, so levelCapSupported can
        // learn the answer; it stops once bosses are known false, or once the cap is off and
        // bosses are already known.
        if (!snapshot.connected || capBosses.value == false ||
            !capEnabled.value && capBosses.value != null) return
        val at = capAt
        // Example: an observe 1.5 s after the last poll returns, while one at 2.1 s polls, unless
        // an earlier poll still holds capBusy.
        if (at != null && at.elapsedNow().inWholeMilliseconds < 2_000L || !capBusy.compareAndSet(false, true)) return
        capAt = TimeSource.Monotonic.markNow()
        val id = generation.value
        capJob = scope.launch {
            try {
                // A failing lookup counts as null (unknown), not as false.
                val suppressed = runCatching { bossesLookup(snapshot) }.getOrNull()
                // The cap lookup is skipped when the cap is off or bosses are known to be absent.
                val cap = if (capEnabled.value && suppressed != false) runCatching { capLookup(snapshot) }.getOrNull() else null
                withContext(publish) {
                    if (id != generation.value || closed.value) return@withContext
                    capBosses.value = suppressed
                    capNow.value = cap
                    setLevelCap(source, if (capEnabled.value && suppressed != false) cap?.level ?: 0 else 0)
                    revision++
                }
            } finally {
                // Only the current ticket releases the flag; cancelDiscovery already cleared it,
                // and a stale job must not release a newer job's claim.
                if (id == generation.value) capBusy.value = false
            }
        }
    }

    // Marks EXP Share participation for the party; not used on DS games. Failures are ignored.
    fun markExp(read: (Long, Int) -> ByteArray, write: (Long, ByteArray) -> Boolean) {
        // A zero mask covers both the disconnected case and a Gen 2 held Exp. Share.
        if (!expShareActive || partyMask.value == 0) return
        // DS finds are skipped here; dsExpShareMode exposes their mode instead.
        val found = expShareFound.value?.takeUnless { it.ds } ?: return
        runCatching { ExpShare.mark(found, partyMask.value, read, write, gbBattle.value) }
    }

    fun useWildGate(addr: Long) {
        if (closed.value || wildGateAt.value == addr) return
        wildGateAt.value = addr
        // A new address rebuilds the gate and clears any refusal, so tick tries the gate once
        // more.
        wildGate.value = WildEncounters.Gate.patch(addr)
        wildGateRefused.value = false
        revision++
    }

    fun resetMetadata() {
        if (closed.value) return
        // Cancelling first stops a finishing scan or poll from publishing the old ROM's data after
        // the reset.
        cancelDiscovery()
        found.value = Discovery()
        desired.value = Patches()
        wildAvailable.value = false
        wildGateAt.value = 0L
        wildGate.value = null
        wildGateRefused.value = false
        expShareFound.value = null
        expShareMode.value = ExpShare.Mode.OFF
        partyMask.value = 0
        gbBattle.value = 0L
        capBosses.value = null
        capNow.value = null
        capEnabled.value = false
        HmFree.setActive(false)
        revision++
    }

    // --- Teardown -------------------------------------------------------------------------------

    fun cancelDiscovery() {
        // Every outstanding ticket goes stale here, including scan and cap jobs that are already
        // waiting to publish.
        generation.incrementAndGet()
        scan?.cancel(); scan = null
        capJob?.cancel(); capJob = null
        // Clearing capAt lets the next observe poll at once.
        capBusy.value = false; capAt = null
    }

    fun close(restorePatches: Boolean = true) {
        // Only the first close gets past this.
        if (closed.getAndSet(true)) return
        HmFree.setActive(false)
        cancelDiscovery()
        // The scope cannot be reused, and later start calls return early because closed is set.
        scope.cancel()
        // Without a restore, applied and appliedAny stay as they are and the core keeps its
        // patches.
        if (!restorePatches) return
        if (appliedAny) core.unpatch()
        appliedAny = false
        applied = null
    }
}

/** What the ROM at a path lets the options patch: a Game Boy game's own patches, else the kit's and
 *  the ROM's finds. */
internal object GameOptionDiscovery {
    /**
     * Game Boy ROMs use GbGamePatches plus a separate HmFreeGb search, which takes precedence over
     * the GbGamePatches HM patch; other ROMs use the kit finds and an evolution search.
     */
    fun scan(path: Path, gameBoy: Boolean, kit: KitFeatures?): GameOptions.Discovery {
        // A failing Game Boy search leaves every field empty except a patch that HmFreeGb finds on
        // its own.
        val found = if (gameBoy) runCatching { GbGamePatches.find(path) }.getOrNull() else null
        val finds = if (!gameBoy) KitFeatureFinds(path, kit) else null
        val result = if (finds == null) GameOptions.Discovery(
            sites = found?.tms.orEmpty(),
            text = found?.text,
            hm = runCatching { HmFreeGb.find(path) }.getOrNull() ?: found?.hm,
            exp = found?.exp,
            cap = found?.cap,
            gbBeep = found?.beep,
            gbPoison = found?.poison,
            gbRun = found?.run,
        ) else GameOptions.Discovery(
            wildFlag = finds.wild(),
            sites = finds.tms(),
            text = finds.text(),
            hm = finds.hm(),
            exp = finds.exp(),
            cap = finds.cap(),
            center = finds.center(),
            quiet = finds.quiet(),
            tmsBuiltIn = finds.tmsBuiltIn(),
            evo = runCatching { EvolutionUnlock.find(path) }.getOrNull(),
        )
        // Only the kit path logs refusals; Game Boy scans have none.
        finds?.refused?.forEach { (feature, why) -> Logs.i("game kit: ${feature.key} not found at the kit's place: $why") }
        return result
    }
}
