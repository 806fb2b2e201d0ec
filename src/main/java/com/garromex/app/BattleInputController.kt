package com.garromex.app

import com.garromex.app.BattleInputController.GridOption
import com.garromex.app.BattleInputController.SwitchAddrs
import com.garromex.app.companion.TelemetryStore
import com.garromex.app.companion.data.EMERALD_EUROPEAN_CODES
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.NATIVE_FRLG_PLUS
import com.garromex.app.companion.data.NATIVE_ROYAL_SAPPHIRE
import com.garromex.app.companion.data.RETAIL_PORTS
import com.garromex.app.companion.data.activeNativeConfig
import com.garromex.app.companion.data.emeraldLegacy
import com.garromex.app.companion.data.isGen1
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.runningFireRedHack
import com.garromex.app.companion.data.runningHasep
import com.garromex.app.companion.data.runningLetsGo
import com.garromex.app.companion.data.teamRocketV3

/**
 * Party-menu / player-party addresses used by the battle switch path for the
 * running game. Game Boy generations use the telemetry's party switch instead.
 * Returns null when no mapping is known.
 */
fun battleSwitchAddrsFor(
    telemetry: TelemetryStore,
    game: GameKind?,
    romCode: String?,
    romRev: Int
): SwitchAddrs? {
    // Game Boy generations never use the fixed addresses below; without a telemetry party switch
    // the result is null.
    if (isGen1(game) || isGen2(game)) {
        val gps = telemetry.gbPartySwitch() ?: return null
        return SwitchAddrs(gb = gps)
    }
    // The first matching branch wins, so order matters. A branch whose lookup yields null returns
    // null, and later branches are not tried.
    return when {
        // Telemetry-reported retail engine addresses override every per-game entry.
        telemetry.retailEnginePartyMenu() != null ->
            telemetry.retailEnginePartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        game == GameKind.FIRERED && romCode == "BPRE" && romRev == 1 ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L)
        // Unlike revision 1 above, these revisions get the fixed addresses only when telemetry
        // reports a retail ROM.
        game == GameKind.FIRERED && telemetry.retailRom() && (
            (romCode == "BPRE" && romRev == 0) ||
                (romCode == "BPGE" && (romRev == 0 || romRev == 1))
            ) ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L)
        // Codes starting AXV or AXP skip this branch so they can reach the ROM-routine branch
        // further down; a null code still matches.
        game == GameKind.EMERALD && runningEmeraldHack != null && (
            romCode == null || (!romCode.startsWith("AXV") && !romCode.startsWith("AXP"))
            ) ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        // Checked ahead of the legacy and BPEE branches below.
        game == GameKind.EMERALD && romCode == "BPEJ" ->
            SwitchAddrs(0x0203CB94L, 0x02024190L)
        game == GameKind.EMERALD && emeraldLegacy ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        game == GameKind.EMERALD && (romCode == "BPEE" || romCode in EMERALD_EUROPEAN_CODES) ->
            SwitchAddrs(0x0203CEC8L, 0x020244ECL)
        game == GameKind.ORANGE_ISLANDS -> SwitchAddrs(0x0203B0A0L, 0x02024284L)
        // Must stay ahead of the generic FireRed hack branch, which gives the same addresses
        // without expanded.
        game == GameKind.FIRERED && runningLetsGo ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        game == GameKind.FIRERED && activeNativeConfig === NATIVE_FRLG_PLUS ->
            SwitchAddrs(0x0203AE90L, 0x02024204L)
        game == GameKind.FIRERED && runningFireRedHack != null ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L)
        game == GameKind.TMT2 -> SwitchAddrs(0x0203242CL, 0x02032C94L)
        game == GameKind.ELITE_REDUX ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party, 76, true) }
        // Version 3 reads addresses from telemetry; other versions use the fixed pair below.
        game == GameKind.TEAM_ROCKET && teamRocketV3 ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        game == GameKind.TEAM_ROCKET -> SwitchAddrs(0x0203DE64L, 0x02025170L)
        game == GameKind.WISHES -> SwitchAddrs(0x02031BB0L, 0x02031EBCL)
        game == GameKind.CERULEUM -> SwitchAddrs(0x020372F0L, 0x02037748L, expanded = true)
        game == GameKind.GEN3_EVOLVED -> SwitchAddrs(0x020335C0L, 0x02033664L)
        game == GameKind.AMETHYST -> SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        game == GameKind.UNBOUND -> SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        game == GameKind.RADICAL_RED -> SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        game == GameKind.GAIA -> SwitchAddrs(0x0203B0A0L, 0x02024284L)
        game == GameKind.ODYSSEY || game == GameKind.SWORD_SHIELD ||
            game == GameKind.GS_CHRONICLES || game == GameKind.AZOTH ->
            SwitchAddrs(0x0203B0A0L, 0x02024284L, expanded = true)
        // Symbol lookup from the running Hasep is preferred; the fixed pair is used only without
        // it.
        game == GameKind.HEART_AND_SOUL ->
            runningHasep?.let { SwitchAddrs(it.get("gPartyMenu"), it.get("gPlayerParty")) }
                ?: SwitchAddrs(0x020341FCL, 0x02034764L)
        game == GameKind.CELIA -> SwitchAddrs(0x0203B368L, 0x0202433CL)
        game == GameKind.ROWE -> SwitchAddrs(0x0203E774L, 0x02025128L, 76, true)
        game == GameKind.QUETZAL ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party, 104) }
        game == GameKind.IMPERIUM -> SwitchAddrs(0x020370E0L, 0x020375F8L, expanded = true)
        game == GameKind.DREAMSTONE -> SwitchAddrs(0x02031E04L, 0x02032314L, expanded = true)
        game == GameKind.MONOMYTH ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party, expanded = true) }
        game == GameKind.GLAZED -> SwitchAddrs(0x0203CEC8L, 0x020244ECL)
        game == GameKind.LAZARUS -> SwitchAddrs(0x0201B67CL, 0x0201B960L, expanded = true)
        game == GameKind.EMERALD_SEAGLASS -> SwitchAddrs(0x02019964L, 0x02019C20L)
        game == GameKind.RECHARGED_YELLOW ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        game == GameKind.PLATINUM_EMERALD -> SwitchAddrs(0x02035998L, 0x02039418L)
        game == GameKind.PISCES -> SwitchAddrs(0x0203E368L, 0x02025174L)
        game == GameKind.MARIOMON ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party, expanded = true) }
        game == GameKind.SOULGOLD ->
            telemetry.knownPartyMenu()?.let { (menu, party) ->
                // Party menu layout, when telemetry knows it.
                val grid = telemetry.knownPartyMenuStyle()?.let { (addr, style) -> GridOption(addr, style) }
                // grid stays null when telemetry knows no menu style.
                SwitchAddrs(menu, party, 96, grid = grid)
            }
        // Only non-J AXV/AXP codes. 'E' as the fourth character picks one routine and any other
        // letter picks the other. The result is null without an active native config.
        game == GameKind.EMERALD && romCode != null &&
            (telemetry.retailRom() || activeNativeConfig === NATIVE_ROYAL_SAPPHIRE) &&
            (romCode.startsWith("AXV") || romCode.startsWith("AXP")) && romCode[3] != 'J' ->
            activeNativeConfig?.let { config ->
                // No party menu address here: the switch goes through a ROM routine instead.
                SwitchAddrs(
                    playerParty = config.playerParty,
                    hookRoutine = if (romCode[3] == 'E') 0x08001211L else 0x08001345L,
                    hookArg = 0x02020004L
                )
            }
        // The key joins code and revision, e.g. "BPRE" and 2 give "BPRE2"; a null code gives
        // "null2".
        game == GameKind.FIRERED && RETAIL_PORTS.containsKey(romCode + romRev) ->
            telemetry.knownPartyMenu()?.let { (menu, party) -> SwitchAddrs(menu, party) }
        else -> null
    }
}
