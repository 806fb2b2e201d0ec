package com.garromex.app.companion.data

// Follows party samples and keeps the run's encounters, catches and deaths
// up to date, reporting what it notices as events.
class NuzlockeTracker(run: NuzlockeRun = NuzlockeRun()) {

    var run: NuzlockeRun = run
        private set

    private var wasInBattle = false
    private var battleJudged = false
    private var battleSamples = 0
    private var pendingArea: Int? = null
    private var pendingSpecies = 0
    private var pendingDex = 0
    private var pendingFoe = ""
    private var partyBefore: Set<Long> = emptySet()
    private var caughtBefore: Set<Int>? = null
    private var settleLeft = 0

    private val zeroHp = mutableMapOf<Long, Int>()
    private val lastHp = mutableMapOf<Long, Int>()
    // Caught set from the last sample that carried one.
    private var lastCaught: Set<Int>? = null
    // Personalities seen as eggs; a hatched egg is never credited as a catch.
    private val eggs = mutableSetOf<Long>()

    /**
     * Swaps the run but keeps battle, pending-encounter and HP counters, unlike reset.
     */
    fun set(r: NuzlockeRun) {
        run = r
    }

    fun reset(r: NuzlockeRun) {
        run = r
        wasInBattle = false
        battleJudged = false
        pendingArea = null
        zeroHp.clear()
        lastHp.clear()
        lastCaught = null
        eggs.clear()
    }

    fun feed(s: NuzlockeSample): List<NuzlockeEvent> {
        // An empty party is ignored entirely, leaving battle and caught-set state as it was.
        if (s.party.isEmpty()) return emptyList()
        val events = mutableListOf<NuzlockeEvent>()
        // Personality 0 or species 0 marks an empty slot; eggs are left out of the roster.
        val real = s.party.filter { it.personality != 0L && it.species != 0 && !it.isEgg }
        // Remember eggs so a hatch is not taken for a catch. An empty roster
        // is backfilled from the party without catch areas.
        for (e in s.party.filter { it.isEgg && it.personality != 0L }) eggs.add(e.personality)
        // Taken before the loop, so every mon in the first sample gets an empty area.
        val backfill = run.mons.isEmpty()
        // Roster update, keyed by personality.
        var mons = run.mons
        var addedCaught: NuzlockePartyMon? = null
        for (m in real) {
            val i = mons.indexOfFirst { it.personality == m.personality }
            if (i < 0) {
                val card = NuzlockeMon(m.personality, m.species, m.name, m.level,
                    if (backfill) "" else s.areaName)
                mons = mons + card
                // A new mon outside battle counts as caught here only if its
                // dex entry just appeared in the caught set.
                if (!backfill && !s.inBattle && !wasInBattle && pendingArea == null
                    && m.personality !in eggs) {
                    val table = lastCaught
                    if (table != null && m.dex !in table) {
                        val now = s.caught
                        // Only the first qualifying mon in a sample is credited.
                        if (now != null && m.dex in now && addedCaught == null) addedCaught = m
                    }
                }
            } else if (!mons[i].dead && (mons[i].name != m.name || mons[i].level != m.level ||
                    mons[i].species != m.species)) {
                // Keep name, level and species of living mons in step with the party.
                val u = mons.toMutableList()
                u[i] = u[i].copy(species = m.species, name = m.name, level = m.level)
                mons = u
            }
        }
        // The run is copied only when the loop built a new list.
        if (mons !== run.mons) run = run.copy(mons = mons)
        // If the area already has an encounter, the new mon stays in the roster with no area.
        if (addedCaught != null && run.encounterAt(s.area) == null) {
            val m = addedCaught
            run = run.copy(
                encounters = run.encounters +
                    NuzlockeEncounter(s.area, s.areaName, m.species, NuzlockeOutcome.CAUGHT),
                // The catch uses up this area.
                mons = run.mons.map { if (it.personality == m.personality) it.copy(areaName = s.areaName) else it },
            )
            events += NuzlockeEvent.Caught(m.name, s.areaName)
        }

        // Each battle is judged once, when a menu is up or after enough
        // battle samples for the foe data to have settled.
        if (s.inBattle && !wasInBattle) { battleJudged = false; battleSamples = 0 }
        if (s.inBattle) battleSamples++
        val canJudge = s.menuUp || battleSamples > FOE_SAMPLES
        // A null trainer flag means the battle type is unknown, so judging waits.
        if (s.inBattle && !battleJudged && canJudge && s.foeSpecies != 0 && s.trainer != null) {
            battleJudged = true
            // Mons already dead must not be fielded.
            for (m in real) {
                if (run.isDead(m.personality) && m.hp > 0) events += NuzlockeEvent.DeadInParty(m.name)
            }
            // Wild battles only: a used area or a dupe blocks the encounter,
            // otherwise the foe becomes the area's pending encounter.
            if (s.trainer == false) {
                val encountered = run.encounterAt(s.area)
                if (encountered != null) {
                    events += NuzlockeEvent.AreaUsed(s.areaName)
                } else {
                    val mid = s.caught
                    if (run.rules.dupes && mid != null && s.foeDex in mid) {
                        events += NuzlockeEvent.Dupe(s.foeName)
                    } else {
                        // Recorded as NOW until settle() decides the outcome.
                        run = run.copy(encounters = run.encounters +
                            NuzlockeEncounter(s.area, s.areaName, s.foeSpecies, NuzlockeOutcome.NOW))
                        pendingArea = s.area
                        pendingSpecies = s.foeSpecies
                        pendingDex = s.foeDex
                        pendingFoe = s.foeName
                        // Snapshot used by settle() to spot a newly added party member.
                        partyBefore = s.party.map { it.personality }.toSet()
                        caughtBefore = s.caught
                        settleLeft = SETTLE_SAMPLES
                        events += NuzlockeEvent.FirstEncounter(s.areaName, s.foeName)
                    }
                }
            }
        }

        val pa = pendingArea
        // Runs in the same sample that recorded the encounter; it waits while the battle lasts
        // unless a catch shows.
        if (pa != null) settle(pa, s, events)

        for (m in real) {
            val mon = run.monOf(m.personality) ?: continue
            // A maxHp of 0 means stats are not loaded, so zero HP is not taken as a faint.
            if (m.hp == 0 && m.maxHp > 0) {
                // Counts consecutive zero-HP samples; positive HP clears the count.
                val z = (zeroHp[m.personality] ?: 0) + 1
                zeroHp[m.personality] = z
                // Zero HP over FAINT_SAMPLES samples marks the mon dead in the run.
                if (!mon.dead && z >= 2) {
                    val mons = run.mons.map {
                        if (it.personality == m.personality)
                            it.copy(dead = true, diedIn = s.areaName, diedLevel = m.level)
                        else it
                    }
                    run = run.copy(mons = mons)
                    events += NuzlockeEvent.Died(mon.name)
                }
            } else {
                zeroHp.remove(m.personality)
                val prev = lastHp[m.personality]
                // A dead mon going from zero to positive HP outside battle was revived.
                if (mon.dead && m.hp > 0 && prev == 0 && !s.inBattle) {
                    events += NuzlockeEvent.DeadInParty(mon.name)
                }
            }
            // Stored after the revival check so prev always holds the previous sample's HP.
            lastHp[m.personality] = m.hp
        }
        wasInBattle = s.inBattle
        // A sample without a caught set keeps the last known one.
        if (s.caught != null) lastCaught = s.caught
        return events
    }

    // Resolves the pending encounter as caught or missed.
    private fun settle(area: Int, s: NuzlockeSample, events: MutableList<NuzlockeEvent>) {
        // A new party mon of the foe's species means it was caught.
        val gained = s.party.find { it.personality != 0L && it.personality !in partyBefore && it.species == pendingSpecies }
        // Needs the dex absent at the encounter and present now; a missing earlier set never
        // counts.
        val caughtNow = caughtBefore?.let { pendingDex !in it && s.caught?.contains(pendingDex) == true } ?: false
        // Without a catch, wait for the battle to end, then give up after
        // SETTLE_SAMPLES samples.
        if (gained == null && !caughtNow) {
            if (s.inBattle) return
            // Counts only out-of-battle samples: from 4, the fourth one gives MISSED.
            if (--settleLeft > 0) return
        }
        val outcome = if (gained != null || caughtNow) NuzlockeOutcome.CAUGHT else NuzlockeOutcome.MISSED
        // Cleared before the checks below, so an encounter no longer NOW stops being pending.
        pendingArea = null
        // Only an encounter still marked NOW is resolved.
        val enc = run.encounterAt(area) ?: return
        if (enc.outcome != NuzlockeOutcome.NOW) return
        val uses = run.encounters.map { if (it.area == area) enc.copy(outcome = outcome) else it }
        run = run.copy(encounters = uses)
        if (outcome == NuzlockeOutcome.CAUGHT) {
            // Falls back to the foe's name when only the caught set changed.
            events += NuzlockeEvent.Caught(gained?.name ?: pendingFoe, enc.areaName)
            // The caught mon takes the encounter's area.
            if (gained != null) run = run.copy(mons = run.mons.map {
                if (it.personality == gained.personality) it.copy(areaName = enc.areaName) else it })
        }
    }

    companion object {
        const val FAINT_SAMPLES = 2
        const val FOE_SAMPLES = 4
        const val SETTLE_SAMPLES = 4
    }
}
