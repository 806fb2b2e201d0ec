package com.garromex.app.companion.data

// This file is an excerpt of TelemetrySampler. It holds the ROM detection routine, which reads the
// loaded game's code, size and hash and then picks the matching native configuration.
// Members used here but declared in other parts of the class:
//   private fun setNativeCfg(v: NativeConfig?)
//   private fun readRom(reader: MemoryReader, size: Int): ByteArray
//   private fun romHash(reader: MemoryReader, size: Long): String
//   private fun unsupportedRom(reader: MemoryReader, code: String, size: Long, hash: String?, label: String)
//   private fun proveRetailEngine(reader: MemoryReader, code: String)
//   private fun randomizedDump(reader: MemoryReader, code: String, size: Long): Boolean
//   private fun retailDump(reader: MemoryReader, code: String, size: Long): Boolean
//   private fun withCheckedTables(reader: MemoryReader, cfg: NativeConfig): NativeConfig
//   private fun detectDs()
//   private fun detectGameBoy()
//   companion object Companion (with OTHER_RETAIL_CODES, RETAIL_SHA1S and SUPPORTED_HACK_SHA1S)
class TelemetrySampler {
    private var fireRedEngine = false
    private var kind: GameKind? = null
    private var nativeCfg: NativeConfig? = null
    private var ramVerified = false
    private var randomizedRom: RandomizedRetailRom? = null
    private var randomizedText: HackText? = null
    private var retailEngine: RetailEngine.Proof? = null
    /**
     * Set only by the unexpanded FireRed and Emerald branches. At the end of detect it decides
     * between the retail config and the unsupported report.
     */
    private var retailHash = false

    /**
     * Volatile so a read on another thread sees the latest write.
     */
    @Volatile
    private var retailRom = false
    private var romSha1: String? = null
    private var unsupportedHackLabel: String? = null

    /**
     * The item-description table for the active game: the config's own table when it matches the
     * loaded ROM, otherwise the vanilla item rows found in the ROM itself. Null for Gen 1/2, DS and
     * PMD games, for unsupported hacks, and for configs that carry no table.
     */
    private fun itemTable(reader: MemoryReader): ItemDescTable? {

        if (isGen1(kind) || isGen2(kind)) return null

        if (isDsGame(kind) || isPmd(kind)) return null

        if (unsupportedHackLabel != null) return null

        // One Unbound hash sets only the kind, so a null config falls back to the Unbound table
        // with dex.
        val cfg = if (kind == GameKind.UNBOUND) {
            nativeCfg ?: NATIVE_UNBOUND_WITH_DEX
        } else {
            nativeCfg
        }
        val engineTable = cfg?.itemDescs

        // The config's table is used only after it is matched against the loaded ROM.
        if (engineTable != null && (RomItemText.matchesRom(reader, engineTable))) return engineTable
        // A config with no table yields null rather than a scan of the ROM. The scan runs only
        // when there is no config or its table didn't match.
        if (cfg != null && engineTable == null) return null

        // 0 when the core can't report a size.
        val romSize = runCatching { EmulatorCore.current.romSize() }.getOrDefault(0L)
        return RomItemText.findVanillaItems(reader, romSize)
    }

    /**
     * Identifies the loaded game and sets its kind and native config. Specific game codes are
     * tested before the FireRed and Emerald paths, and hash-matched hacks before the retail tests.
     * Each matched branch returns, so later checks never override it.
     */
    private fun detect(reader: MemoryReader) {
        // Cleared first so symbols from a previously loaded ROM never survive. Only the expanded
        // Emerald branch sets them again.
        runningHasep = null

        // A failing core reads as 0, which takes the GBA path below.
        val platform = runCatching { EmulatorCore.current.platform() }.getOrDefault(0)

        if (platform == 1) return detectGameBoy()

        if (platform == 2) return detectDs()

        val systemCode = runCatching { EmulatorCore.current.romCode() }.getOrNull()
        // A missing code becomes empty, which matches none of the four-character codes tested
        // below.
        val romCode = systemCode?.takeIf { it.isNotEmpty() } ?: ""

        val code = romCode
        val size = runCatching { EmulatorCore.current.romSize() }.getOrDefault(0L)
        // Per-ROM results are reset before any branch runs, so a new ROM never reports the
        // previous one's hash, engine proof or guide.
        romSha1 = null
        retailEngine = null

        ownRandomizedGuide = null

        // This covers FireRed and LeafGreen codes of every region. The Clover branch below is the
        // only place that sets it for an Emerald code.
        fireRedEngine = code.startsWith("BPR") || code.startsWith("BPG")

        if (code in OTHER_RETAIL_CODES) {
            // 0x080000BC is the software version byte of the cartridge header.
            val revision = runCatching { reader.readCoreMemory(0x80000BCL, 1)[0].toInt() and 0xFF }.getOrDefault(-1)
            // The revision is -1 when the header byte can't be read, and 0..255 otherwise after
            // masking. A null config for it is reported as unsupported below, quoting that number.
            val cfg = Companion.otherRetailConfig(code, revision)
            // Codes starting BPR or BPG get the FireRed kind. Every other code in this list gets
            // the Emerald kind.
            kind = if (code.startsWith("BPR") || code.startsWith("BPG")) GameKind.FIRERED else GameKind.EMERALD

            // 0x1000000 is 16 MiB. Only ROMs larger than that are hashed here and matched against
            // the known hack configs.
            val zbcfg = if (size > 0x1000000L) {
                val hash = runCatching { romHash(reader, size) }.getOrNull()
                Companion.rubySapphireHackConfig(hash)
            } else {
                null
            }
            if (zbcfg != null) {
                setNativeCfg(withCheckedTables(reader, zbcfg))
                ramVerified = true
            } else if (size > 0x1000000L) {
                // An expanded ROM with no known hash has no known RAM addresses.
                unsupportedRom(
                    reader, code, size, romSha1,
                    "unrecognized ${code}-based ROM hack (${size / (1024 * 1024)} MB) - " +
                        "no known RAM addresses for this build",
                )
            } else if (cfg == null) {
                unsupportedRom(reader, code, size, null, "${Companion.gameLabel(code)} revision $revision isn't supported yet")
            } else {
                val hash = runCatching { romHash(reader, size) }.getOrNull()
                // Only an exactly 16 MiB ROM that isn't a known retail dump is read in full and
                // checked for randomizer output. A failure in the read or the check counts as not
                // randomized.
                val generation = if (size == 0x1000000L && hash !in ShinyOdds.RETAIL_SHA1S) {
                    runCatching {
                        val rom = readRom(reader, size.toInt())
                        RomRandomizer.recognise(rom)?.let { g ->
                            val id = when (g.code) {
                                "AXPE" -> GuideId.SAPPHIRE
                                "AXVE" -> GuideId.RUBY
                                "BPGE" -> GuideId.LEAFGREEN
                                else -> null
                            }
                            id?.let { it to RomRandomizer.guide(rom, g) }
                        }
                    }.getOrNull()
                } else {
                    null
                }
                ownRandomizedGuide = generation

                // Retail means a known retail hash or a recognised randomizer output.
                retailRom = hash in ShinyOdds.RETAIL_SHA1S || generation != null

                // Matched by identity, so only these exact LeafGreen configs are swapped for their
                // retail variants.
                val baseCfg = when {
                    retailRom && cfg === NATIVE_LEAFGREEN_REV0 -> NATIVE_LEAFGREEN_REV0_RETAIL
                    retailRom && cfg === NATIVE_LEAFGREEN_REV1 -> NATIVE_LEAFGREEN_REV1_RETAIL
                    else -> cfg
                }

                val checked = withCheckedTables(reader, baseCfg)
                // Retail builds get storage mode 8; others have the storage pointer cleared.
                setNativeCfg(if (retailRom) checked.copy(storageMode = 8) else checked.copy(pokemonStoragePtr = 0L))
                ramVerified = true
            }

            // Every code in this list returns here, so none reaches the FireRed or Emerald paths.
            return
        }

        if (code == "PUVV") {
            val sha1 = runCatching { romHash(reader, size) }.getOrNull()
            // The kind is set before the hash test, so an unknown build is still reported with the
            // FireRed kind.
            kind = GameKind.FIRERED

            // Only this exact build is accepted. Others are reported with the first 12 hex digits
            // of their SHA-1, or "unknown" when hashing failed.
            if (sha1 == "3b6c51d8fb6b513bdd01b7bda3ed8965bc985d58") {
                setNativeCfg(NATIVE_ULTRA_VIOLET).also { ramVerified = true }
            } else {
                unsupportedRom(reader, code, size, sha1, "unrecognized Ultra Violet build (sha1 ${sha1?.take(12) ?: "unknown"}…)")
            }

            return
        }

        if (code == "MONE") {
            val sha1 = runCatching { romHash(reader, size) }.getOrNull()
            // Stays Emerald unless the hash matches, so an unknown build is reported as Emerald.
            kind = GameKind.EMERALD

            if (sha1 == "ae1c4be9be8d706bb989602bc05731203d42860d") {
                kind = GameKind.MONOMYTH
                setNativeCfg(NATIVE_MONOMYTH).also { ramVerified = true }
            } else {
                unsupportedRom(reader, code, size, sha1, "unrecognized Monomyth build (sha1 ${sha1?.take(12) ?: "unknown"}…)")
            }

            return
        }

        if (code == "B24E" || code == "B24P") {
            // Red Rescue Team: only builds known by their SHA-1 are accepted.
            val sha1 = runCatching { romHash(reader, size) }.getOrNull()

            kind = GameKind.PMD_RED
            // Set before the check so the known-build lookup uses the list for this region.
            PmdRed.europe = code == "B24P"

            if (!PmdRed.enabled) {
                unsupportedRom(reader, code, size, sha1, "game code $code isn't a supported Pokémon game")
            } else if (!PmdRed.known(sha1, PmdRed.europe)) {
                unsupportedRom(reader, code, size, sha1, "unrecognized Red Rescue Team build (sha1 ${sha1?.take(12) ?: "unknown"}…)")
            }

            return
        }

        // Any other four-character code is rejected. Codes of other lengths fall through to the
        // generic report at the end.
        if (code.length == 4 && code != "BPRE" && code != "BPEE") {
            kind = GameKind.FIRERED
            unsupportedRom(reader, code, size, null, "game code $code isn't a supported Pokémon game")
            return
        }

        // SHA-1 of an unexpanded FireRed or Emerald ROM, reported if it turns out unsupported.
        var sha1: String? = null

        // Order matters here: Orange Islands hashes come first, then FireRed hack configs, then
        // Recharged Yellow, then the retail tests. Orange Islands and Recharged Yellow return
        // without marking RAM as verified.
        if (code == "BPRE" && size <= 0x1000000L) {
            sha1 = runCatching { romHash(reader, size) }.getOrNull()

            if (sha1 == "8bac897de515f88e6ce92d0712ce2c018a394b37" || sha1 == "d2e3800e69e44c9649c3d9a15dc1cd12c1d90501") {
                kind = GameKind.ORANGE_ISLANDS
                setNativeCfg(NATIVE_ORANGE_ISLANDS)
                return
            }

            val cfg = Companion.fireRedHackConfig(sha1)

            if (cfg != null) {
                kind = GameKind.FIRERED
                setNativeCfg(cfg)
                ramVerified = true
                return
            }

            val cfg2 = Companion.rechargedYellowConfig(sha1)

            if (cfg2 != null) {
                kind = GameKind.RECHARGED_YELLOW
                setNativeCfg(cfg2)
                return
            }

            // This short-circuits: the dump checks run only when the hash isn't a known retail
            // one, and the randomized check runs only when the retail check fails.
            retailHash = sha1 in RETAIL_SHA1S || retailDump(reader, code, size) || randomizedDump(reader, code, size)
            retailRom = retailHash
        }

        if (code == "BPRE" && size > 0x1000000L) {
            // Expanded FireRed hacks are matched by full-ROM hash, hack configs first, then the
            // table below.
            val fullHash = runCatching { romHash(reader, size) }.getOrNull()
            val cfg = Companion.fireRedHackConfig(fullHash)

            if (cfg != null) {
                kind = GameKind.FIRERED
                setNativeCfg(cfg)
                ramVerified = true
                return
            }

            when (fullHash) {
                "daa2f89934d2c0447d5271dabeba86bfba04e1fd",
                "4858cc3d7b335bb5eed553861d7a4a17bad9ce2c",
                "932323d1fa3732d8673d1319fa86ed4df41087b9",
                "afe4c8e0f9c7186860fcea5f25d8318f5d7929b9" -> {
                    kind = GameKind.SWORD_SHIELD
                    setNativeCfg(NATIVE_SWORD_SHIELD)
                }

                "4234507f92101a322aa5c0518a6aa1f1fe807832" -> {
                    kind = GameKind.OOPS_ALL_EEVEES
                    setNativeCfg(NATIVE_OOPS_ALL_EEVEES).also { ramVerified = true }
                }

                "35dd71e1831e39ca6ac5ec1f76a49eaab9812095" -> {
                    kind = GameKind.GEN3_EVOLVED
                    setNativeCfg(NATIVE_GEN3_EVOLVED_V1_0_17).also { ramVerified = true }
                }

                "07f9c0735b2e26778f4844daad29743fdd64dc45" -> {
                    kind = GameKind.GEN3_EVOLVED
                    setNativeCfg(NATIVE_GEN3_EVOLVED_V1_0_0).also { ramVerified = true }
                }

                "3cbd5a2e72ce60cfae1e0c28d83e01f855c51537" -> {
                    kind = GameKind.CELIA
                    setNativeCfg(NATIVE_CELIA)
                }

                "dcbeb6ca23a566b8ebff7979acfbe49fc2182355" -> {
                    kind = GameKind.SUPER_DARK_WORSHIP; setNativeCfg(NATIVE_SUPER_DARK_WORSHIP).also { ramVerified = true }
                }

                "91291aade04b4b111cd03ae7b6e2ff460e1edd8a" -> {
                    kind = GameKind.AMETHYST
                    setNativeCfg(NATIVE_AMETHYST_V1_4_1)
                }

                "bc9abacb849d622ef7d7692c55bcc2b08140a0ad" -> {
                    kind = GameKind.AZOTH
                    setNativeCfg(NATIVE_AZOTH).also { ramVerified = true }
                }

                "558de0902cc92f67d10f0524724a46a37afbe003" -> {
                    kind = GameKind.GEN3_EVOLVED
                    setNativeCfg(NATIVE_GEN3_EVOLVED).also { ramVerified = true }
                }

                "d5b1e77975fcda831e0e9a7b527906bf3f40ecd0" -> {
                    kind = GameKind.GAIA
                    setNativeCfg(NATIVE_GAIA_V3_2)
                }

                "00e70c0384a5f1698588034201fd5b849d3542e2" -> {
                    kind = GameKind.AMETHYST; setNativeCfg(NATIVE_AMETHYST)
                }

                "f86c0228dd40a8408b5fb98f14dbd8db1cbc4007" -> {
                    kind = GameKind.MERCURY
                    setNativeCfg(NATIVE_MERCURY_DE_B28)
                }

                "b4776b82a4c7915d0fadeaa27e013523f99dfd94" -> {
                    kind = GameKind.UNBOUND
                }

                "8114e0f81eb3581f699c74a5891c7b75a130269d" -> {
                    kind = GameKind.UNBOUND; setNativeCfg(NATIVE_UNBOUND_IT)
                }

                "b43db8fec159324f8eef63d779a19d618d30d3c1" -> {
                    kind = GameKind.AMETHYST
                    setNativeCfg(NATIVE_AMETHYST_V1_4_3)
                }

                "25f8840ecb58e584edf18ffde35f845e94f3f17c" -> {
                    kind = GameKind.GS_CHRONICLES
                    setNativeCfg(NATIVE_GS_CHRONICLES)
                }

                "8745ddbdbfadf6abaf66de4e9055923b62eb4668" -> {
                    kind = GameKind.ODYSSEY
                    setNativeCfg(NATIVE_ODYSSEY)
                }

                "6df2b5dcf6bcea936c643929146b336246c4a210" -> {
                    kind = GameKind.RHYTHM
                    setNativeCfg(NATIVE_RHYTHM_V1_6_0).also { ramVerified = true }
                }

                "964f951a0fdaf209e4ea1344883ef0d557bb3a80" -> {
                    kind = GameKind.RADICAL_RED; setNativeCfg(NATIVE_RADICAL_RED_V4_1)
                }

                "0ce2a880aa097f1dce4e1db8ee513d0e82d15859" -> {
                    kind = GameKind.UNBOUND; setNativeCfg(NATIVE_UNBOUND_FR)
                }

                "b0d6b91356ee4d4c8f8c70020fe0352c391a12e2" -> {
                    kind = GameKind.RHYTHM
                    setNativeCfg(NATIVE_RHYTHM).also { ramVerified = true }
                }

                "26d9feea3e8dde937a6f43ebb24758e515be8a61" -> {
                    kind = GameKind.GEN3_EVOLVED
                    setNativeCfg(NATIVE_GEN3_EVOLVED_V1_0_26).also { ramVerified = true }
                }

                "e7573638cd25aa455b933090775de42338a0dcd7" -> {
                    kind = GameKind.UNBOUND; setNativeCfg(NATIVE_UNBOUND_ES)
                }

                else -> {
                    kind = GameKind.FIRERED
                    unsupportedRom(
                        reader, code, size, fullHash,
                        "unrecognized FireRed-based ROM hack (BPRE, ${size / (1024 * 1024)} MB, sha1 ${fullHash?.take(12) ?: "unknown"}…) - " +
                            "no known RAM addresses for this build",
                    )

                    // The log keeps the full SHA-1 and byte size. The message above shows only 12
                    // digits and whole megabytes rounded down, e.g. 25165825 bytes as 24 MB.
                    Logs.i("unrecognized BPRE hack: full sha1=$fullHash size=$size")
                    proveRetailEngine(reader, code)
                }
            }

            // Only hacks on the supported list count as RAM-verified, whatever was picked above.
            ramVerified = fullHash != null && fullHash in SUPPORTED_HACK_SHA1S
            return
        }

        if (code == "BPEE" && size > 0x1000000L) {
            val full = runCatching { romHash(reader, size) }.getOrNull()
            // The symbols are read from the running game and tried before the hash table, so any
            // expanded Emerald build that carries them is treated as Heart and Soul.
            val hasep = HasepSymbols.parse { addr, len -> reader.readCoreMemory(addr, len) }

            if (hasep != null) {
                runningHasep = hasep; kind = GameKind.HEART_AND_SOUL
                setNativeCfg(hasepConfig(hasep) { addr, len -> reader.readCoreMemory(addr, len) })
                    .also { ramVerified = true }

                // Returning here skips the supported-list override below, so a ROM carrying HASEP
                // symbols stays RAM-verified whatever its hash.
                return
            }

            when (full) {
                "43dd208b23eade69aa3384301e934ecafbf6c2b3" -> {
                    kind = GameKind.MARIOMON; setNativeCfg(NATIVE_MARIOMON_V1_2_1)
                }

                "1ee631faecf8aad1c7c12fe12cdb96d6e308a21b" -> {
                    kind = GameKind.EMERALD; setNativeCfg(NATIVE_EPSILON_EMERALD_V1_0_5)
                }

                "60eeefa2f55c689b5004b95ee8959279ee78f183" -> {
                    kind = GameKind.HNS_LEGENDS
                    setNativeCfg(NATIVE_HNS_LEGENDS_M9_17F)
                }

                "ff008b70b6f2b330da9ffa8a405fc951a9e54147" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL_ES_V1)
                }

                "e10105d8544469c6a11ca2cf510289981df3c3b0" -> {
                    kind = GameKind.GLAZED; setNativeCfg(NATIVE_GLAZED)
                }

                "dacb6e40e7f572ddefd2dfa10e99c0da6835b062",
                "32988f918ca09923466ae3bc5bbfe5f2a771c728" -> {
                    kind = GameKind.SOULGOLD
                    setNativeCfg(NATIVE_SOULGOLD_V1_2_1)
                }

                "b6542c7dbb40cf6ea96714a7a0e30cb468102861" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL_V084_ES)
                }

                "40780347d0b4df6bf491eaf12603e5422caee677" -> {
                    kind = GameKind.TEAM_ROCKET; setNativeCfg(NATIVE_TEAM_ROCKET)
                }

                "879133929202eb7adf6bd130e0dcf233c89c85f9" -> {
                    kind = GameKind.EMERALD; setNativeCfg(NATIVE_EPSILON_EMERALD_V1_0_4)
                }

                "7600af1fe08444c850c3c1227fd7dfd81336ae8e" -> {
                    kind = GameKind.EMERALD_ROGUE; setNativeCfg(NATIVE_EMERALD_ROGUE)
                }

                "32d9e438ab791a0477fffe9f1cca750cab5a4a80" -> {
                    kind = GameKind.TEAM_ROCKET; setNativeCfg(NATIVE_TEAM_ROCKET_V3_1)
                }

                "742e62ffa5a8d607171fdb8477eb1f417dc36086" -> {
                    kind = GameKind.MONOMYTH; setNativeCfg(NATIVE_MONOMYTH_V1_2)
                }

                "6806c7146aff457a4be85ef2030e9ddcdb17b665" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL_V084)
                }

                "c108cec750a35775084c0806cc704d8abd1994e7" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL_V1)
                }

                "8df1c9720842c668448d5ad880e9c48bb29d7200" -> {
                    kind = GameKind.RECORDKEEPERS; setNativeCfg(NATIVE_RECORDKEEPERS)
                }

                "0d8bdaeeca0856175037a75679c1a2b73ad2b68a" -> {
                    kind = GameKind.TEAM_ROCKET; setNativeCfg(NATIVE_TEAM_ROCKET_V3)
                }

                "8decf0571ba3f17d31c76168346e240a14e248ce" -> {
                    kind = GameKind.EMERALD; setNativeCfg(NATIVE_EPSILON_EMERALD)
                }

                "20e91aecb3243eea7cd610659846f37062f5d709" -> {
                    kind = GameKind.DREAMSTONE; setNativeCfg(NATIVE_DREAMSTONE)
                }

                "eb660caffbc26e1f09f86714d03af4c3eccd9e4d" -> {
                    kind = GameKind.MONOMYTH; setNativeCfg(NATIVE_MONOMYTH_V1_1)
                }

                "08d1c275c0ba4d559b33427292702d61ad49fb5c" -> {
                    kind = GameKind.MARIOMON; setNativeCfg(NATIVE_MARIOMON_V1_2_2)
                }

                "64c03f28f3d00390435343c830f2af7a1a216425" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL_DE_V1)
                }

                "2b0b608666cc2d553ce08d88fa76dce1fa577e51" -> {
                    kind = GameKind.CERULEUM; setNativeCfg(NATIVE_CERULEUM).also { ramVerified = true }
                }

                "18624b59e398eb1406d236150bfac2c685e84c45" -> {
                    kind = GameKind.HNS_LEGENDS
                    setNativeCfg(NATIVE_HNS_LEGENDS)
                }

                "60182b934d2e8eb3eef226a9bbc25e5df6becd4f" -> {
                    kind = GameKind.WISHES; setNativeCfg(NATIVE_WISHES)
                }

                "ae5d88bb823a8f9d0d07e8784da2376ff7c1ae43" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL_MOEMON_V084_ES)
                }

                "d0658315da1e8827f66f15c3d3a000fe747e163e" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL)
                }

                "3fa8e61ec1727cc51540c54677623f736a446e1b" -> {
                    kind = GameKind.TMT2; setNativeCfg(NATIVE_TMT2)
                }

                "7c7aeb5a0773a0aae674202ee3c86a65606873ee" -> {
                    kind = GameKind.HEART_AND_SOUL
                    setNativeCfg(NATIVE_HEART_AND_SOUL_DE)
                }

                "1d20091c4d936f5eb122db8780554dd0829ffb63" -> {
                    kind = GameKind.IMPERIUM; setNativeCfg(NATIVE_IMPERIUM)
                }

                "7dcdc7e280bc4631487e13dd37e6e0cea04adea6" -> {
                    kind = GameKind.LAZARUS; setNativeCfg(NATIVE_LAZARUS)
                }

                "42ea70a45ab67dd4c4ed5629eff7f13404b7650d" -> {
                    kind = GameKind.CRESTFALL; setNativeCfg(NATIVE_CRESTFALL)
                }

                "fec5d3190cf396fa21d4bed815f088289501a78d" -> {
                    kind = GameKind.EMERALD; setNativeCfg(NATIVE_EPSILON_EMERALD_V1_0_3)
                }

                "2be7c99aa473308debe1d03ff2015bab7d9addb5" -> {
                    kind = GameKind.SOULGOLD
                    setNativeCfg(NATIVE_SOULGOLD_V1_2C)
                }

                "31ba55bedc00addf7104debf0e47ca29a6483fd7" -> {
                    kind = GameKind.PISCES
                    setNativeCfg(NATIVE_PISCES).also { ramVerified = true }
                }

                "9c0100b78a76b1e71a14571239ff369cd8a6aeea" -> {
                    kind = GameKind.PETALBURG_DYNASTY; setNativeCfg(NATIVE_PETALBURG_DYNASTY)
                }

                "805d880ee229fb6dc3ce03d7b03baf48f0d759d0" -> {
                    kind = GameKind.SOULGOLD
                    setNativeCfg(NATIVE_SOULGOLD_V1_2)
                }

                "5b38a681b6924ef3e0bb9f6cfbf22426c4c4e523" -> {
                    kind = GameKind.ELITE_REDUX
                    setNativeCfg(NATIVE_ELITE_REDUX_V2_65_3B)
                }

                "81bd0f4bfa1c04ab2c6faab1bddd10e8a390ea77" -> {
                    kind = GameKind.ROWE
                    setNativeCfg(NATIVE_ROWE)
                }

                "79ee6df0869c1773c8c6a5f764afc1f8d833d8bb" -> {
                    kind = GameKind.HEART_AND_SOUL
                    setNativeCfg(NATIVE_HEART_AND_SOUL)
                }

                "cf1ef78123c43a5bcdf1ac9dc608ec75b347a69e" -> {
                    kind = GameKind.SOULGOLD
                    setNativeCfg(NATIVE_SOULGOLD_V1_2_DE_ALPHA1)
                }

                "ea5d369cc8a31cbf1cfacb7c9470ea670f08957b" -> {
                    kind = GameKind.SOULGOLD
                    setNativeCfg(NATIVE_SOULGOLD)
                }

                "831fe0f97301f17b24a9cd4a64ef0520835c4dde" -> {
                    kind = GameKind.MARIOMON; setNativeCfg(NATIVE_MARIOMON_V1_5_1)
                }

                "5d6a036260fdbde96f85b5c1b92d0256d3aebafb" -> {
                    kind = GameKind.SOULGOLD
                    setNativeCfg(NATIVE_SOULGOLD_V1_2B)
                }

                "6dae8b08bc7b50f294a6e5823bf7d01f636e3354" -> {
                    kind = GameKind.HNS_LEGENDS
                    setNativeCfg(NATIVE_HNS_LEGENDS_M8_1B)
                }

                "043512c2497871c018df606fb90ffbd4c81430f4" -> {
                    kind = GameKind.MARIOMON; setNativeCfg(NATIVE_MARIOMON_V1_3)
                }

                "ab3bc012598d73dce965450df79893aeff97c834" -> {
                    kind = GameKind.EMERALD; setNativeCfg(NATIVE_MODERN_EMERALD)
                }

                "06e79d12afa578db97c23c1f7ba771fe2f8fe905" -> {
                    kind = GameKind.MARIOMON; setNativeCfg(NATIVE_MARIOMON_V1_5_2)
                }

                "2f3e17e55c6afe23da97ec0f96a067eeb142ad15" -> {
                    kind = GameKind.ELITE_REDUX
                    setNativeCfg(NATIVE_ELITE_REDUX_V2_65_4_1B)
                }

                "d3361269f980993e7765e1e52b6f7be7009b3e9c" -> {
                    kind = GameKind.PLATINUM_EMERALD
                    setNativeCfg(NATIVE_PLATINUM_EMERALD).also { ramVerified = true }
                }

                "f1035f615c13c46394a18fa99181c24c3cd15e12" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL_MOEMON_V084)
                }

                "fe346b5b0eb022e3a103f81e7dcefba6f1dc542f" -> {
                    kind = GameKind.QUETZAL; setNativeCfg(NATIVE_QUETZAL_ES)
                }

                "1e27af00f8969375428a4393faccc87eebb93dca" -> {
                    kind = GameKind.CERULEUM; setNativeCfg(NATIVE_CERULEUM_ALT).also { ramVerified = true }
                }

                else -> {
                    kind = GameKind.EMERALD
                    unsupportedRom(
                        reader, code, size, full,
                        "unrecognized Emerald-based ROM hack (BPEE, ${size / (1024 * 1024)} MB, sha1 ${full?.take(12) ?: "unknown"}…) - " +
                            "no known RAM addresses for this build",
                    )

                    Logs.i("unrecognized BPEE hack: full sha1=$full size=$size")
                    proveRetailEngine(reader, code)
                }
            }

            // Only hacks on the supported list count as RAM-verified, whatever was picked above.
            ramVerified = full != null && full in SUPPORTED_HACK_SHA1S
            return
        }

        if (code == "BPEE") {
            sha1 = runCatching { romHash(reader, size) }.getOrNull()

            // Seaglass returns without marking RAM as verified.
            if (sha1 == "b9f4d332d30fc88c379f9e037f9eae3b2755ead4") {
                kind = GameKind.EMERALD_SEAGLASS
                setNativeCfg(NATIVE_EMERALD_SEAGLASS); return
            }

            if (sha1 == "7eca3ef1580e21b96027b721ecd3ba1aa36a6ea2") {
                // Clover has an Emerald game code but runs with the FireRed kind and engine flag.
                kind = GameKind.FIRERED; fireRedEngine = true
                setNativeCfg(NATIVE_CLOVER)
                ramVerified = true
                return
            }

            if (sha1 == "a7c4e34fafb53f2d5283eb6d43dad285c0dd40a8") {
                kind = GameKind.EMERALD
                setNativeCfg(NATIVE_EMERALD_KAIZO)
                ramVerified = true
                return
            }

            val branch = Companion.rechargedEmeraldConfig(sha1)

            if (branch != null) {
                kind = GameKind.EMERALD
                setNativeCfg(branch)
                ramVerified = true
                return
            }

            val cfg = NATIVE_EMERALD_LEGACY.takeIf { sha1 == "cbd71af65ee3dcd53280a6a12014bfb11e8f626a" }

            if (cfg != null) {
                kind = GameKind.EMERALD
                setNativeCfg(cfg)
                ramVerified = true
                return
            }

            // One hash beyond RETAIL_SHA1S is also accepted as a retail dump.
            retailHash = sha1 in RETAIL_SHA1S || sha1 == "bfe52fb1b279792bc02aa5ebb7e162cb91435f4f" ||
                retailDump(reader, code, size) || randomizedDump(reader, code, size)
            retailRom = retailHash
        }

        // Reached by unexpanded FireRed and Emerald ROMs that matched no hack, and by codes that
        // aren't four characters long. Only BPEE gets the Emerald kind.
        val detectedKind = if (code == "BPEE") GameKind.EMERALD else GameKind.FIRERED
        kind = detectedKind
        if (!retailHash) {
            val hackName = if (detectedKind == GameKind.EMERALD) "Emerald" else "FireRed"
            unsupportedRom(
                reader, code, size, sha1,
                "unrecognized $hackName-based ROM hack (" +
                    "$code, ${size / (1024 * 1024)} MB, sha1 ${sha1?.take(12) ?: "unknown"}…) - " +
                    "no known RAM addresses for this build",
            )

            Logs.i("unrecognized $code ROM: full sha1=$sha1 size=$size")

            proveRetailEngine(reader, code)
            return
        }

        // Retail dump: pick the config by game and header revision.
        val rev = runCatching { reader.readCoreMemory(0x80000BCL, 1)[0].toInt() and 0xFF }.getOrDefault(1)
        // rev falls back to 1 when the header byte can't be read, so FireRed then uses the
        // revision 1 config. A 0 selects the revision 0 retail config, and Emerald ignores rev.
        val middle: NativeConfig = if (code == "BPEE") NATIVE_EMERALD_RETAIL else{ if (rev >= 1) NATIVE_FIRERED_REV1 else NATIVE_FIRERED_REV0_RETAIL}
        val cfg = withCheckedTables(reader, middle)

        // The storage pointer comes from the unchecked config: a saveBlock2Ptr of 0x03005008 gives
        // 0x0300500C. Storage mode 8 matches what retail dumps of the other codes get.
        setNativeCfg(cfg.copy(storageMode = 8, pokemonStoragePtr = middle.saveBlock2Ptr + 4))
        ramVerified = true

        val randomized = randomizedRom
        val text = if (randomized != null) {
            runCatching { RandomizedRetail.read(reader, randomized) }.getOrNull()
        } else {
            null
        }
        randomizedText = text
        // A randomized retail ROM whose text tables fail to read, including a read that throws,
        // loses its config and gets a label. itemTable then returns null for it.
        if (randomizedRom != null && text == null) {
            setNativeCfg(null)
            unsupportedHackLabel = "a randomized ${if (code == "BPEE") "Emerald" else "FireRed"} whose tables didn't read"
        }
    }

}
