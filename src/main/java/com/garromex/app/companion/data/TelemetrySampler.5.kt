package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.L10n

class TelemetrySampler {

    private var nativeCfg: NativeConfig? = null
    private var fireRedEngine = false
    private var kitText: HackText? = null
    private var auto: AutoGame? = null
    private var autoOn = false
    private var dsBoundless = false
    private var dsRedux = false
    private var dsSacredGold = false
    private var dsHeartfelt = false
    private var dsRenegade = false
    private var dsDiamondPearl = false
    private var dsOrigin = false
    private var randomizedText: HackText? = null
    private var gbShin = false
    private var gbGen2Graphics = false
    private var gbBrownV601 = false
    private var localizedQuetzal: QuetzalGermanText? = null
    private var localizedSoulGoldMoves: Map<Int, MoveInfo>? = null
    private var mappedText: HackText? = null
    private var moveSplitChosen = false
    private var baseCfg: NativeConfig? = null
    private var beCode: String? = null
    private var beMatch: BestEffort.Match? = null
    private var blocked: BlockedGame? = null
    private var gen1Cfg: Gen1Config? = null
    private var gen2Cfg: Gen2Config? = null
    private var gen4Cfg: Gen4Config? = null
    private var gen5Cfg: Gen5Config? = null
    private var itemTextChosen = false
    private var kind: GameKind? = null
    private var lastError: String? = null
    private var romSha1: String? = null
    private var unmarkedCfg: NativeConfig? = null
    private var unsupportedHackLabel: String? = null
    private val moveWatch = MoveLearningWatch()
    private var dsGameCode: String? = null

    private class AutoGame(val rom: ExpansionAuto.Rom, var cfg: NativeConfig, val text: HackText)

    private fun sampleUntagged(reader: MemoryReader): SnapshotView {
        try {
            // Detection repeats each sample until a GameKind is found. After that it is skipped
            // for the rest of this sampler's life.
            if (kind == null) {
                detect(reader)
                val game = BlockedGames.forSha1(romSha1)
                // useKit runs before the blocklist check and on every detection pass, so a
                // kit-identified ROM is never blocked even if its SHA-1 is listed.
                if (!useKit(reader) && game != null) block(game)
            }
            if (beCode != null) {
                takeAnswers(reader)
                runBestEffort(reader)
                settleExpansionAuto(reader)
            }
            // One-time setup for an identified game: the host callback, caches, language and item
            // text. The flag stops it from rerunning every sample.
            if (kind != null && !itemTextChosen) {
                itemTextChosen = true
                onGameIdentified?.invoke(
                    kind!!.name,
                    beMatch?.candidate?.title,
                )
                PokedexSource.romChanged()
                moveWatch.reset()
                // A stale NDS names cache only counts while a DS game is loaded.
                (
                    nativeCfg?.language
                        ?: gen1Cfg?.language
                        ?: NdsArt.names?.takeIf { kind?.isDsGame == true }?.language
                        ?: getDsLanguage()
                    )?.let { L10n.applyGameLanguage(it) }
                RomItemText.use(itemTable(reader))
                RomMissionText.clear()
                val romCode = runCatching { EmulatorCore.current.romCode() }.getOrNull()
                // If the core cannot report a ROM code, this becomes an empty string instead of
                // failing the sample.
                romHeaderCode = romCode ?: ""
            }
            // Undetected games are treated as FireRed for the global state.
            activeGame = kind ?: GameKind.FIRERED
            val cfg = baseCfg ?: unmarkedCfg
            // These are identity checks against shared config instances, so an equal copy of a
            // config would not match.
            soulGoldV12 =
                cfg === NATIVE_SOULGOLD_V1_2 ||
                    cfg === NATIVE_SOULGOLD_V1_2B ||
                    cfg === NATIVE_SOULGOLD_V1_2C ||
                    cfg === NATIVE_SOULGOLD_V1_2_1 ||
                    cfg === NATIVE_SOULGOLD_V1_2_DE_ALPHA1
            amethystV141 =
                cfg === NATIVE_AMETHYST_V1_4_1 ||
                    cfg === NATIVE_AMETHYST_V1_4_3
            rhythmV160 = cfg === NATIVE_RHYTHM_V1_6_0
            eliteRedux265_3 = cfg === NATIVE_ELITE_REDUX_V2_65_3B
            monomythV1_2 = cfg === NATIVE_MONOMYTH_V1_2
            teamRocketV3 = cfg === NATIVE_TEAM_ROCKET_V3 || cfg === NATIVE_TEAM_ROCKET_V3_1
            originHeartGold = dsOrigin
            renegadePlatinum = dsRenegade
            diamondPearl = dsDiamondPearl
            heartfeltGold = dsHeartfelt
            sacredGold = dsSacredGold
            black2Redux = dsRedux
            boundlessBlack2 = dsBoundless
            // Mercury reads its names from the ROM once and keeps them.
            val fr = if (kind == GameKind.MERCURY)
                mappedText ?: readMercuryRomText(reader).also { mappedText = it }
            else fireRedHackFor(cfg)
            fireRedHack = fr
            val er = if (kind.usesMappedExpansion) mappedText else {
                if (cfg === NATIVE_MODERN_EMERALD) {
                    ModernEmerald.text(
                        runCatching { ModernEmerald.read(reader, cfg) }
                            .getOrElse { ModernEmerald.Settings() },
                    )
                } else {
                    emeraldHackFor(cfg)
                }
            }
            emeraldHack = er
            // A kit-identified game supplies its own hack names.
            kitText?.let {
                if (fireRedEngine) {
                    fireRedHack = it
                } else {
                    emeraldHack = it
                }
            }
            randomizedRetail = randomizedText
            mariomonV13 =
                cfg === NATIVE_MARIOMON_V1_3 ||
                    cfg === NATIVE_MARIOMON_V1_2_2 ||
                    cfg === NATIVE_MARIOMON_V1_2_1
            quetzalV084 = cfg?.quetzalV084 == true
            brownV601 = gbBrownV601
            gen1Gen2Graphics = gbGen2Graphics
            gen1Shin = gbShin
            quetzalV1 = cfg?.quetzalV1 == true
            gen2Cfg?.let { activeGen2 = it }
            romLanguage = nativeCfg?.language
                ?: gen1Cfg?.language
                ?: gen2Cfg?.language
                ?: NdsArt.names?.takeIf { kind?.isDsGame == true }?.language
                ?: getDsLanguage()
                ?: 'E'
            romGameCode = nativeCfg?.gameCode ?: gen1Cfg?.gameCode ?: gen2Cfg?.gameCode ?: dsGameCode
            // A null read leaves mappedText null, so the read is tried again on the next sample.
            if (kind.usesMappedExpansion && mappedText == null) {
                // Branch numbers follow the class's GameKind switch map.
                val source = when (kind?.let { WhenMappings.`$EnumSwitchMapping$0`[it.ordinal] } ?: -1) {
                    1 -> CRESTFALL_ROM_TEXT
                    2 -> HEART_AND_SOUL_DE_ROM_TEXT
                    3 -> auto?.rom?.text()
                    else -> PETALBURG_DYNASTY_ROM_TEXT
                }
                val text = source?.read(reader)
                // A failed read keeps the emeraldHack chosen above.
                if (text != null) emeraldHack = text
                mappedText = text
            }
            // A negative quetzalPlacesDefault means there are no names to read. A failed read
            // falls back to an empty QuetzalNames.
            quetzalNames = nativeCfg
                ?.takeIf { it.quetzalPlacesDefault >= 0 }
                ?.let { quetzalCfg -> runCatching { readQuetzalNames(reader, quetzalCfg) }.getOrNull() }
                ?: QuetzalNames()
            quetzalGermanText = if (cfg === NATIVE_QUETZAL_DE_V1)
                // Read once, then reused from localizedQuetzal.
                localizedQuetzal ?: readQuetzalGermanText(reader).also { localizedQuetzal = it }
            else null
            soulGoldGermanMoves = if (cfg === NATIVE_SOULGOLD_V1_2_DE_ALPHA1)
                // Read once, then reused from localizedSoulGoldMoves.
                localizedSoulGoldMoves
                    ?: readExpansionMoveData(reader, 0x08777E64L, 72, 936).also { localizedSoulGoldMoves = it }
            else null
            // The move split is read once per game. Move effects are read only when a split was
            // found, with the split's size as the count.
            if (kind != null && !moveSplitChosen) {
                moveSplitChosen = true
                val moveCfg = nativeCfg
                val bs = moveCfg?.let {
                    MoveSplit.read(reader, it.movesInfoBase, it.movesInfoStride, activeMoveData)
                }
                MoveSplit.use(bs)
                ExpansionMoveEffects.use(
                    if (moveCfg != null && bs != null)
                        ExpansionMoveEffects.read(reader, moveCfg.movesInfoBase, moveCfg.movesInfoStride, bs.size)
                    else null,
                )
            }
            val t: Telemetry = when (kind?.let { WhenMappings.`$EnumSwitchMapping$0`[it.ordinal] } ?: -1) {
                4 -> readNativeTelemetry(reader, nativeCfg ?: getUnboundCfg(), moveWatch)
                in 5..12 -> readGen1Telemetry(reader, gen1Cfg ?: GEN1_YELLOW)
                in 13..19 -> readGen2Telemetry(reader, gen2Cfg ?: GEN2_CRYSTAL)
                in 20..22 -> readGen4Telemetry(reader, gen4Cfg ?: GEN4_PLATINUM_US)
                in 23..26 -> readGen5Telemetry(reader, gen5Cfg ?: GEN5_BLACK)
                27 -> readPmdSkyTelemetry(reader)
                28, 29 -> readPmdTdTelemetry(reader)
                30 -> {
                    // Unsupported hacks return a labelled, not-ok snapshot before any memory is
                    // read.
                    unsupportedHackLabel?.let { return SnapshotView(false, it, true, blocked) }
                    readPmdRedTelemetry(reader)
                }
                else -> {
                    unsupportedHackLabel?.let { return SnapshotView(false, it, true, blocked) }
                    // With no native config there is nothing to decode, so an error snapshot is
                    // returned.
                    val readCfg = nativeCfg ?: return SnapshotView(false, "no telemetry source")
                    readNativeTelemetry(reader, readCfg, moveWatch)
                }
            }
            // lastError is cleared only after a successful read.
            lastError = null
            if (autoOn) checkExpansionAuto(t)
            // Section names are only used while a map is loaded.
            val secName = mappedText?.mapSecs?.get(t.regionMapSectionId)?.takeIf { t.mapWidth > 0 }
            val tt = if (secName != null) t.copy(regionMapSectionName = secName) else t
            return buildSnapshotView(tt)
        } catch (e: TelemetryDecodeException) {
            // Only decode failures are recorded in lastError. Other exceptions show up just in the
            // snapshot message.
            lastError = e.message
            return SnapshotView(false, e.message)
        } catch (e: Exception) {
            return SnapshotView(false, e.message ?: e.toString())
        }
    }
}
