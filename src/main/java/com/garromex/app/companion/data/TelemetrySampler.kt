package com.garromex.app.companion.data

/**
 * Declares constant SHA-1 identifiers for known builds, CRC values, and feature flags.
 */
class TelemetrySampler {

    /**
     * Every member lives in the companion object, so callers read them as TelemetrySampler.NAME
     * with no instance. A const val is copied into each caller at compile time, so changing a
     * value here takes effect only once the callers are rebuilt too.
     */
    companion object {
        /**
         * Each digest is 40 lowercase hex characters, which is 20 bytes or 160 bits. Kotlin String
         * equality is case-sensitive, so a computed digest must be rendered as lowercase hex with
         * leading zeros kept before it is compared. For example, the byte 0x0a must become "0a",
         * not "A" or "a".
         */
        const val RECHARGED_EMERALD_V2_2_8_SHA1 = "56c9777215f5be627f7c3099e68985aefc10f2b7"
        const val RECHARGED_EMERALD_V2_2_5_SHA1 = "67f44fb4cdbb16c0d1a495ac219f2979b1e3005f"
        const val RECHARGED_EMERALD_REBALANCED_V2_2_8_SHA1 = "08b9c7903ae4c4e26d80ef945a90c004ae1e0ebb"
        const val RECHARGED_YELLOW_V1_8_0_SHA1 = "be5033598e91d0e80fa93e551406f02a7876d7c2"
        const val RECHARGED_YELLOW_V1_9_0_SHA1 = "ac30d1ed80e75104a3fb92f71e2b9a51c26e80c8"
        const val RECHARGED_YELLOW_V1_9_4_SHA1 = "7d9fae6cf31c07bc7fa5cf7afe137ad5385cefb1"
        const val RECHARGED_YELLOW_V1_9_7_SHA1 = "ed60654d7525ba005bfc8f799bf0ecba2ef08a2e"
        const val EMERALD_SEAGLASS_V3_0_SHA1 = "b9f4d332d30fc88c379f9e037f9eae3b2755ead4"
        const val EMERALD_ROGUE_V2_2_1_EX_SHA1 = "7600af1fe08444c850c3c1227fd7dfd81336ae8e"
        const val EPSILON_EMERALD_V1_0_5_SHA1 = "1ee631faecf8aad1c7c12fe12cdb96d6e308a21b"
        const val EPSILON_EMERALD_V1_0_4_SHA1 = "879133929202eb7adf6bd130e0dcf233c89c85f9"
        const val EPSILON_EMERALD_V1_0_3_SHA1 = "fec5d3190cf396fa21d4bed815f088289501a78d"
        const val EPSILON_EMERALD_V1_0_0_SHA1 = "8decf0571ba3f17d31c76168346e240a14e248ce"
        const val EMERALD_KAIZO_V2_0_SHA1 = "a7c4e34fafb53f2d5283eb6d43dad285c0dd40a8"
        const val EMERALD_LEGACY_V1_1_4_SHA1 = "cbd71af65ee3dcd53280a6a12014bfb11e8f626a"
        const val GEN3_EVOLVED_V1_0_0_SHA1 = "07f9c0735b2e26778f4844daad29743fdd64dc45"
        const val GEN3_EVOLVED_V1_0_17_SHA1 = "35dd71e1831e39ca6ac5ec1f76a49eaab9812095"
        const val GEN3_EVOLVED_V1_0_22_SHA1 = "558de0902cc92f67d10f0524724a46a37afbe003"
        const val GEN3_EVOLVED_V1_0_26_SHA1 = "26d9feea3e8dde937a6f43ebb24758e515be8a61"
        const val MODERN_EMERALD_V3_6_SHA1 = "ab3bc012598d73dce965450df79893aeff97c834"

        const val PLATINUM_EMERALD_V0_52_1_SHA1 = "d3361269f980993e7765e1e52b6f7be7009b3e9c"
        const val BROWN_V6_1_2_SHA1 = "24eeda80ee78fa214a6f4a85164a2492d2b017ad"
        const val BROWN_V6_0_1_SHA1 = "2d6d1f1a6010f578d67045802611a288ebd8748b"
        const val ASH_GRAY_FORK_BUG_FIX_V1_0_SHA1 = "92ed82145c013069472153391c7aab1cfbf37b75"
        const val ASH_GRAY_V4_5_3_SHA1 = "1ee1557db1e4c2e0e94c6306efcc40506bc40cc9"
        const val HNS_LEGENDS_M8_1B_SHA1 = "6dae8b08bc7b50f294a6e5823bf7d01f636e3354"
        const val RADICAL_RED_V4_1_SHA1 = "964f951a0fdaf209e4ea1344883ef0d557bb3a80"
        const val ELITE_REDUX_V2_65_3B_SHA1 = "5b38a681b6924ef3e0bb9f6cfbf22426c4c4e523"
        const val ELITE_REDUX_V2_65_4_1B_SHA1 = "2f3e17e55c6afe23da97ec0f96a067eeb142ad15"
        /**
         * A CRC-32 is an unsigned 32-bit value, but this constant is an Int. It fits only because
         * 1740872538 is below 2^31 (2147483648). A checksum of 2^31 or more would need a Long, or
         * the equivalent negative Int, to compare equal.
         */
        private const val EMERALD_MWISBEST_V1_0_CRC = 1740872538
        const val EMERALD_MWISBEST_V1_0_SHA1 = "bfe52fb1b279792bc02aa5ebb7e162cb91435f4f"
        /**
         * This value is an Int for the same reason: 521931003 is below 2^31. Both CRC constants
         * are private, so nothing outside this class can read them.
         */
        private const val EMERALD_RETAIL_CRC = 521931003
        const val HNS_LEGENDS_M9_17F_SHA1 = "60eeefa2f55c689b5004b95ee8959279ee78f183"
        const val HNS_LEGENDS_M9_16_UNVERSIONED_SHA1 = "18624b59e398eb1406d236150bfac2c685e84c45"
        const val IMPERIUM_V1_3_1_SHA1 = "1d20091c4d936f5eb122db8780554dd0829ffb63"
        const val AZOTH_BETA_33_EN_SHA1 = "bc9abacb849d622ef7d7692c55bcc2b08140a0ad"
        const val LAZARUS_V2_0_SHA1 = "7dcdc7e280bc4631487e13dd37e6e0cea04adea6"
        const val PETALBURG_DYNASTY_V1_11_1_SHA1 = "9c0100b78a76b1e71a14571239ff369cd8a6aeea"
        const val GREEN_LANDAR_V1_0_SHA1 = "a2fcbaeaeac0ca6ef13776147aeedba301775028"
        const val GHOST_GREY_V1_0_1_SHA1 = "20dfaea1d5317cf95fe0b493208edce7d50b865f"
        const val GHOST_GREY_V1_0_2_SHA1 = "74337272566a74625d6dedefe47d2d153eb48ec1"
        const val GHOST_GREY_V1_0_4_SHA1 = "0dafc0116b74406a2df491e26ccb40dd362fb0b7"
        const val CERULEUM_V1_1_1_SHA1 = "2b0b608666cc2d553ce08d88fa76dce1fa577e51"
        /**
         * This value differs from CERULEUM_V1_1_1_SHA1 on the line above. The two names therefore
         * match two different files, not one file under two names.
         */
        const val CERULEUM_V1_1_1_ALT_SHA1 = "1e27af00f8969375428a4393faccc87eebb93dca"
        
        const val MERCURY_DE_B28_SHA1 = "f86c0228dd40a8408b5fb98f14dbd8db1cbc4007"
        
        const val PURE_RED_V2_7_6_SHA1 = "2e94d09c1e16a57eb079404c030f26fdeeac949d"
        const val PURE_BLUE_V2_7_6_SHA1 = "d419fe244fa17196f7df46ddab47c840e7573652"
        const val POLISHED_CRYSTAL_V3_2_3_SHA1 = "6930b48af5844d373e3c9130f26d6dd1084cf4ed"
        const val POLISHED_CRYSTAL_V3_2_2_SHA1 = "beb8b38280af59e9ef84be12684a6ecf09021c9b"
        const val POLISHED_CRYSTAL_V3_2_1_SHA1 = "79ebf9984eac8081f488d15a35a6c5d11b4f84e2"
        const val POLISHED_CRYSTAL_V3_2_0_SHA1 = "e55859484c5cda70e05daed59b14662e0a0f8eac"
        const val ODYSSEY_V4_1_1_SHA1 = "8745ddbdbfadf6abaf66de4e9055923b62eb4668"
        
        const val RED_GEN2_GRAPHICS_V2_0_SHA1 = "ad1adc824456f593f5bdb4cbfeb0ec12b24abb6d"
        /**
         * The Debug, Faithful and Faithful_Debug entries each carry their own digest. A check
         * against the plain V3_2_x constants will not match these builds.
         */
        const val POLISHED_CRYSTAL_V3_2_0_Debug_SHA1 = "11d461629363402fc15b5005ef51b8f44e726140"
        const val POLISHED_CRYSTAL_V3_2_0_Faithful_Debug_SHA1 = "c0a2c70d73ce68830a891ddd292300c90766acdd"
        const val POLISHED_CRYSTAL_V3_2_0_Faithful_SHA1 = "b012f6d55c34c972778f5566e1cc910962dd7ab5"
        const val POLISHED_CRYSTAL_V3_2_1_Debug_SHA1 = "9c13585eb34efdcd881c2e68f029b820bddf349d"
        const val POLISHED_CRYSTAL_V3_2_1_Faithful_Debug_SHA1 = "c4bd263e58325c6c04c34462c1b4a37fba085e9c"
        const val POLISHED_CRYSTAL_V3_2_1_Faithful_SHA1 = "666f8edfb9efd8c301adbc14d38ccfaae33a047d"
        const val POLISHED_CRYSTAL_V3_2_2_Debug_SHA1 = "bea9804dc88a4ee370af62ff3139fdf1380277bf"
        const val POLISHED_CRYSTAL_V3_2_2_Faithful_Debug_SHA1 = "772858dd5a3e66dea4454d5f83b48c83d732ca69"
        const val POLISHED_CRYSTAL_V3_2_2_Faithful_SHA1 = "e63b1e52a9f71c3948e3e7e515e9939d728fc679"
        const val POLISHED_CRYSTAL_V3_2_3_Debug_SHA1 = "457d61dfc28a17388b87792595433ba20bd1c1ed"
        const val POLISHED_CRYSTAL_V3_2_3_Faithful_Debug_SHA1 = "b5393eb27fec51970cc9186f36c34e94494bfd39"
        const val POLISHED_CRYSTAL_V3_2_3_Faithful_SHA1 = "3ff091a8e94a0c031372b6f0275e12620fe3d766"

        const val GAIA_V3_2_SHA1 = "d5b1e77975fcda831e0e9a7b527906bf3f40ecd0"
        const val PRISM_V0_95_254_SHA1 = "752076692ae3387cf426ce5f51a98c6b60e8df6a"
        const val RECORDKEEPERS_V1_2_1_SHA1 = "8df1c9720842c668448d5ad880e9c48bb29d7200"
        const val CLOVER_V1_3_3_SHA1 = "7eca3ef1580e21b96027b721ecd3ba1aa36a6ea2"
        const val PISCES_V1_5_4_SHA1 = "31ba55bedc00addf7104debf0e47ca29a6483fd7"
        const val CELIA_V1_1_4_SHA1 = "3cbd5a2e72ce60cfae1e0c28d83e01f855c51537"
        const val MARIOMON_V1_2_2_SHA1 = "08d1c275c0ba4d559b33427292702d61ad49fb5c"
        const val MARIOMON_V1_5_2_Anniversary_SHA1 = "06e79d12afa578db97c23c1f7ba771fe2f8fe905"
        const val MARIOMON_V1_2_1_SHA1 = "43dd208b23eade69aa3384301e934ecafbf6c2b3"
        const val MARIOMON_V1_3_SHA1 = "043512c2497871c018df606fb90ffbd4c81430f4"
        const val MARIOMON_V1_5_1_Anniversary_SHA1 = "831fe0f97301f17b24a9cd4a64ef0520835c4dde"
        const val FRLG_PLUS_V1_5_1_SHA1 = "c34a4401f2fe86c515fc6d9a6d231224a98f55d5"
        
        const val HEART_AND_SOUL_V2_0_6_SHA1 = "79ee6df0869c1773c8c6a5f764afc1f8d833d8bb"
        const val OOPS_ALL_EEVEES_V1_3_2_SHA1 = "4234507f92101a322aa5c0518a6aa1f1fe807832"
        const val HEART_AND_SOUL_DE_SHA1 = "7c7aeb5a0773a0aae674202ee3c86a65606873ee"
        const val GS_CHRONICLES_V2_7_6_SHA1 = "25f8840ecb58e584edf18ffde35f845e94f3f17c"
        const val LETS_GO_PIKACHU_UNVERSIONED_SHA1 = "62bb900925118796fb963b7df92d02cb548c404e"
        const val LETS_GO_PIKACHU_TRANSLATION_ONLY_UNVERSIONED_SHA1 = "11f6ee3890a0aaeb95903471ec73413c846e86fc"
        const val LETS_GO_EEVEE_UNVERSIONED_SHA1 = "4a41d539cbf6108cfe3344db5ba997fc5660d77d"
        const val LETS_GO_EEVEE_TRANSLATION_ONLY_UNVERSIONED_SHA1 = "5b6146adec1a30f88c565e8f555ab7a578825598"
        const val ORANGE_ISLANDS_V5_7_BETA_SHA1 = "d2e3800e69e44c9649c3d9a15dc1cd12c1d90501"
        const val ORANGE_ISLANDS_UNVERSIONED_SHA1 = "8bac897de515f88e6ce92d0712ce2c018a394b37"
        const val FIRERED_ROCKET_EDITION_UNVERSIONED_SHA1 = "033d05374ae34eb84fae62c693ca8f3da23dd1bd"
        const val DREAMSTONE_MYSTERIES_UNVERSIONED_SHA1 = "20e91aecb3243eea7cd610659846f37062f5d709"
        const val CRYSTAL_ADVANCE_REDUX_22_11_25_UNVERSIONED_SHA1 = "9e8256086f1e41ac137ccd895444e93ee3fc4132"

        const val QUETZAL_V0_8_4_ALPHA_SHA1 = "6806c7146aff457a4be85ef2030e9ddcdb17b665"
        const val QUETZAL_V0_8_4_ALPHA_ES_SHA1 = "b6542c7dbb40cf6ea96714a7a0e30cb468102861"
        const val QUETZAL_V9_0_ALPHA_SHA1 = "d0658315da1e8827f66f15c3d3a000fe747e163e"
        const val QUETZAL_V9_0_ALPHA_ES_SHA1 = "fe346b5b0eb022e3a103f81e7dcefba6f1dc542f"
        const val QUETZAL_V9_1_ALPHA_SHA1 = "c108cec750a35775084c0806cc704d8abd1994e7"
        const val QUETZAL_V9_1_ALPHA_ES_SHA1 = "ff008b70b6f2b330da9ffa8a405fc951a9e54147"
        const val QUETZAL_V9_1_ALPHA_DE_V017_SHA1 = "64c03f28f3d00390435343c830f2af7a1a216425"
        const val MOEMON_QUETZAL_V0_8_4_ALPHA_Hotfix_SHA1 = "f1035f615c13c46394a18fa99181c24c3cd15e12"
        const val MOEMON_QUETZAL_V0_8_4_ALPHA_ES_Hotfix_SHA1 = "ae5d88bb823a8f9d0d07e8784da2376ff7c1ae43"

        /**
         * Unlike its neighbours, this value is not a hex digest but a four-character code. It must
         * not be checked against the 40-character digest format.
         */
        const val MONOMYTH_CODE = "MONE"
        const val MONOMYTH_V1_0_SHA1 = "ae1c4be9be8d706bb989602bc05731203d42860d"
        const val MONOMYTH_V1_1_SHA1 = "eb660caffbc26e1f09f86714d03af4c3eccd9e4d"
        const val MONOMYTH_V1_2_SHA1 = "742e62ffa5a8d607171fdb8477eb1f417dc36086"

        const val RED_DE_SHA1 = "87d523fe1a0c548db7c5477b451ddec1eb083c06"
        const val RED_FR_SHA1 = "47a7622fa30e6402a3891fe65b3a930bf9bd7aec"
        const val RED_ES_SHA1 = "fc17c5b904d551b1b908054ccd1c493f755f832a"
        const val RED_IT_SHA1 = "65b97cf8f2f1cff711a6d08c6c894c8ce65ce522"

        const val BLUE_DE_SHA1 = "20e72dc6f41493eee1fdd0cef54214e6c3389688"
        const val BLUE_FR_SHA1 = "47faa910d0e073c600665bf9c83b6bd17babdf8a"
        const val BLUE_ES_SHA1 = "7715e7b133e8634df48918b9138374110212a108"
        const val BLUE_IT_SHA1 = "f69ed1a1332f04c24c7db899a09019bb045fa8b3"

        const val GOLD_DE_SHA1 = "9254195d461ea942eaaa08cc4b83de3cf82aea0d"
        const val GOLD_FR_SHA1 = "c147c0d8c2b71b7628a7233436f5c052b5b17081"
        const val GOLD_ES_SHA1 = "162ea54c6a3cff374642e6dd842f9bffac847e7b"
        const val GOLD_IT_SHA1 = "032608fe8947b627584a4a0eccc7bf9ad3588426"

        const val CRYSTAL_DE_SHA1 = "accb584293ba056152f1fd908439b019017ff2fe"
        const val CRYSTAL_FR_SHA1 = "c055992b16b7399c687647725cdd1f4f13a2f75c"
        const val CRYSTAL_ES_SHA1 = "889a06fc0bb863666865aa69def0adf97945ac2a"
        const val CRYSTAL_IT_SHA1 = "6cee05e5b95beeae74b8365ad18ec4a07a8c4af8"

        const val BLUE_SHA1 = "d7037c83e1ae5b39bde3c30787637ba1d4c48ce2"
        const val GOLD_SHA1 = "d8b8a3600a465308c9953dfa04f0081c05bdcb94"
        const val CRYSTAL_SHA1 = "f4cd194bdee0d04ca4eac29e09b8e4e9d818c133"

        const val AMETHYST_V1_3_0_SHA1 = "00e70c0384a5f1698588034201fd5b849d3542e2"
        const val AMETHYST_V1_4_1_SHA1 = "91291aade04b4b111cd03ae7b6e2ff460e1edd8a"
        const val AMETHYST_V1_4_3_SHA1 = "b43db8fec159324f8eef63d779a19d618d30d3c1"
        const val CRESTFALL_V2_0_0_SHA1 = "42ea70a45ab67dd4c4ed5629eff7f13404b7650d"

        // Crystal Clear
        const val CRYSTAL_CLEAR_V2_5_11_SHA1 = "a1c4da6b0057c98fe4ebea45d6812a484fc69abd"
        /**
         * The COLOR_FILTER entry has a separate digest from its plain counterpart. Matching one
         * never implies matching the other.
         */
        const val CRYSTAL_CLEAR_V2_5_11_COLOR_FILTER_SHA1 = "6fc677bf7a9db103cb9ee11ac08d26782e69ae41"
        const val CRYSTAL_CLEAR_V2_6_0_SHA1 = "84d5c4924c3f1f3fc690669148b7e392948fb23d"
        const val CRYSTAL_CLEAR_V2_6_0_COLOR_FILTER_SHA1 = "534876e4e4d0d79a82fef3bbe5bea11c40451727"

        const val GLAZED_V9_2_0_SHA1 = "e10105d8544469c6a11ca2cf510289981df3c3b0"

        /**
         * The A and B values differ, so each identifies a distinct file of the same version.
         */
        const val ELYSIUM_V2_5_0_A_SHA1 = "d2440fd6bae5a12dfc3cecc129b9bbff22d74b2e"
        const val ELYSIUM_V2_5_0_B_SHA1 = "71bf40178a1f5c69dc1c22099623434ba1e74318"

        const val CRYSTAL_LEGACY_V1_3_1_SHA1 = "74a6727e4406c35bc2d4f81347a5c5fdb8970663"
        const val CRYSTAL_AU_SHA1 = "a0fc810f1d4e124434f7be2c989ab5b5892ddf36"
        const val CRYSTAL_REV1_SHA1 = "f2f52230b536214ef7c9924f483392993e226cfb"

        // Feature flags
        const val GAME_BOY_SUPPORT = true
        /**
         * Both flags are compile-time constants. A branch such as `if (NDS_SUPPORT)` is resolved
         * when the caller is compiled, and code behind a false flag is never reached at runtime.
         * Flipping either flag needs the callers rebuilt, just as the digests do.
         */
        const val NDS_SUPPORT = true
    }
}
