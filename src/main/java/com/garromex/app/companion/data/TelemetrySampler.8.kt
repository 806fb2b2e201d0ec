package com.garromex.app.companion.data

class TelemetrySampler {

    private var kind: GameKind? = null
    private var dsGameCode = ""
    private var dsRevision = -1
    private var gen1Cfg: Gen1Config? = null
    private var gen2Cfg: Gen2Config? = null
    private var gen5Cfg: Gen5Config? = null
    private var gen4Cfg: Gen4Config? = null
    private var nativeCfg: NativeConfig? = null

    private var gbSwitch: Pair<Any, GbPartySwitch>? = null

    private var dsOrigin = false
    private var dsHeartfelt = false
    private var dsSacredGold = false
    private var dsRenegade = false
    private var dsRedux = false
    private var dsBoundless = false

    /**
     * Written during sampling and read through getBattleMenuCursor, so writes must be visible
     * across threads.
     */
    @Volatile
    private var battleMenuCursor = 0

    private fun getGbShinyTarget(): ShinyOdds.GbTarget? = when (gen2Cfg) {
        GEN2_CRYSTAL, in GEN2_CRYSTAL_EU -> ShinyOdds.GB_CRYSTAL
        GEN2_GOLD, GEN2_SILVER, in GEN2_GOLD_SILVER_EU -> ShinyOdds.GB_GOLD_SILVER
        else -> null
    }

    private fun getDsShinyTarget(): ShinyOdds.DsTarget? {
        // Any of these DS variant flags disables shiny targeting outright.
        if (dsOrigin || dsHeartfelt || dsSacredGold || dsRenegade || dsRedux || dsBoundless) return null
        // Targeting is allowed only for game code and revision pairs listed in DS_VERIFIED.
        if ("$dsGameCode$dsRevision" !in ShinyOdds.DS_VERIFIED) return null
        return if (kind.isGen5()) {
            val b = gen5Cfg?.battle ?: return null
            ShinyOdds.DsTarget(true, b.gameSystemPtr, 0L, b.battleOverlay)
        } else {
            val b = gen4Cfg?.battle ?: return null
            ShinyOdds.DsTarget(false, b.fieldSystemPtr, b.battleTemplate)
        }
    }

    fun getKnownFieldItems(): FieldItemFns? = nativeCfg?.fieldItems

    fun getGbPartySwitch(): GbPartySwitch? = when {
        kind.isGen1() -> gen1Cfg?.let { gbSwitchFor(it) { Gen1PartySwitch(it) } }
        kind.isGen2() -> gen2Cfg?.let { gbSwitchFor(it) { Gen2PartySwitch(it) } }
        else -> null
    }

    // Reuses the cached switch as long as it was built for the same config.
    private fun gbSwitchFor(cfg: Any, create: () -> GbPartySwitch): GbPartySwitch {
        val cached = gbSwitch
        // The cache is keyed by reference, so an equal but distinct config instance still builds a
        // new switch.
        if (cached === null || cached.first !== cfg || cached.second == null) {
            gbSwitch = cfg to create()
        }
        return gbSwitch!!.second
    }

    fun getBattleMenuCursor(): Int = battleMenuCursor

    /**
     * Read failures return null instead of throwing; the first element is always 0.
     */
    fun sampleBattleInputFast(reader: MemoryReader): Pair<Int, Int>? {
        if (kind.isDsGame()) {
            gen5Cfg?.let {
                // With a Gen 5 config, Gen 4 readers are never tried; a missing battle section
                // yields null.
                it.battle?.let { b -> return runCatching { 0 to readGen5BattleInput(reader, b) }.getOrNull() }
                return null
            }
            gen4Cfg?.let {
                (it.managedBattle.takeIf { originHeartGold && kind == GameKind.HEARTGOLD })?.let { b ->
                    return runCatching { 0 to readManagedBattleInput(reader, b) }.getOrNull()
                }
            }
            gen4Cfg?.let {
                // A zero offBattleInput is treated as absent and falls through to null.
                val b = it.battle?.takeIf { b -> b.offBattleInput != 0 }
                if (b != null && (kind == GameKind.HEARTGOLD || kind == GameKind.SOULSILVER || kind == GameKind.PLATINUM)) {
                    return runCatching { 0 to readGen4BattleInput(reader, b) }.getOrNull()
                }
            }
            return null
        }
        if (kind.isGen1()) {
            // Without a config, Yellow layout is assumed; the cursor updates only after a
            // successful read.
            val (x, y) = runCatching { readGen1BattleInput(reader, gen1Cfg ?: GEN1_YELLOW) }.getOrNull() ?: return null
            battleMenuCursor = y
            return 0 to x
        }
        if (kind.isGen2()) {
            val (x, y) = runCatching { readGen2BattleInput(reader, gen2Cfg ?: GEN2_CRYSTAL) }.getOrNull() ?: return null
            battleMenuCursor = y
            return 0 to x
        }
        // Unbound always uses the built-in layout, ignoring nativeCfg.
        if (kind == GameKind.UNBOUND) return readNativeBattleInputFast(reader, NATIVE_UNBOUND)
        return nativeCfg?.let { readNativeBattleInputFast(reader, it) }
    }
    private class AutoGame(
        val rom: ExpansionAuto.Rom,
        var cfg: NativeConfig,
        val text: HackText,
    )
}
