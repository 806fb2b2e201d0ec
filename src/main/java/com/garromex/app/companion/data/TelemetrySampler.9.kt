package com.garromex.app.companion.data

/**
 * Lookups that map a game code, revision or SHA-1 hash to its native, Gen 1 or Gen 2
 * configuration, plus the supported-hash and NDS game tables they rely on.
 */
class TelemetrySampler {

    /**
     * Four answer shapes. Keep, None and Seen are singleton objects, so identity checks suffice.
     * Pick is a plain class holding an id, so two Picks with the same id are not equal.
     */
    private interface PickAnswer {
        object Keep : PickAnswer

        object None : PickAnswer

        class Pick(val id: String) : PickAnswer

        object Seen : PickAnswer
    }

    /**
     * Members live on the companion and are used without an instance. The vals are initialised in
     * textual order on first access.
     */
    companion object {

        // The retail game codes resolved by otherRetailConfig and gameLabel.
        val OTHER_RETAIL_CODES = setOf("AXPE", "AXVE", "BPED", "BPEF", "BPEI", "BPEJ", "BPES", "BPGE")

        /**
         * Set union, so an entry present in more than one source appears once.
         */
        val RETAIL_SHA1S =
            OTHER_RETAIL_CODES + RUBY_SAPPHIRE_HACK_SHAS + FIRERED_HACK_SHAS
        val HACK_GAME_CODES =
            setOf("PCCE")
        val CRYSTAL_SHA1S = setOf(
            "84d5c4924c3f1f3fc690669148b7e392948fb23d",  // Crystal Clear (v2.6.0 layout)
            "6fc677bf7a9db103cb9ee11ac08d26782e69ae41",  // Crystal Clear (v2.5.11 layout)
            "534876e4e4d0d79a82fef3bbe5bea11c40451727",  // Crystal Clear (v2.6.0 layout)
            "a1c4da6b0057c98fe4ebea45d6812a484fc69abd",  // Crystal Clear (v2.5.11 layout)
            "9e8256086f1e41ac137ccd895444e93ee3fc4132",  // Crystal Advance Redux
        )
        // The European Gold/Silver ports.
        val GOLD_SILVER_EU_SHA1S = setOf(
            "c147c0d8c2b71b7628a7233436f5c052b5b17081",  // Gold FR
            "a4a7e8079b7a53e4d9ef43382bbb1090b9d45d1a",  // Silver FR
            "162ea54c6a3cff374642e6dd842f9bffac847e7b",  // Gold ES
            "05bd978ab2cb104b0aff3f696896e30885203a18",  // Silver ES
            "c9eca9d0a837beb9137bb7d779e469c54e9f8d77",  // Silver IT
            "032608fe8947b627584a4a0eccc7bf9ad3588426",  // Gold IT
        )
        /**
         * Nine entries, the six Gold/Silver ports plus three Crystal ports, matching the nine
         * branches of gen2EuropeConfigFor.
         */
        val GEN2_EUROPE_SHA1S = GOLD_SILVER_EU_SHA1S + setOf(
            "6cee05e5b95beeae74b8365ad18ec4a07a8c4af8",  // Crystal IT
            "889a06fc0bb863666865aa69def0adf97945ac2a",  // Crystal ES
            "c055992b16b7399c687647725cdd1f4f13a2f75c",  // Crystal FR
        )
        val CRYSTAL_CLEAR_SHA1S = setOf(
            "84d5c4924c3f1f3fc690669148b7e392948fb23d",  // Crystal Clear (v2.6.0 layout)
            "6fc677bf7a9db103cb9ee11ac08d26782e69ae41",  // Crystal Clear (v2.5.11 layout)
            "534876e4e4d0d79a82fef3bbe5bea11c40451727",  // Crystal Clear (v2.6.0 layout)
            "a1c4da6b0057c98fe4ebea45d6812a484fc69abd",  // Crystal Clear (v2.5.11 layout)
            "9e8256086f1e41ac137ccd895444e93ee3fc4132",  // Crystal Advance Redux
        )
        val POLISHED_CRYSTAL_FAITHFUL_SHA1S = setOf(
            "92ed82145c013069472153391c7aab1cfbf37b75",  // Polished Crystal (faithful)
        )
        /**
         * This includes every faithful hash, so membership here does not tell the faithful build
         * from the other one.
         */
        val POLISHED_CRYSTAL_SHA1S = POLISHED_CRYSTAL_FAITHFUL_SHA1S + setOf(
            "5b6146adec1a30f88c565e8f555ab7a578825598",  // Polished Crystal (non-faithful)
        )
        // Every allowlisted SHA-1 across the retail, Crystal and Polished Crystal sets.
        val SUPPORTED_GB_SHA1S = RETAIL_SHA1S + CRYSTAL_SHA1S +
            CRYSTAL_CLEAR_SHA1S + POLISHED_CRYSTAL_SHA1S

        // ---- The supported-hack allowlist ----
        // Hack builds allowlisted by exact SHA-1.
        val SUPPORTED_HACK_SHA1S = setOf(
            "c4e74c4adbf161bc1f8584298f0030fe5fa81f1d",  // Royal Sapphire
            "ac30d1ed80e75104a3fb92f71e2b9a51c26e80c8",  // Recharged Yellow v1.9.0
            "7d9fae6cf31c07bc7fa5cf7afe137ad5385cefb1",  // Recharged Yellow v1.9.4
            "be5033598e91d0e80fa93e551406f02a7876d7c2",  // Recharged Yellow v1.8.0
            "ed60654d7525ba005bfc8f799bf0ecba2ef08a2e",  // Recharged Yellow v1.9.7
            "08b9c7903ae4c4e26d80ef945a90c004ae1e0ebb",  // Recharged Emerald v2.2.8 (rebalanced)
            "56c9777215f5be627f7c3099e68985aefc10f2b7",  // Recharged Emerald v2.2.8
            "67f44fb4cdbb16c0d1a495ac219f2979b1e3005f",  // Recharged Emerald v2.2.5
            "c34a4401f2fe86c515fc6d9a6d231224a98f55d5",  // FireRed Plus
            "71bf40178a1f5c69dc1c22099623434ba1e74318",  // FireRed Elysium (B)
            "d2440fd6bae5a12dfc3cecc129b9bbff22d74b2e",  // FireRed Elysium (A)
            "0dafc0116b74406a2df491e26ccb40dd362fb0b7",  // FireRed Ghost Grey
            "20dfaea1d5317cf95fe0b493208edce7d50b865f",  // FireRed Ghost Grey v1.0.1
            "74337272566a74625d6dedefe47d2d153eb48ec1",  // FireRed Ghost Grey
            "11f6ee3890a0aaeb95903471ec73413c846e86fc",  // FireRed Let's Go Pikachu
            "62bb900925118796fb963b7df92d02cb548c404e",  // FireRed Let's Go Pikachu
            "4a41d539cbf6108cfe3344db5ba997fc5660d77d",  // FireRed Let's Go Eevee
            "5b6146adec1a30f88c565e8f555ab7a578825598",  // Let's Go Eevee
            "9e8256086f1e41ac137ccd895444e93ee3fc4132",  // Crystal Advance Redux
            "033d05374ae34eb84fae62c693ca8f3da23dd1bd",  // FireRed Rocket Edition
            "1ee1557db1e4c2e0e94c6306efcc40506bc40cc9",  // FireRed Ash Gray
            "92ed82145c013069472153391c7aab1cfbf37b75",  // FireRed Ash Gray
        )

        // ---- Hack-port resolvers (an exact ROM hash picks the build's addressing) ----
        // Each returns the parameterised config if `hash` is a known build of the family, else null.
        fun rubySapphireHackConfig(hash: String?): NativeConfig? = when (hash) {
            "c4e74c4adbf161bc1f8584298f0030fe5fa81f1d" -> NATIVE_ROYAL_SAPPHIRE
            else -> null
        }
        /**
         * Matching is exact, case-sensitive string equality against lowercase hex, so an uppercase
         * hash finds nothing. A null hash falls through to null. Comma-separated hashes share one
         * config.
         */
        fun fireRedHackConfig(hash: String?): NativeConfig? = when (hash) {
            "c34a4401f2fe86c515fc6d9a6d231224a98f55d5" -> NATIVE_FRLG_PLUS
            "71bf40178a1f5c69dc1c22099623434ba1e74318" -> NATIVE_ELYSIUM_B
            "d2440fd6bae5a12dfc3cecc129b9bbff22d74b2e" -> NATIVE_ELYSIUM_A
            "0dafc0116b74406a2df491e26ccb40dd362fb0b7",
            "74337272566a74625d6dedefe47d2d153eb48ec1" -> NATIVE_GHOST_GREY
            "20dfaea1d5317cf95fe0b493208edce7d50b865f" -> NATIVE_GHOST_GREY_V1_0_1
            "11f6ee3890a0aaeb95903471ec73413c846e86fc",
            "62bb900925118796fb963b7df92d02cb548c404e" -> NATIVE_LETS_GO_PIKACHU
            "4a41d539cbf6108cfe3344db5ba997fc5660d77d",
            "5b6146adec1a30f88c565e8f555ab7a578825598" -> NATIVE_LETS_GO_EEVEE
            "033d05374ae34eb84fae62c693ca8f3da23dd1bd" -> NATIVE_ROCKET_EDITION
            "9e8256086f1e41ac137ccd895444e93ee3fc4132" -> NATIVE_CRYSTAL_ADVANCE_REDUX
            "1ee1557db1e4c2e0e94c6306efcc40506bc40cc9",
            "92ed82145c013069472153391c7aab1cfbf37b75" -> NATIVE_ASH_GRAY
            else -> null
        }
        /**
         * Each of the four builds has its own config; any other hash, or null, gives null.
         */
        fun rechargedYellowConfig(hash: String?): NativeConfig? = when (hash) {
            "ac30d1ed80e75104a3fb92f71e2b9a51c26e80c8" -> NATIVE_RECHARGED_YELLOW_V1_9_0
            "7d9fae6cf31c07bc7fa5cf7afe137ad5385cefb1" -> NATIVE_RECHARGED_YELLOW_V1_9_4
            "be5033598e91d0e80fa93e551406f02a7876d7c2" -> NATIVE_RECHARGED_YELLOW_V1_8_0
            "ed60654d7525ba005bfc8f799bf0ecba2ef08a2e" -> NATIVE_RECHARGED_YELLOW_V1_9_7
            else -> null
        }

        /** Recharged Emerald builds by exact SHA-1. */
        fun rechargedEmeraldConfig(hash: String?): NativeConfig? = when (hash) {
            "56c9777215f5be627f7c3099e68985aefc10f2b7" -> NATIVE_RECHARGED_EMERALD_V2_2_8
            "08b9c7903ae4c4e26d80ef945a90c004ae1e0ebb" -> NATIVE_RECHARGED_EMERALD_REBALANCED_V2_2_8
            "67f44fb4cdbb16c0d1a495ac219f2979b1e3005f" -> NATIVE_RECHARGED_EMERALD_V2_2_5
            else -> null
        }

        /** Gen 1 Yellow builds (the language releases and the Gen 2 graphics build) by exact SHA-1. */
        fun gen1ConfigFor(hash: String?): Gen1Config? = when (hash) {
            "cc7d03262ebfaf2f06772c1a480c7d9d5f4a38e1" -> GEN1_YELLOW
            "8e3d5a2b508ad832b86ae1dea72dd6d646b634c0" -> GEN1_YELLOW_GEN2_GRAPHICS
            "42f3714eec6eca25200d42461ff08d57c98f6d1d" -> GEN1_YELLOW_DE
            "05bb8e99f24d498613930949730afa8024e77d08" -> GEN1_YELLOW_IT
            "1dc242039218fba50928d1afb66b70565b6b9daf" -> GEN1_YELLOW_ES
            "0aceec0ef7aa2ca5aa831554598d91f61a925591" -> GEN1_YELLOW_FR
            else -> null
        }

        /** European Gold/Silver/Crystal builds by exact SHA-1 — see GEN2_EUROPE_SHA1S. */
        fun gen2EuropeConfigFor(sha1: String?): Gen2Config? = when (sha1) {
            "c147c0d8c2b71b7628a7233436f5c052b5b17081" -> GEN2_GOLD_FR
            "a4a7e8079b7a53e4d9ef43382bbb1090b9d45d1a" -> GEN2_SILVER_FR
            "162ea54c6a3cff374642e6dd842f9bffac847e7b" -> GEN2_GOLD_ES
            "05bd978ab2cb104b0aff3f696896e30885203a18" -> GEN2_SILVER_ES
            "c9eca9d0a837beb9137bb7d779e469c54e9f8d77" -> GEN2_SILVER_IT
            "032608fe8947b627584a4a0eccc7bf9ad3588426" -> GEN2_GOLD_IT
            "6cee05e5b95beeae74b8365ad18ec4a07a8c4af8" -> GEN2_CRYSTAL_IT
            "889a06fc0bb863666865aa69def0adf97945ac2a" -> GEN2_CRYSTAL_ES
            "c055992b16b7399c687647725cdd1f4f13a2f75c" -> GEN2_CRYSTAL_FR
            else -> null
        }

        /** Crystal Clear builds by exact SHA-1, each on the v2.5.11 or the v2.6.0 layout. */
        fun crystalClearConfigFor(sha1: String?): Gen2Config? = when (sha1) {
            "a1c4da6b0057c98fe4ebea45d6812a484fc69abd" -> GEN2_CRYSTAL_CLEAR_V2_5_11
            "6fc677bf7a9db103cb9ee11ac08d26782e69ae41" -> GEN2_CRYSTAL_CLEAR_V2_5_11
            "84d5c4924c3f1f3fc690669148b7e392948fb23d" -> GEN2_CRYSTAL_CLEAR_V2_6_0
            "534876e4e4d0d79a82fef3bbe5bea11c40451727" -> GEN2_CRYSTAL_CLEAR_V2_6_0
            else -> null
        }

        /** Native config for a retail (code, revision); the generated port table wins. */
        fun otherRetailConfig(
            code: String,
            rev: Int,
        ): NativeConfig? = RETAIL_PORTS[code + rev]?.invoke() ?: when {
            // This is reached only when RETAIL_PORTS has no factory under the key code + rev, or
            // its factory returns null. For example, "BPGE" and 1 give the key "BPGE1". Branches
            // are tried top to bottom. A pair not listed, such as AXPE with revision 0, gives
            // null.
            code == "AXPE" && (rev == 1 || rev == 2) -> NATIVE_SAPPHIRE
            // Revisions 1 and 2 share a config here, as they do for Sapphire above.
            code == "AXVE" && (rev == 1 || rev == 2) -> NATIVE_RUBY
            code == "BPEJ" && rev == 0 -> NATIVE_EMERALD_JA
            code == "BPED" && rev == 0 -> NATIVE_EMERALD_DE
            code == "BPEF" && rev == 0 -> NATIVE_EMERALD_FR
            code == "BPEI" && rev == 0 -> NATIVE_EMERALD_IT
            code == "BPES" && rev == 0 -> NATIVE_EMERALD_ES
            code == "BPGE" && rev == 0 -> NATIVE_LEAFGREEN_REV0
            // LeafGreen alone is split by revision, with 0 and 1 each getting its own config.
            code == "BPGE" && rev == 1 -> NATIVE_LEAFGREEN_REV1
            else -> null
        }

        /** Display label per game code; the Emerald languages carry their language letter. */
        fun gameLabel(code: String): String {
            // The fixed labels are checked before RETAIL_PORT_CODE_TITLES, so a title there for
            // one of these codes is never used. The label keeps the code's last character, e.g.
            // "BPEF" gives "Emerald (F)".
            when (code) {
                "AXVE" -> return "Ruby"
                "AXPE" -> return "Sapphire"
                "BPGE" -> return "LeafGreen"
                "BPED", "BPEF", "BPEI", "BPEJ", "BPES" ->
                    return "Emerald (${code.last()})"
            }
            // An unknown code with no title comes back unchanged, so an empty label only comes
            // from an empty code.
            return RETAIL_PORT_CODE_TITLES[code] ?: code
        }

        /** Maps a known tables CRC to its paired CRC; null for any other value. */
        fun retailTablesCrc(crc: Int): Int? = when (crc) {
            // Both literals exceed Int.MAX_VALUE and are Long, so toInt() keeps the low 32 bits
            // and yields negative Ints. The crc argument must arrive as the same signed 32-bit
            // value to match.
            0xFDE50AD2.toInt() -> 0xBAFEDAE5.toInt()
            // Both literals fit in Int as written, so no conversion is needed.
            0x67C39B5A -> 0x1F1C08FB
            else -> null
        }

        /** NDS (game code, revision) pairs the sampler supports. */
        val NDS_GAMES: List<Pair<String, Int>> = listOf(
            "ADAE" to 0,  // Diamond
            "APAE" to 0,  // Pearl
            "CPUE" to 0,  // Platinum
        )
        /**
         * The set is built once, on first use. Pair compares by its components, so contains
         * matches any equal (code, revision) pair, not just these instances.
         */
        private val NDS_GAME_SET: Set<Pair<String, Int>> by lazy { NDS_GAMES.toSet() }

        /** Whether an NDS (code, revision) is supported; false when either is unknown. */
        fun ndsSupported(code: String?, revision: Int?): Boolean =
            code != null && revision != null && NDS_GAME_SET.contains(code to revision)
    }
}
