/*
 * Identifies the running ROM and turns each tick into a SnapshotView. detect picks a GameKind and
 * a per-build config from the platform, the header game code, the ROM size and the whole-ROM
 * SHA-1, and sampleUntagged then reads telemetry with the reader that kind calls for. The
 * companion object holds the hash allowlists and exact-hash resolvers that detect consults. A ROM
 * with no known build goes down the best-effort path: unsupportedRom records it, findExpansionAuto
 * may derive a config from the ROM itself, and runBestEffort scores candidates every few samples
 * and stores matches in BestEffortStore, while player answers queue in the answers channel until
 * takeAnswers drains them on the sampling path. Most state lives in private vars that detect,
 * useKit, block and the best-effort helpers set together; nativeCfg changes only through
 * setNativeCfg, and several one-shot setup steps run again only when itemTextChosen or
 * moveSplitChosen is cleared.
 */
package com.garromex.app.companion.data

import com.garromex.app.companion.kits.GameKit
import kotlinx.coroutines.channels.Channel
import com.garromex.app.companion.kits.GameKitRegistry
import com.garromex.app.companion.kits.KitEngine
import kotlin.time.TimeSource
import java.util.Locale
import com.garromex.app.companion.i18n.L10n

/**
 * Declares constant SHA-1 identifiers for known builds, CRC values, and feature flags.
 */
class TelemetrySampler {
    /**
     * Constants, allowlists and pure resolvers that need no sampler state; each resolver is a when
     * over exact strings, so any unlisted hash, including null, yields null.
     */
    companion object {
        /**
         * Whole-ROM SHA-1 values are held as 40-character lowercase hex, the form romHash and
         * detectGameBoy produce; the resolvers and detect's when-tables repeat many of them as
         * literals rather than naming these constants, so a changed hash has to be updated in
         * every place it appears.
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
        private const val EMERALD_MWISBEST_V1_0_CRC = 1740872538
        const val EMERALD_MWISBEST_V1_0_SHA1 = "bfe52fb1b279792bc02aa5ebb7e162cb91435f4f"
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
         * Header game code that detect tests as the literal "MONE"; under this code only the
         * MONOMYTH_V1_0_SHA1 hash is accepted, while the MONOMYTH_V1_1 and V1_2 hashes are matched
         * in the expanded BPEE table instead.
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
        const val CRYSTAL_CLEAR_V2_5_11_COLOR_FILTER_SHA1 = "6fc677bf7a9db103cb9ee11ac08d26782e69ae41"
        const val CRYSTAL_CLEAR_V2_6_0_SHA1 = "84d5c4924c3f1f3fc690669148b7e392948fb23d"
        const val CRYSTAL_CLEAR_V2_6_0_COLOR_FILTER_SHA1 = "534876e4e4d0d79a82fef3bbe5bea11c40451727"

        const val GLAZED_V9_2_0_SHA1 = "e10105d8544469c6a11ca2cf510289981df3c3b0"

        const val ELYSIUM_V2_5_0_A_SHA1 = "d2440fd6bae5a12dfc3cecc129b9bbff22d74b2e"
        const val ELYSIUM_V2_5_0_B_SHA1 = "71bf40178a1f5c69dc1c22099623434ba1e74318"

        const val CRYSTAL_LEGACY_V1_3_1_SHA1 = "74a6727e4406c35bc2d4f81347a5c5fdb8970663"
        const val CRYSTAL_AU_SHA1 = "a0fc810f1d4e124434f7be2c989ab5b5892ddf36"
        const val CRYSTAL_REV1_SHA1 = "f2f52230b536214ef7c9924f483392993e226cfb"

        // Feature flags
        const val GAME_BOY_SUPPORT = true
        const val NDS_SUPPORT = true
    

        /**
         * A CRC-32 above Int.MAX_VALUE is held as its signed two's-complement Int, which is why
         * these two values are negative.
         */
        private const val SAPPHIRE_REV1_RETAIL_CRC = -1157702939
        private const val ROYAL_SAPPHIRE_V1_7_CRC  = -35321134
        const val ROYAL_SAPPHIRE_V1_7_SHA1 = "c4e74c4adbf161bc1f8584298f0030fe5fa81f1d"
        const val SILVER_SHA1   = "49b163f7e57702bc939d642a18f591de55d92dae"
        const val SILVER_DE_SHA1 = "8ecc58d621faaedf2a934bd2583d527220df7bb9"
        const val SILVER_ES_SHA1 = "05bd978ab2cb104b0aff3f696896e30885203a18"
        const val SILVER_FR_SHA1 = "a4a7e8079b7a53e4d9ef43382bbb1090b9d45d1a"
        const val SILVER_IT_SHA1 = "c9eca9d0a837beb9137bb7d779e469c54e9f8d77"
        const val YELLOW_SHA1   = "cc7d03262ebfaf2f06772c1a480c7d9d5f4a38e1"
        const val YELLOW_DE_SHA1 = "42f3714eec6eca25200d42461ff08d57c98f6d1d"
        const val YELLOW_ES_SHA1 = "1dc242039218fba50928d1afb66b70565b6b9daf"
        const val YELLOW_FR_SHA1 = "0aceec0ef7aa2ca5aa831554598d91f61a925591"
        const val YELLOW_IT_SHA1 = "05bb8e99f24d498613930949730afa8024e77d08"
        const val RED_SHA1      = "ea9bcae617fdf159b045185467ae58b2e4a48b9a"
        const val TEAM_ROCKET_2026_V3_1_ES_SHA1 = "32d9e438ab791a0477fffe9f1cca750cab5a4a80"
        const val TEAM_ROCKET_2026_V3_0_9_ES_SHA1 = "0d8bdaeeca0856175037a75679c1a2b73ad2b68a"
        const val TEAM_ROCKET_DRAGONSDEN_V1_5_SHA1 = "40780347d0b4df6bf491eaf12603e5422caee677"
        const val ROWE_V2_1_9_1_SHA1 = "81bd0f4bfa1c04ab2c6faab1bddd10e8a390ea77"
        const val TMT2_V1_5_2_SHA1 = "3fa8e61ec1727cc51540c54677623f736a446e1b"
        const val SWORD_SHIELD_ULTIMATE_PLUS_V1_2_1_2_SHA1 = "afe4c8e0f9c7186860fcea5f25d8318f5d7929b9"
        const val SWORD_SHIELD_ULTIMATE_PLUS_V1_2_1_2_CASUAL_SHA1 =
            "daa2f89934d2c0447d5271dabeba86bfba04e1fd"
        const val SWORD_SHIELD_ULTIMATE_PLUS_V1_2_1_2_PERFORMANCE_SHA1 =
            "4858cc3d7b335bb5eed553861d7a4a17bad9ce2c"
        const val SWORD_SHIELD_ULTIMATE_PLUS_V1_2_1_2_CASUAL_PERFORMANCE_SHA1 =
            "932323d1fa3732d8673d1319fa86ed4df41087b9"
        const val SUPER_DARK_WORSHIP_V2_0_3_EN_SHA1 = "dcbeb6ca23a566b8ebff7979acfbe49fc2182355"
        /**
         * Header code that detect tests as the literal "PUVV"; only ULTRA_VIOLET_V1_22_SHA1 gets
         * NATIVE_ULTRA_VIOLET, and any other hash under this code is passed to unsupportedRom.
         */
        const val ULTRA_VIOLET_CODE = "PUVV"
        const val ULTRA_VIOLET_V1_22_SHA1 = "3b6c51d8fb6b513bdd01b7bda3ed8965bc985d58"
        const val SHIN_RED_V1_25_0_SHA1 = "0785d2831939eda071648440b98581d2b7690567"
        const val SHIN_BLUE_V1_25_0_SHA1 = "b3f063e50d6f6c5daaa71c7ed759d9236f02740a"
        const val RHYTHM_V1_4_0_SHA1 = "b0d6b91356ee4d4c8f8c70020fe0352c391a12e2"
        const val RHYTHM_V1_6_0_SHA1 = "6df2b5dcf6bcea936c643929146b336246c4a210"
        const val SOULGOLD_V1_1_4_SHA1 = "ea5d369cc8a31cbf1cfacb7c9470ea670f08957b"
        const val SOULGOLD_V1_2_1_SHA1 = "32988f918ca09923466ae3bc5bbfe5f2a771c728"
        const val SOULGOLD_V1_2B_SHA1 = "5d6a036260fdbde96f85b5c1b92d0256d3aebafb"
        const val SOULGOLD_V1_2_SHA1 = "805d880ee229fb6dc3ce03d7b03baf48f0d759d0"
        const val SOULGOLD_V1_2C_SHA1 = "2be7c99aa473308debe1d03ff2015bab7d9addb5"
        const val SOULGOLD_V1_2_1B_SHA1 = "dacb6e40e7f572ddefd2dfa10e99c0da6835b062"
        const val SOULGOLD_V1_2_DE_ALPHA1_SHA1 = "cf1ef78123c43a5bcdf1ac9dc608ec75b347a69e"
        const val UNBOUND_V2_1_1_1_SHA1 = "b4776b82a4c7915d0fadeaa27e013523f99dfd94"
        const val UNBOUND_V2_1_1_1_ES_SHA1 = "e7573638cd25aa455b933090775de42338a0dcd7"
        const val UNBOUND_V2_1_1_1_FR_SHA1 = "0ce2a880aa097f1dce4e1db8ee513d0e82d15859"
        const val UNBOUND_V2_1_1_1_IT_SHA1 = "8114e0f81eb3581f699c74a5891c7b75a130269d"
        const val WISHES_OF_TOMORROW_V1_2_6_SHA1 = "60182b934d2e8eb3eef226a9bbc25e5df6becd4f"

        const val YELLOW_GEN2_GRAPHICS_V1_1_SHA1 = "8e3d5a2b508ad832b86ae1dea72dd6d646b634c0"
        const val YELLOW_LEGACY_V1_0_10_SHA1 = "2ac87de42afc70ef6016805acb3b206644417f97"

        // The retail game codes resolved by otherRetailConfig and gameLabel.
        val OTHER_RETAIL_CODES = setOf("AXPE", "AXVE", "BPED", "BPEF", "BPEI", "BPEJ", "BPES", "BPGE")

        /**
         * Set union, so an entry present in more than one source appears once.
         */
        // The hack builds that rubySapphireHackConfig and fireRedHackConfig below resolve.
        val RUBY_SAPPHIRE_HACK_SHAS = setOf("c4e74c4adbf161bc1f8584298f0030fe5fa81f1d")
        /**
         * Every hash here has a branch in fireRedHackConfig, so membership and a non-null config
         * go together; a new build has to be added to both.
         */
        val FIRERED_HACK_SHAS = setOf(
            "c34a4401f2fe86c515fc6d9a6d231224a98f55d5", "71bf40178a1f5c69dc1c22099623434ba1e74318",
            "d2440fd6bae5a12dfc3cecc129b9bbff22d74b2e", "0dafc0116b74406a2df491e26ccb40dd362fb0b7",
            "74337272566a74625d6dedefe47d2d153eb48ec1", "20dfaea1d5317cf95fe0b493208edce7d50b865f",
            "11f6ee3890a0aaeb95903471ec73413c846e86fc", "62bb900925118796fb963b7df92d02cb548c404e",
            "4a41d539cbf6108cfe3344db5ba997fc5660d77d", "5b6146adec1a30f88c565e8f555ab7a578825598",
            "033d05374ae34eb84fae62c693ca8f3da23dd1bd", "9e8256086f1e41ac137ccd895444e93ee3fc4132",
            "1ee1557db1e4c2e0e94c6306efcc40506bc40cc9", "92ed82145c013069472153391c7aab1cfbf37b75",
        )
        /**
         * Union of three sets, so each entry appears once; detect tests the unexpanded BPRE and
         * BPEE hashes against it to set retailHash, before falling back to retailDump and
         * randomizedDump.
         */
        val RETAIL_SHA1S =
            OTHER_RETAIL_CODES + RUBY_SAPPHIRE_HACK_SHAS + FIRERED_HACK_SHAS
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
         * The six GOLD_SILVER_EU_SHA1S plus three more make nine hashes, the same nine that
         * gen2EuropeConfigFor resolves.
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
        val POLISHED_CRYSTAL_SHA1S = POLISHED_CRYSTAL_FAITHFUL_SHA1S + setOf(
            "5b6146adec1a30f88c565e8f555ab7a578825598",  // Polished Crystal (non-faithful)
        )
        // Every allowlisted SHA-1 across the retail, Crystal and Polished Crystal sets.
        val SUPPORTED_GB_SHA1S = RETAIL_SHA1S + CRYSTAL_SHA1S +
            CRYSTAL_CLEAR_SHA1S + POLISHED_CRYSTAL_SHA1S

        /** NDS (game code, revision) pairs the sampler supports. */
        val NDS_GAMES: List<Pair<String, Int>> = listOf(
            "ADAE" to 0,  // Diamond
            "APAE" to 0,  // Pearl
            "CPUE" to 0,  // Platinum
            "CPUF" to 0,  // Platinum (FR)
            "IPKE" to 0,  // HeartGold
            "IPKD" to 0,  // HeartGold (DE)
            "IPKF" to 0,  // HeartGold (FR)
            "IPGE" to 0,  // SoulSilver
            "IPGD" to 0,  // SoulSilver (DE)
            "IPGF" to 0,  // SoulSilver (FR)
            "IRBO" to 0,  // Black
            "IRBF" to 0,  // Black (FR)
            "IRAO" to 0,  // White
            "IRAF" to 0,  // White (FR)
            "IREO" to 0,  // Black 2
            "IRDO" to 0,  // White 2
        )
        /**
         * Built on first use from NDS_GAMES; Pair equality compares code and revision, so ("IPKE",
         * 0) is found and ("IPKE", 1) is not, because every listed entry has revision 0.
         */
        private val NDS_GAME_SET: Set<Pair<String, Int>> by lazy { NDS_GAMES.toSet() }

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
         * Resolves the hashes in FIRERED_HACK_SHAS to configs, and some builds share one config:
         * NATIVE_GHOST_GREY, NATIVE_LETS_GO_PIKACHU, NATIVE_LETS_GO_EEVEE and NATIVE_ASH_GRAY each
         * take two hashes. detect calls it for BPRE ROMs of both unexpanded and expanded size.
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
         * Tried only for unexpanded BPRE ROMs after fireRedHackConfig misses; a hit sets
         * GameKind.RECHARGED_YELLOW without marking ramVerified.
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
            // The generated RETAIL_PORTS table wins and is keyed by code and revision joined as a
            // string, e.g. "AXPE" with rev 1 looks up "AXPE1"; only when it has no entry do these
            // fixed cases apply. AXPE and AXVE accept header revisions 1 and 2, and a revision
            // read as -1 matches none of the cases.
            code == "AXPE" && (rev == 1 || rev == 2) -> NATIVE_SAPPHIRE
            code == "AXVE" && (rev == 1 || rev == 2) -> NATIVE_RUBY
            // Each BPE* language code is accepted at revision 0 only; any other revision gives
            // null unless the port table has it.
            code == "BPEJ" && rev == 0 -> NATIVE_EMERALD_JA
            code == "BPED" && rev == 0 -> NATIVE_EMERALD_DE
            code == "BPEF" && rev == 0 -> NATIVE_EMERALD_FR
            code == "BPEI" && rev == 0 -> NATIVE_EMERALD_IT
            code == "BPES" && rev == 0 -> NATIVE_EMERALD_ES
            // BPGE keeps separate rev 0 and rev 1 configs, which detect swaps by identity for
            // their _RETAIL variants when the image is recognized as retail.
            code == "BPGE" && rev == 0 -> NATIVE_LEAFGREEN_REV0
            code == "BPGE" && rev == 1 -> NATIVE_LEAFGREEN_REV1
            else -> null
        }

        /** Display label per game code; the Emerald languages carry their language letter. */
        fun gameLabel(code: String): String {
            // Fixed labels win; a BPE* code yields its last letter in parentheses, e.g. "BPEF"
            // gives a label ending "(F)".
            when (code) {
                "AXVE" -> return "Ruby"
                "AXPE" -> return "Sapphire"
                "BPGE" -> return "LeafGreen"
                "BPED", "BPEF", "BPEI", "BPEJ", "BPES" ->
                    return "Emerald (${code.last()})"
            }
            // Any other code takes the generated port title, else the raw code itself, so a
            // non-empty code never yields an empty label.
            return RETAIL_PORT_CODE_TITLES[code] ?: code
        }

        /** Maps a known tables CRC to its paired CRC; null for any other value. */
        fun retailTablesCrc(crc: Int): Int? = when (crc) {
            // 0xFDE50AD2 exceeds Int.MAX_VALUE, so the literal is a Long and needs toInt() to
            // compare with the Int parameter; its partner is converted the same way.
            0xFDE50AD2.toInt() -> 0xBAFEDAE5.toInt()
            // Both values here fit in Int and need no conversion; every other input returns null.
            0x67C39B5A -> 0x1F1C08FB
            else -> null
        }

        /** Whether an NDS (code, revision) is supported; false when either is unknown. */
        fun ndsSupported(code: String?, revision: Int?): Boolean =
            code != null && revision != null && NDS_GAME_SET.contains(code to revision)
    

    }

    /**
     * Bundles what findExpansionAuto derived for one ROM; cfg is a var because settleExpansionAuto
     * replaces it as the key and layout settle.
     */
    private class AutoGame(
        val rom: ExpansionAuto.Rom,
        var cfg: NativeConfig,
        val text: HackText,
    )

    /**
     * Player answers queued by pickGame, pickNone, keepGame and bestEffortSeen and applied later
     * by takeAnswers, so the pick methods never touch sampler state directly.
     */
    private interface PickAnswer {
        /**
         * The id is looked up with BestEffort.candidate only when drained; an unknown id is
         * skipped.
         */
        class Pick(val id: String) : PickAnswer
        object Keep : PickAnswer
        object Seen : PickAnswer
        object None : PickAnswer
    }
    /**
     * Non-null while a self-derived config exists for the ROM; cleared by checkExpansionAuto,
     * useKit and block.
     */
    private var auto: AutoGame? = null
    /**
     * Consecutive samples whose party failed the sanity check; reset to 0 by any sane sample.
     */
    private var autoBad = 0
    /**
     * Sticky proofs from ExpansionAuto.settle; once this and autoKeyed are both true,
     * settleExpansionAuto stops calling settle.
     */
    private var autoBattle = false
    private var autoKeyed = false
    /**
     * True while the auto config is the one in use; runBestEffort does nothing while it is set.
     */
    private var autoOn = false
    /**
     * Counts settle attempts while the key is unsettled, driving the back-off in
     * settleExpansionAuto.
     */
    private var autoTries = 0
    /**
     * A best-effort candidate's own config or a kit's base config; sampleUntagged prefers it over
     * nativeCfg when it sets the per-build flags.
     */
    private var baseCfg: NativeConfig? = null
    /**
     * Header code of a ROM on the best-effort path; while non-null, sampleUntagged runs the
     * answer, scoring and settling steps on every sample.
     */
    private var beCode: String? = null
    /**
     * Set when the player picks none or the store holds a decline for this hash; it stops
     * runBestEffort from adopting a match on its own.
     */
    private var beDeclined = false
    /**
     * Set when a picked match is contradicted by the party read; the picker then offers beSuggest,
     * and scoring stops.
     */
    private var beDoubt = false
    /**
     * True from an automatic adoption until the player acknowledges it; sample offers the report
     * only while it is set.
     */
    private var beFresh = false
    /**
     * True when the current match came from a guess rather than a sure fit; such a match hides the
     * battle table until a party reads.
     */
    private var beGuess = false
    /**
     * Samples counted since a guess was adopted; past 600 the guess is dropped.
     */
    private var beGuessSamples = 0
    private var beLabel: String? = null
    /**
     * The adopted best-effort match; null while nothing is adopted.
     */
    private var beMatch: BestEffort.Match? = null
    /**
     * The header byte at 0xBC read in unsupportedRom, or 0 when the read fails.
     */
    private var beRev = 0
    /**
     * Sample counter throttling runBestEffort to one scoring per five calls.
     */
    private var beSamples = 0
    /**
     * Key for BestEffortStore; when hashing fails it stays null, and save and decline then keep
     * only the in-memory state.
     */
    private var beSha1: String? = null
    private var beSize = 0L
    private var beSuggest: BestEffort.Candidate? = null
    /**
     * ROM text cached by verdict so the read happens once per ROM.
     */
    private var beText: BestEffort.RomText? = null
    /**
     * Last verdict; gamePicker lists its fits, and once it exists runBestEffort stops rescoring
     * when nothing is awaited.
     */
    private var beVerdict: BestEffort.Verdict? = null
    /**
     * Whether the current match is confirmed; with a match present, it ends scoring.
     */
    private var beVerified = false
    /**
     * Set by block and passed to SnapshotView alongside the unsupported label.
     */
    private var blocked: BlockedGame? = null
    /**
     * The ds* flags come from detectDs's byte matches; sampleUntagged copies them into the shared
     * globals, and getDsShinyTarget refuses a target while any hack flag is set.
     */
    private var dsBoundless = false
    private var dsDiamondPearl = false
    private var dsHeartfelt = false
    private var dsOrigin = false
    private var dsRedux = false
    private var dsRenegade = false
    private var dsSacredGold = false
    /**
     * True for BPR* and BPG* codes, a kit on KitEngine.FIRERED, or NATIVE_CLOVER; it selects
     * fireRedHack over emeraldHack for kit text and is passed to ShinyOdds.targetFor.
     */
    private var fireRedEngine = false
    private var gbBrownV601 = false
    private var gbGen2Graphics = false
    private var gbShin = false
    /**
     * Cached party switch paired with the config object it was built for; see gbSwitchFor.
     */
    private var gbSwitch: Pair<Any, GbPartySwitch>? = null
    /**
     * Set only by detectGameBoy; the Gen 1 readers fall back to GEN1_YELLOW while it is null.
     */
    private var gen1Cfg: Gen1Config? = null
    /**
     * Gen 2 config from detectGameBoy; when non-null it decides the shiny target ahead of any DS
     * or native config.
     */
    var gen2Cfg: Gen2Config? = null
        private set
    /**
     * Set by detectDs; Gen 4 telemetry falls back to GEN4_PLATINUM_US while it is null.
     */
    var gen4Cfg: Gen4Config? = null
        private set
    var gen5Cfg: Gen5Config? = null
        private set
    /**
     * Cleared whenever the game changes, so the next sample runs the one-time identification block
     * in sampleUntagged again.
     */
    var itemTextChosen = false
        private set
    /**
     * Null until a detection succeeds; while null, every sample runs detect again.
     */
    var kind: GameKind? = null
        private set
    /**
     * The kit chosen by useKit or by detectDs's kit branch; sample exposes its info through
     * SnapshotView.kit.
     */
    private var kitInUse: GameKit? = null
    /**
     * Names read from a kit's ROM tables; on every sample they override fireRedHack or
     * emeraldHack.
     */
    private var kitText: HackText? = null
    /**
     * Message of the last TelemetryDecodeException; cleared after a successful read.
     */
    private var lastError: String? = null
    private var localizedQuetzal: QuetzalGermanText? = null
    private var localizedSoulGoldMoves: Map<Int, MoveInfo>? = null
    /**
     * ROM-read hack text for mapped kinds, MERCURY and the auto path; while non-null it is reused
     * instead of reread.
     */
    private var mappedText: HackText? = null
    /**
     * Like itemTextChosen, gates the one-time move-split read.
     */
    var moveSplitChosen = false
        private set
    /**
     * Written only through setNativeCfg.
     */
    private var nativeCfg: NativeConfig? = null

    /**
     * Keeps nativeCfg and the shared activeNativeConfig in step; every config change in this class
     * goes through here, so assigning nativeCfg directly would leave other readers on the old
     * config.
     */
    private fun setNativeCfg(v: NativeConfig?) {
        nativeCfg = v
        activeNativeConfig = v
    }
    /**
     * True for configs whose RAM addresses count as checked; the expanded BPRE and BPEE paths
     * recompute it from SUPPORTED_HACK_SHA1S.
     */
    var ramVerified = false
        private set
    /**
     * Set by randomizedDump; when non-null, detect reads its text and withCheckedTables treats the
     * ROM as randomized.
     */
    private var randomizedRom: RandomizedRetailRom? = null
    private var randomizedText: HackText? = null
    /**
     * A retail engine proof, kept only when its RAM is proven and used through retailEngineBuild.
     */
    private var retailEngine: RetailEngine.Proof? = null
    /**
     * Result of the retail tests for unexpanded BPRE and BPEE; it decides whether the tail of
     * detect sets a retail config or goes to best effort.
     */
    private var retailHash = false
    /**
     * Volatile so other threads see the flag detect sets for a recognized retail image.
     */
    @Volatile var retailRom: Boolean = false
        private set
    /**
     * Set as a side effect of romHash and by detectGameBoy; reused by useKit, BlockedGames and
     * shinyMarked.
     */
    private var romSha1: String? = null
    private var unmarkedCfg: NativeConfig? = null
    private var unsupportedHackLabel: String? = null
    /**
     * Passed to readNativeTelemetry and reset when a new game is identified.
     */
    private val moveWatch = MoveLearningWatch()
    /**
     * Header code of the DS cart; source of dsLanguage and of the shiny verification key.
     */
    private var dsGameCode: String? = null
    private var dsRevision = 0
    private var beSource: BestEffortStore.Source? = null
    /**
     * Unlimited capacity, so trySend from the pick methods neither suspends nor fails for lack of
     * space; drained only in takeAnswers.
     */
    private val answers = Channel<PickAnswer>(Channel.UNLIMITED)

    /**
     * Written by sampleBattleInputFast for Gen 1/2 and read through getBattleMenuCursor, possibly
     * from another thread.
     */
    @Volatile private var battleMenuCursor = 0

    /**
     * A getter, so every access recomputes with the current romSha1 instead of caching.
     */
    private val unboundCfg: NativeConfig get() = shinyMarked(NATIVE_UNBOUND_WITH_DEX)

    /** Stamps the hack's shiny-odds marker onto a config that has none yet. */
    private fun shinyMarked(c: NativeConfig): NativeConfig {
        // A hash with no hack shiny marker returns the config unchanged.
        val b = ShinyOdds.HACK_SHINY_BELOW[romSha1] ?: return c
        // An existing nonzero shinyBelow wins; only a config with 0 takes the hack's value, and
        // copy leaves the shared constant unchanged.
        return if (c.shinyBelow == 0) c.copy(shinyBelow = b) else c
    }

    /**
     * Returns the whole cartridge image from 0x08000000 as one array; each read is at most 0x10000
     * bytes, so a 0x1000000-byte ROM takes 256 reads and a 0x18000-byte one takes 0x10000 then
     * 0x8000.
     */
    private fun readRom(m: MemoryReader, size: Int): ByteArray {   // read in 64 KiB chunks
        val rom = ByteArray(size)
        var off = 0
        while (off < size) {
            val n = minOf(0x10000, size - off)
            m.readCoreMemory(0x0800_0000L + off, n).copyInto(rom, off); off += n
        }
        return rom
    }

    /**
     * Hashes size bytes from 0x08000000 and records the hex digest in romSha1 as a side effect, so
     * later steps such as useKit reuse it without hashing again.
     */
    private fun romHash(m: MemoryReader, size: Long): String =
        sha1HexChunked(m, 0x0800_0000L, size).also { romSha1 = it }

    /**
     * dsOrigin forces 'E'; otherwise the fourth header character is used, e.g. "IPKD" gives 'D',
     * or null when the code is shorter than four characters.
     */
    private val dsLanguage: Char?
        get() = if (dsOrigin) 'E' else dsGameCode?.getOrNull(3)

    /** Player picked a game. */
    fun pickGame(id: String) { answers.trySend(PickAnswer.Pick(id)) }
    /** Player picked none of the offered games. */
    fun pickNone() { answers.trySend(PickAnswer.None) }
    /** Player keeps the current game. */
    fun keepGame() { answers.trySend(PickAnswer.Keep) }
    /** Player has seen the best-effort notice. */
    fun bestEffortSeen() { answers.trySend(PickAnswer.Seen) }

    /** Sets up the best-effort path for a ROM whose hack isn't supported. */
    private fun unsupportedRom(m: MemoryReader, code: String, size: Long, sha1: String?, label: String?) {
        // The label is kept even when best effort cannot try this code, so telemetry still reports
        // the ROM as unsupported.
        unsupportedHackLabel = label
        if (!BestEffort.canTry(code)) return

        // From here on beCode is non-null, which switches sampleUntagged into the best-effort
        // steps.
        beCode = code; beSize = size; beLabel = label

        // ROM header software version byte
        beRev = runCatching {
            m.readCoreMemory(0x0800_00BCL, 1)[0].toInt() and 0xFF
        }.getOrDefault(0)
        // A hash passed in by the caller avoids hashing the ROM again; if hashing fails, beSha1
        // stays null and nothing is loaded or stored.
        beSha1 = sha1 ?: runCatching { sha1HexChunked(m, 0x0800_0000L, size) }.getOrNull()

        // A decline stored for this hash carries over into this session, so runBestEffort will not
        // adopt a match by itself.
        beDeclined = BestEffortStore.declined(beSha1)
        // A stored match resolves at once from the saved body.
        BestEffortStore.load(beSha1)?.let { stored ->
            BestEffortStore.matchOf(stored)?.let { useBestEffort(it) }
            // Source and verified flag come from the store even when matchOf yields no match; a
            // stored AUTO entry that is unverified resumes as a guess.
            beSource = stored.source; beVerified = stored.verified
            beGuess = stored.source == BestEffortStore.Source.AUTO && !stored.verified
        }
        // Set to the threshold, so the next runBestEffort call scores at once instead of waiting
        // five samples.
        beSamples = 5

        // Only when nothing stored resolved the ROM.
        if (beMatch == null) findExpansionAuto(m, size)
    }

    /** Back to no expansion assumption. */
    private fun leaveExpansionAuto() {
        // Only clears the flag and the mapped text; auto itself is left for the caller to drop.
        if (!autoOn) return
        autoOn = false
        mappedText = null
    }

    /**
     * Sanity-checks each party read while the auto config is in use and, after five bad ticks in a
     * row, drops back to plain best effort.
     */
    private fun checkExpansionAuto(t: Telemetry) {
        val a = auto ?: return
        val live = t.party.take(t.partyCount)
        // A party passes when at most six are counted, enough entries exist, and each member has a
        // species within the ROM's count, level 1–100, max HP 1–999 and HP no higher than max HP;
        // a party of 0 always passes.
        val sane = t.partyCount <= 6 && live.size >= t.partyCount &&
            live.all { it.species in 1..a.rom.speciesCount && it.level in 1..100 && it.maxHp in 1..999 && it.hp <= it.maxHp }
        if (sane) { autoBad = 0; return }
        if (++autoBad < 5) return              // give up only after five unreadable ticks in a row
        Logs.i("expansion auto: the party doesn't read (${t.partyCount} Pokémon), left to best effort")
        leaveExpansionAuto(); auto = null
        // The kind returns to the family chosen from beCode, as in dropBestEffort.
        kind = if (BestEffort.isFireRedFamily(beCode)) GameKind.FIRERED else GameKind.EMERALD
        setNativeCfg(null)
        // With the label restored, the next sample returns the unsupported view.
        unsupportedHackLabel = beLabel
        // Clearing the flag reruns the one-time game setup for the restored kind.
        itemTextChosen = false
        resetNativeBagCache()
    }

    /**
     * Tries to derive a config from the ROM itself and switches to it only when both the config
     * and the ROM text read.
     */
    private fun findExpansionAuto(m: MemoryReader, size: Long) {
        val t0 = TimeSource.Monotonic.markNow()
        // A null describe means the ROM is not of a shape ExpansionAuto reads; the reason is
        // logged from ExpansionAuto.why.
        val rom = ExpansionAuto.describe(m, size) ?: run {
            Logs.i("expansion auto: not read (${ExpansionAuto.why})")
            return
        }
        // Engine globals located by scanning ROM offsets; a failed scan yields an empty map, which
        // ExpansionAuto.config may reject.
        val sites = runCatching {
            EngineSites.find(size) { off, n ->
                m.readCoreMemory(0x0800_0000L + off.toInt(), n.toInt())
            }.mapValues { it.value.address }
        }.getOrDefault(emptyMap())
        // Null when a needed global was not found, as the log line below reports.
        val cfg = ExpansionAuto.config(rom, sites)
        val text = runCatching { rom.text().read(m) }.getOrNull()
        Logs.i("expansion auto: $rom, ${sites.size} globals, ${cfg?.let { "read" } ?: "a global missing"} in ${t0.elapsedNow().inWholeMilliseconds} ms")
        if (cfg != null && text != null) {
            auto = AutoGame(rom, cfg, text)
            useExpansionAuto()
        }
    }

    /**
     * Switches the sampler to the auto config; clearing baseCfg makes the per-build flags in
     * sampleUntagged compare against the auto config itself.
     */
    private fun useExpansionAuto() {
        val a = auto ?: return
        kind = GameKind.EXPANSION
        setNativeCfg(a.cfg)
        baseCfg = null
        mappedText = a.text
        unsupportedHackLabel = null
        autoOn = true
        itemTextChosen = false
        resetNativeBagCache()
    }

    /** Refines the auto-read config until the key is settled and a battle has
     *  been seen; after 60 unkeyed tries only every 20th tick settles. */
    private fun settleExpansionAuto(m: MemoryReader) {
        // Stops once the auto path is off or both proofs are in.
        val a = auto?.takeUnless { !autoOn || (autoKeyed && autoBattle) } ?: return
        // While the key is unsettled, tries 1–60 each call settle and then only every 20th does:
        // tries 61–79 skip, 80 and 100 run.
        if (!autoKeyed && ++autoTries > 60 && autoTries % 20 != 0) return
        // A settle that throws or returns null still counts as a try but changes nothing.
        val s = runCatching { ExpansionAuto.settle(m, a.rom, a.cfg) }.getOrNull() ?: return
        autoKeyed = autoKeyed || s.keyed; autoBattle = autoBattle || s.battleSeen   // proof accretes
        // Only a changed config is applied, and the bag cache is reset because the pocket count or
        // layout may differ.
        if (s.cfg != a.cfg) {
            Logs.i("expansion auto: key +${s.cfg.encryptionKeyOff.toString(16)}, ${s.cfg.bagPocketCount} pockets, battle record ${s.cfg.battleMonLayout.size.toString(16)}")
            a.cfg = s.cfg; setNativeCfg(s.cfg); resetNativeBagCache()
        }
    }

    /** Switches to a matching game kit for a GBA ROM, clearing every other hack
     *  signal; false when no kit with a config matches. */
    private fun useKit(m: MemoryReader): Boolean {
        // Kits apply to platform 0 only; a failed platform call reads as -1 and is rejected too.
        val reg = GameKitRegistry
        if (runCatching { EmulatorCore.current.platform() }.getOrDefault(-1) != 0) return false
        val code = runCatching { EmulatorCore.current.romCode() }.getOrNull() ?: ""
        val size = runCatching { EmulatorCore.current.romSize() }.getOrDefault(0L)
        // mayMatch filters by size and code first, so the ROM is hashed only when a kit could
        // apply.
        if (!reg.mayMatch(size, code)) return false
        val sha1 = romSha1 ?: runCatching { romHash(m, size) }.getOrNull()
        // A kit without a config does not count as a match.
        val kit = reg.forRom(sha1, reg.romCrc, size, code)?.takeIf { it.config != null } ?: return false
        // A kit overrides any earlier block, best-effort state and auto config, so a blocked or
        // unrecognized ROM still runs when a kit matches it.
        blocked = null; unsupportedHackLabel = null
        beCode = null; beMatch = null; beSha1 = null
        leaveExpansionAuto(); auto = null
        kind = kit.kind
        fireRedEngine = kit.game.engine == KitEngine.FIRERED
        setNativeCfg(kit.config!!)
        // The kit's base key resolves to the config that the per-build flags compare against.
        baseCfg  = kit.baseKey?.let { kitBaseConfig(it) }
        // Kit configs are not treated as retail or as RAM-verified.
        ramVerified = false; retailRom = false; retailEngine = null
        randomizedRom = null; randomizedText = null; mappedText = null
        kitInUse = kit
        val names = kit.names
        // Names that fail to read leave kitText null, so the normal hack text is used.
        kitText = if (names == null) null else runCatching { KitText.read(m, names) }.getOrNull()
        // Publishes the kit as GameKitRegistry.active, which detectDs reads into kitInUse.
        reg.active = kit
        itemTextChosen = false; moveSplitChosen = false
        resetNativeBagCache()
        return true
    }

    /**
     * Marks a blocked game: drops the auto path, keeps a non-expansion kind or defaults to
     * FIRERED, clears the configs so no telemetry is read, and sets the label that sampleUntagged
     * returns instead.
     */
    private fun block(b: BlockedGame) {
        leaveExpansionAuto()
        auto = null
        if (kind == GameKind.EXPANSION) kind = null
        blocked = b; kind = kind ?: GameKind.FIRERED; setNativeCfg(null); baseCfg = null
        beCode = null; beMatch = null; unsupportedHackLabel = "${b.title} is blocked"
    }
    /**
     * Adopts a match: its config becomes nativeCfg and its candidate's own config becomes baseCfg,
     * and clearing the chosen flags reruns game setup for the new kind.
     */
    private fun useBestEffort(m: BestEffort.Match) {
        leaveExpansionAuto()
        kind = m.candidate.kind; setNativeCfg(m.config); baseCfg = m.candidate.cfg
        unsupportedHackLabel = null; beMatch = m
        itemTextChosen = false; moveSplitChosen = false
    }
    /**
     * Undoes useBestEffort and clears the fresh, guess, doubt and suggestion state; the kind falls
     * back to the family of beCode and the label returns, so telemetry reports unsupported until a
     * new match is adopted.
     */
    private fun dropBestEffort() {
        beMatch = null; baseCfg = null; setNativeCfg(null)
        kind = if (BestEffort.isFireRedFamily(beCode)) GameKind.FIRERED else GameKind.EMERALD
        unsupportedHackLabel = beLabel
        beFresh = false; beGuess = false; beDoubt = false; beSuggest = null
        itemTextChosen = false; moveSplitChosen = false; resetNativeBagCache()
        leaveExpansionAuto()
    }
    /**
     * Source and verified flag update in memory even without a hash; only persistence needs
     * beSha1.
     */
    private fun save(m: BestEffort.Match, source: BestEffortStore.Source?, verified: Boolean) {
        beSource = source; beVerified = verified
        val sha = beSha1 ?: return
        BestEffortStore.save(sha, m, source, verified)
    }
    /**
     * Drains every queued answer without suspending; it runs on the sampling path, so the state it
     * changes is touched only by the thread that calls sample.
     */
    private fun takeAnswers(reader: MemoryReader) {
        while (true) {
            val a = answers.tryReceive().getOrNull() ?: break
            when (a) {
                PickAnswer.Seen -> beFresh = false
                // Keep confirms the current match as a player pick; with no match it does nothing.
                PickAnswer.Keep -> beMatch?.let { m ->
                    beDoubt = false; beSuggest = null
                    save(m, BestEffortStore.Source.PICKED, true)
                }
                // None drops the match and remembers the decline for this hash.
                PickAnswer.None -> {
                    dropBestEffort()
                    beDeclined = true
                    beSha1?.let { BestEffortStore.decline(it) }
                }
                is PickAnswer.Pick -> {
                    // continue skips this answer and moves on to the next queued one.
                    val cand = BestEffort.candidate(a.id) ?: continue
                    val code = beCode ?: continue
                    // Rescores so the pick can use its fit's offsets; without a fit it falls back
                    // to offset 0 with every Part marked.
                    val verdict = verdict(reader, code)
                    val fit = verdict?.fits?.firstOrNull { it.candidate == cand }
                    val m = fit?.match() ?: BestEffort.Match(
                        cand, false, BestEffort.Part.entries.toSet(), 0,
                    )
                    // Dropping first clears the previous match's guess and doubt flags before the
                    // pick is adopted.
                    dropBestEffort(); useBestEffort(m); beDeclined = false
                    // Verified only when the picked candidate's fit is sure.
                    save(m, BestEffortStore.Source.PICKED, verified = fit?.sure == true)
                    Logs.i("best effort: picked ${cand.id} off=${m.off} for sha1=$beSha1")
                }
            }
        }
    }
    /** Score the loaded ROM. The plaintext read happens once per ROM. */
    private fun verdict(reader: MemoryReader, code: String): BestEffort.Verdict? {
        // A failed text read returns null from verdict without caching, so the read is retried on
        // a later call.
        val text = beText ?: runCatching {
            val mark = TimeSource.Monotonic.markNow()
            val t = BestEffort.romText(reader, code, beSize)
            Logs.i("best effort: ROM text read in ${mark.elapsedNow().inWholeMilliseconds} ms")
            t
        }.getOrElse { return null }.also { beText = it }
        // The verdict is kept in beVerdict for the picker and for the settled check in
        // runBestEffort.
        return BestEffort.evaluate(reader, code, beSize, text).also { beVerdict = it }
    }
    /** Match the unknown ROM to a known game from its text and the party read. */
    private fun runBestEffort(reader: MemoryReader) {
        // Runs only for a best-effort ROM, and only while the auto path is off.
        val code = beCode ?: return
        if (autoOn) return
        // Scoring goes on while no match exists and the player has not declined, or while a match
        // is unverified and not doubted; once a verdict exists and neither holds, nothing more is
        // done.
        val awaitDeclaration = beMatch == null && !beDeclined
        val awaitVerified = beMatch != null && !beVerified && !beDoubt
        if (beVerdict != null && !awaitDeclaration && !awaitVerified) return
        // A guess that never reads a party is dropped so the player is asked instead.
        if (beGuess && ++beGuessSamples > 600) {
            // The counter advances only while beGuess is true, and the 601st such call drops the
            // guess.
            val id = beMatch?.candidate?.id
            Logs.i("best effort: guess $id never read a party, asking")
            dropBestEffort()
            return
        }
        // With beSamples reset to 0, calls 1–4 return and the 5th scores, so scoring runs on one
        // call in five.
        if (++beSamples < 5) return
        beSamples = 0
        val verdict = verdict(reader, code) ?: return
        // The fit the verdict is certain of, or null.
        val sure = verdict.sure
        // A picked game follows its fit when the fit's offsets differ from the stored ones.
        val followed = beMatch?.takeIf { beSource == BestEffortStore.Source.PICKED }
            ?.let { m -> verdict.fits.firstOrNull { it.candidate == m.candidate } }
            ?.match()
            ?.takeIf { it.off != beMatch!!.off || it.full != beMatch!!.full
                || it.moved != beMatch!!.moved }
        // Only PICKED matches follow here: when the same candidate's fresh fit has a different
        // off, full or moved, the pick is swapped for it and saved with its current source and
        // verified flag.
        if (followed != null) {
            useBestEffort(followed)
            save(followed, beSource, beVerified)
        }
        // A verified match ends here, after any offset change has been followed.
        if (beMatch != null && beVerified) return
        val m = beMatch
        // With no match, the sure fit is adopted, else the verdict's guess, else nothing; a guess
        // is flagged so it can be dropped later and is saved unverified.
        if (m == null) {
            if (!beDeclined) {
                val cand = sure ?: verdict.guess ?: return
                val match = cand.match()
                useBestEffort(match); beFresh = true
                beGuess = sure == null
                beGuessSamples = 0
                save(match, BestEffortStore.Source.AUTO, verified = sure != null)
                val label = if (sure != null) "sure" else "guess"
                Logs.i("best effort: $label ${match.candidate.id} off=${match.off} for sha1=$beSha1")
            }
        } else when {
            // Without a party read, nothing can be confirmed or refuted.
            !verdict.sawParty -> Unit
            // A sure fit of the same kind confirms: an AUTO match switches to the sure candidate,
            // a picked one stays as chosen, and either is saved as verified.
            sure != null && sure.candidate.kind == m.candidate.kind -> {
                val match = if (beSource == BestEffortStore.Source.AUTO) sure.match() else m
                if (match.candidate != m.candidate) useBestEffort(match)
                beGuess = false
                save(match, beSource, verified = true)
            }
            else -> {
                // A picked game is never replaced on this path.
                if (beSource != BestEffortStore.Source.AUTO) {
                    // A picked game stays; it is confirmed when its own fit holds the shown party,
                    // otherwise it is marked as doubted.
                    val own = verdict.fits.firstOrNull { it.candidate == m.candidate }
                    // Confirmed only when no fit is sure and the pick's own fit read a party that
                    // matches the one shown.
                    if (sure == null && own?.let { it.party != null && it.shownHolds } == true) {
                        save(m, beSource, verified = true)
                        return
                    }
                    // Otherwise it is flagged as doubted, with the sure candidate, if any, offered
                    // as a suggestion; beDoubt also stops further scoring.
                    beDoubt = true
                    beSuggest = sure?.candidate
                    return
                }
                // An AUTO match contradicted by the read is dropped; a sure fit replaces it, else
                // the stored entry is forgotten so the ROM starts afresh.
                dropBestEffort()
                if (sure != null) {
                    useBestEffort(sure.match()); beFresh = true
                    save(sure.match(), BestEffortStore.Source.AUTO, verified = true)
                } else {
                    beSha1?.let { BestEffortStore.forget(it) }
                }
            }
        }
    }
    /**
     * Public entry point for each tick: takes the raw snapshot, adds the best-effort view, the
     * game picker and the kit, then settles the battle flag, the game kind and the text fields.
     */
    fun sample(reader: MemoryReader): SnapshotView {
        val raw = sampleUntagged(reader)
        val s = raw.copy(
            bestEffort = beMatch?.let {
                BestEffortView(
                    it.candidate.title, it.full, it.off, beFresh,
                    // The report is offered only for a fresh, non-guessed match.
                    beSha1?.takeIf { beFresh && !beGuess }?.let { sha ->
                        BestEffortReport(
                            sha.lowercase(Locale.ROOT), beSize, beCode ?: "", beRev,
                            it.candidate.id, it.full, it.off,
                        )
                    },
                    pickCode = it.candidate.id,
                    pickReal = beSource == BestEffortStore.Source.PICKED,
                    guess = beGuess,
                    doubt = beDoubt,
                    suggest = beSuggest?.title,
                )
            },
            gamePicker = beCode?.let { gamePicker(it) },
            kit = kitInUse?.let { KitView(it.info.id, it.info.name, it.info.author, it.official) },
        )
        // A guess that has read no party does not show the battle table.
        val tableUp = s.inBattle && !(beGuess && beMatch != null && s.party.isEmpty())
        // An unsupported snapshot carries no game; otherwise it carries the detected kind, or
        // activeGame when connected but still undetected.
        val kind = when {
            s.unsupported -> null
            else -> this.kind ?: if (s.connected) activeGame else null
        }
        return s.copy(
            inBattle = tableUp,
            game = kind,
            textCode = romGameCode, textLanguage = romLanguage,
        )
    }
    /**
     * Builds the picker from the last verdict's fits, each marked as likely or not and as having
     * read a party; before any verdict it lists every candidate for the code, all unmarked.
     */
    private fun gamePicker(code: String): GamePickerView {
        val v = beVerdict
        val selected = beMatch?.candidate?.id
        val options = v?.fits?.map { GameOption(it.candidate.id, it.candidate.title, v.likely(it), it.party != null) }
            ?: BestEffort.candidatesFor(code).map { GameOption(it.id, it.title, false, false) }
        // Example: fits with ids a and b share one title and b is selected, so only b stays; with
        // nothing selected the first of the group stays. miss is shown only while no match is
        // adopted.
        return GamePickerView(
            // One option per title, preferring the selected game.
            options = options.groupBy { it.title }.values.map { g -> g.firstOrNull { it.id == selected } ?: g.first() },
            current = selected,
            miss = if (beMatch == null) v?.miss else null,
            declined = beDeclined,
        )
    }

    /**
     * Detects the game when needed, runs the best-effort steps, refreshes the shared per-game
     * globals and dispatches to the reader for the kind; an exception becomes a disconnected
     * SnapshotView carrying its message.
     */
    private fun sampleUntagged(reader: MemoryReader): SnapshotView {
        try {
            // Detection repeats on every sample while kind is null, e.g. for a Game Boy ROM that
            // matches no hash or title.
            if (kind == null) {
                detect(reader)
                val game = BlockedGames.forSha1(romSha1)
                // A matching kit takes precedence; a blocked game is applied only when no kit
                // matched.
                if (!useKit(reader) && game != null) block(game)
            }
            // Answers are applied before scoring, so a pick made since the last tick counts in
            // this sample.
            if (beCode != null) {
                takeAnswers(reader)
                runBestEffort(reader)
                settleExpansionAuto(reader)
            }
            // Runs once per identified game; kit, best-effort and auto switches clear the flag so
            // this block runs again for the new game.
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
                        ?: NdsArt.names?.takeIf { kind.isDsGame() }?.language
                        ?: dsLanguage
                    )?.let { L10n.applyGameLanguage(it) }
                // The item table is chosen here, after kind and configs are final.
                RomItemText.use(itemTable(reader))
                RomMissionText.clear()
                val romCode = runCatching { EmulatorCore.current.romCode() }.getOrNull()
                // Falls back to an empty string when the core reports no code.
                romHeaderCode = romCode ?: ""
            }
            // activeGame defaults to FIRERED while kind is null.
            activeGame = kind ?: GameKind.FIRERED
            // The per-build flags test the base config first, so a best-effort or kit match built
            // on a known build sets that build's flags.
            val cfg = baseCfg ?: unmarkedCfg ?: nativeCfg
            soulGoldV12 =
                cfg sameAs { NATIVE_SOULGOLD_V1_2 } ||
                    cfg sameAs { NATIVE_SOULGOLD_V1_2B } ||
                    cfg sameAs { NATIVE_SOULGOLD_V1_2C } ||
                    cfg sameAs { NATIVE_SOULGOLD_V1_2_1 } ||
                    cfg sameAs { NATIVE_SOULGOLD_V1_2_DE_ALPHA1 }
            amethystV141 =
                cfg sameAs { NATIVE_AMETHYST_V1_4_1 } ||
                    cfg sameAs { NATIVE_AMETHYST_V1_4_3 }
            rhythmV160 = cfg sameAs { NATIVE_RHYTHM_V1_6_0 }
            eliteRedux265_3 = cfg sameAs { NATIVE_ELITE_REDUX_V2_65_3B }
            monomythV1_2 = cfg sameAs { NATIVE_MONOMYTH_V1_2 }
            teamRocketV3 = cfg sameAs { NATIVE_TEAM_ROCKET_V3 } || cfg sameAs { NATIVE_TEAM_ROCKET_V3_1 }
            // Unlike the other flags, this one tests nativeCfg directly.
            emeraldLegacy = nativeCfg sameAs { NATIVE_EMERALD_LEGACY }
            // The DS hack flags are copied into the shared globals on every sample.
            originHeartGold = dsOrigin
            renegadePlatinum = dsRenegade
            diamondPearl = dsDiamondPearl
            heartfeltGold = dsHeartfelt
            sacredGold = dsSacredGold
            black2Redux = dsRedux
            boundlessBlack2 = dsBoundless
            // Mercury reads its names from the ROM once and keeps them.
            val fr = if (kind == GameKind.MERCURY)
                // MERCURY's text is read once and cached in mappedText; other kinds take the hack
                // text chosen for cfg.
                mappedText ?: readMercuryRomText(reader).also { mappedText = it }
            else fireRedHackFor(cfg)
            fireRedHack = fr
            // Mapped kinds use the ROM-read text; NATIVE_MODERN_EMERALD reads its settings on each
            // sample and uses default Settings when that read throws.
            val er = if (kind.usesMappedExpansion) mappedText else {
                if (cfg != null && cfg sameAs { NATIVE_MODERN_EMERALD }) {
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
                // Kit names replace the hack text for the engine the kit declared.
                if (fireRedEngine) {
                    fireRedHack = it
                } else {
                    emeraldHack = it
                }
            }
            randomizedRetail = randomizedText
            mariomonV13 =
                cfg sameAs { NATIVE_MARIOMON_V1_3 } ||
                    cfg sameAs { NATIVE_MARIOMON_V1_2_2 } ||
                    cfg sameAs { NATIVE_MARIOMON_V1_2_1 }
            quetzalV084 = cfg?.quetzalV084 == true
            brownV601 = gbBrownV601
            gen1Gen2Graphics = gbGen2Graphics
            gen1Shin = gbShin
            quetzalV1 = cfg?.quetzalV1 == true
            // activeGen2 is assigned only when gen2Cfg is non-null.
            gen2Cfg?.let { activeGen2 = it }
            // The language comes from the first source that has one and defaults to 'E'.
            romLanguage = nativeCfg?.language
                ?: gen1Cfg?.language
                ?: gen2Cfg?.language
                ?: NdsArt.names?.takeIf { kind.isDsGame() }?.language
                ?: dsLanguage
                ?: 'E'
            // Empty when no config and no DS code supplies a game code.
            romGameCode = nativeCfg?.gameCode ?: gen1Cfg?.gameCode ?: gen2Cfg?.gameCode ?: dsGameCode ?: ""
            // Mapped kinds read their text table here when none is cached: EXPANSION reads from
            // the auto ROM and any mapped kind not named gets the PETALBURG_DYNASTY table. A null
            // read leaves mappedText null, so the read is retried next sample.
            if (kind.usesMappedExpansion && mappedText == null) {
                val source = when (kind) {
                    GameKind.CRESTFALL -> CRESTFALL_ROM_TEXT
                    GameKind.HEART_AND_SOUL -> HEART_AND_SOUL_DE_ROM_TEXT
                    GameKind.EXPANSION -> auto?.rom?.text()
                    else -> PETALBURG_DYNASTY_ROM_TEXT
                }
                val text = source?.read(reader)
                if (text != null) emeraldHack = text
                mappedText = text
            }
            // Only configs with quetzalPlacesDefault of 0 or more read place names; a failed read,
            // or any other config, gives a default QuetzalNames().
            quetzalNames = nativeCfg
                ?.takeIf { it.quetzalPlacesDefault >= 0 }
                ?.let { quetzalCfg -> runCatching { readQuetzalNames(reader, quetzalCfg) }.getOrNull() }
                ?: QuetzalNames()
            // Read once and cached in localizedQuetzal.
            quetzalGermanText = if (cfg sameAs { NATIVE_QUETZAL_DE_V1 })
                localizedQuetzal ?: readQuetzalGermanText(reader).also { localizedQuetzal = it }
            else null
            // Read once from a fixed ROM address with fixed sizes, then cached in
            // localizedSoulGoldMoves.
            soulGoldGermanMoves = if (cfg sameAs { NATIVE_SOULGOLD_V1_2_DE_ALPHA1 })
                localizedSoulGoldMoves
                    ?: readExpansionMoveData(reader, 0x08777E64L, 72, 936).also { localizedSoulGoldMoves = it }
            else null
            // Move split and move effects are read once per game from the config's move table;
            // without a config or a split, both are set to null.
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
            // Dispatch by kind; each reader falls back to a default config when its own is null.
            val t: Telemetry = when {
                // UNBOUND can be detected with no config set, so unboundCfg fills in.
                kind == GameKind.UNBOUND -> readNativeTelemetry(reader, nativeCfg ?: unboundCfg, moveWatch)
                kind?.isGen1() == true -> readGen1Telemetry(reader, gen1Cfg ?: GEN1_YELLOW)
                isGen2(kind) -> readGen2Telemetry(reader, gen2Cfg ?: GEN2_CRYSTAL)
                kind == GameKind.PLATINUM || kind.isHgss() -> readGen4Telemetry(reader, gen4Cfg ?: GEN4_PLATINUM_US)
                kind.isGen5() -> readGen5Telemetry(reader, gen5Cfg ?: GEN5_BLACK)
                kind == GameKind.PMD_SKY -> readPmdSkyTelemetry(reader)
                kind == GameKind.PMD_TIME || kind == GameKind.PMD_DARKNESS -> readPmdTdTelemetry(reader)
                kind == GameKind.PMD_RED -> {
                    // An unsupported or blocked ROM returns its label instead of reading
                    // telemetry.
                    unsupportedHackLabel?.let { return SnapshotView(false, it, true, blocked) }
                    readPmdRedTelemetry(reader)
                }
                else -> {
                    unsupportedHackLabel?.let { return SnapshotView(false, it, true, blocked) }
                    // With neither a config nor a label there is nothing to read with.
                    val readCfg = nativeCfg ?: return SnapshotView(false, "no telemetry source")
                    readNativeTelemetry(reader, readCfg, moveWatch)
                }
            }
            lastError = null
            // Each party read feeds the auto sanity check, which may abandon the auto config.
            if (autoOn) checkExpansionAuto(t)
            // Section names are only used while a map is loaded.
            val secName = mappedText?.mapSecs?.get(t.regionMapSectionId)?.takeIf { t.mapWidth > 0 }
            val tt = if (secName != null) t.copy(mapSecName = secName) else t
            return buildSnapshotView(tt)
        } catch (e: TelemetryDecodeException) {
            // Only decode errors are kept in lastError; other exceptions are returned but not
            // recorded.
            lastError = e.message
            return SnapshotView(false, e.message)
        } catch (e: Exception) {
            return SnapshotView(false, e.message ?: e.toString())
        }
    }

    /**
     * The item-description table for the active game: the config's own table when it matches the
     * loaded ROM, otherwise the vanilla item rows found in the ROM itself. Null for Gen 1/2, DS and
     * PMD games, for unsupported hacks, and for configs that carry no table.
     */
    private fun itemTable(reader: MemoryReader): ItemDescTable? {

        if (kind?.isGen1() == true || isGen2(kind)) return null

        if (kind.isDsGame() || kind.isPmd) return null

        if (unsupportedHackLabel != null) return null

        // UNBOUND with a null nativeCfg uses NATIVE_UNBOUND_WITH_DEX.
        val cfg = if (kind == GameKind.UNBOUND) {
            nativeCfg ?: NATIVE_UNBOUND_WITH_DEX
        } else {
            nativeCfg
        }
        val engineTable = cfg?.itemDescs

        // A config table is used only when matchesRom confirms it; a config without a table
        // returns null, while a mismatching table or a null config leads to a scan of the ROM for
        // vanilla rows.
        if (engineTable != null && (RomItemText.matchesRom(reader, engineTable))) return engineTable
        if (cfg != null && engineTable == null) return null

        // A failed size read gives 0.
        val romSize = runCatching { EmulatorCore.current.romSize() }.getOrDefault(0L)
        return RomItemText.findVanillaItems(reader, romSize)
    }

    /**
     * Identifies the ROM by platform, header code, size and hash, setting kind and configs; each
     * recognized path returns early, and an unmatched ROM ends in unsupportedRom so best effort
     * can try it.
     */
    private fun detect(reader: MemoryReader) {
        // Cleared first, so only the expanded BPEE symbol path can leave it set.
        runningHasep = null

        // A failed platform call reads as 0 and takes the cartridge path below.
        val platform = runCatching { EmulatorCore.current.platform() }.getOrDefault(0)

        if (platform == 1) return detectGameBoy()

        if (platform == 2) return detectDs()

        val systemCode = runCatching { EmulatorCore.current.romCode() }.getOrNull()
        // Empty when the core returns null or an empty code; a code that is not four characters
        // skips every code-specific branch and reaches the tail of this method.
        val romCode = systemCode?.takeIf { it.isNotEmpty() } ?: ""

        val code = romCode
        val size = runCatching { EmulatorCore.current.romSize() }.getOrDefault(0L)
        // Cleared so a previous ROM's hash is not reused on this path; romHash sets it again.
        romSha1 = null
        retailEngine = null

        ownRandomizedGuide = null

        // BPR* and BPG* codes run on the FIRERED engine; some branches below change this.
        fireRedEngine = code.startsWith("BPR") || code.startsWith("BPG")

        // Listed retail codes: the revision byte and the port table choose the config, and an
        // expanded image needs an exact hack hash.
        if (code in OTHER_RETAIL_CODES) {
            // 0x080000BC is the software version byte of the cartridge header.
            val revision = runCatching { reader.readCoreMemory(0x80000BCL, 1)[0].toInt() and 0xFF }.getOrDefault(-1)
            // A failed read gives revision -1, which no fixed case accepts, so the config is null
            // unless the port table has that key.
            val cfg = Companion.otherRetailConfig(code, revision)
            // So BPGE gets FIRERED and every other listed code EMERALD.
            kind = if (code.startsWith("BPR") || code.startsWith("BPG")) GameKind.FIRERED else GameKind.EMERALD

            // Above 0x1000000 bytes (16 MiB) the image is expanded, and only an exact hack hash
            // gives it a config.
            val hackCfg = if (size > 0x1000000L) {
                val hash = runCatching { romHash(reader, size) }.getOrNull()
                Companion.rubySapphireHackConfig(hash)
            } else {
                null
            }
            if (hackCfg != null) {
                // Hack configs also have their pokedex and guide tables checked against the ROM.
                setNativeCfg(withCheckedTables(reader, hackCfg))
                ramVerified = true
            } else if (size > 0x1000000L) {
                // An expanded ROM with no known hash has no known RAM addresses.
                unsupportedRom(
                    reader, code, size, romSha1,
                    "unrecognized ${code}-based ROM hack (${size / (1024 * 1024)} MB) - " +
                        "no known RAM addresses for this build",
                )
            } else if (cfg == null) {
                // Unexpanded but with an unknown revision; passing null as the hash makes
                // unsupportedRom hash the ROM itself.
                unsupportedRom(reader, code, size, null, "${Companion.gameLabel(code)} revision $revision isn't supported yet")
            } else {
                // A hash listed in ShinyOdds.RETAIL_SHA1S skips the randomizer check.
                val hash = runCatching { romHash(reader, size) }.getOrNull()
                // Only an image of exactly 0x1000000 bytes with an unlisted hash is read whole and
                // offered to RomRandomizer; a recognized game whose code is not AXPE, AXVE or BPGE
                // gets no guide.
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
                // Null unless a guide was built, which replaces any guide from a previous ROM.
                ownRandomizedGuide = generation

                retailRom = hash in ShinyOdds.RETAIL_SHA1S || generation != null

                // Identity checks swap the BPGE configs for their _RETAIL variants only on a
                // recognized retail image.
                val baseCfg = when {
                    retailRom && cfg === NATIVE_LEAFGREEN_REV0 -> NATIVE_LEAFGREEN_REV0_RETAIL
                    retailRom && cfg === NATIVE_LEAFGREEN_REV1 -> NATIVE_LEAFGREEN_REV1_RETAIL
                    else -> cfg
                }

                val checked = withCheckedTables(reader, baseCfg)
                // Retail images get storage mode 8; others keep their storage mode with the
                // storage pointer zeroed.
                setNativeCfg(if (retailRom) checked.copy(storageMode = 8) else checked.copy(pokemonStoragePtr = 0L))
                ramVerified = true
            }

            return
        }

        if (code == "PUVV") {
            val sha1 = runCatching { romHash(reader, size) }.getOrNull()
            kind = GameKind.FIRERED

            // Only this exact build is accepted; any other hash under PUVV goes to best effort
            // with a shortened hash in its label.
            if (sha1 == "3b6c51d8fb6b513bdd01b7bda3ed8965bc985d58") {
                setNativeCfg(NATIVE_ULTRA_VIOLET).also { ramVerified = true }
            } else {
                unsupportedRom(reader, code, size, sha1, "unrecognized Ultra Violet build (sha1 ${sha1?.take(12) ?: "unknown"}…)")
            }

            return
        }

        // Kind starts as EMERALD, so an unmatched build goes to best effort under that family.
        if (code == "MONE") {
            val sha1 = runCatching { romHash(reader, size) }.getOrNull()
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

            // PMD_RED is set even when the build is rejected, so the PMD_RED branch in
            // sampleUntagged returns the label.
            kind = GameKind.PMD_RED
            // Region flag consumed by PmdRed.known and the PMD_RED reader.
            PmdRed.europe = code == "B24P"

            // A known build leaves no label and no native config; telemetry then comes from
            // readPmdRedTelemetry.
            if (!PmdRed.enabled) {
                unsupportedRom(reader, code, size, sha1, "game code $code isn't a supported Pokémon game")
            } else if (!PmdRed.known(sha1, PmdRed.europe)) {
                unsupportedRom(reader, code, size, sha1, "unrecognized Red Rescue Team build (sha1 ${sha1?.take(12) ?: "unknown"}…)")
            }

            return
        }

        // Any other four-character code is not a supported game; FIRERED is set so the best-effort
        // family check has a kind.
        if (code.length == 4 && code != "BPRE" && code != "BPEE") {
            kind = GameKind.FIRERED
            unsupportedRom(reader, code, size, null, "game code $code isn't a supported Pokémon game")
            return
        }

        // SHA-1 of an unexpanded FireRed or Emerald ROM, reported if it turns out unsupported.
        var sha1: String? = null

        // Unexpanded BPRE: named hack builds by hash first, then the retail tests; only the retail
        // tests fall through to the tail.
        if (code == "BPRE" && size <= 0x1000000L) {
            sha1 = runCatching { romHash(reader, size) }.getOrNull()

            // The two ORANGE_ISLANDS hashes get their config without ramVerified.
            if (sha1 == "8bac897de515f88e6ce92d0712ce2c018a394b37" || sha1 == "d2e3800e69e44c9649c3d9a15dc1cd12c1d90501") {
                kind = GameKind.ORANGE_ISLANDS
                setNativeCfg(NATIVE_ORANGE_ISLANDS)
                return
            }

            // Builds known to fireRedHackConfig are marked RAM-verified.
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

            // Tests run in order and stop at the first hit: the hash set, then retailDump, then
            // randomizedDump, which also records randomizedRom; control then continues to the
            // tail.
            retailHash = sha1 in RETAIL_SHA1S || retailDump(reader, code, size) || randomizedDump(reader, code, size)
            retailRom = retailHash
        }

        // Expanded BPRE has no retail path: it needs an exact hash, or it goes to best effort.
        if (code == "BPRE" && size > 0x1000000L) {
            val fullHash = runCatching { romHash(reader, size) }.getOrNull()
            val cfg = Companion.fireRedHackConfig(fullHash)

            if (cfg != null) {
                kind = GameKind.FIRERED
                setNativeCfg(cfg)
                ramVerified = true
                return
            }

            // Expanded BPRE builds by exact hash; four hashes share NATIVE_SWORD_SHIELD.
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
                    // This UNBOUND build sets no config here; the readers fall back to unboundCfg
                    // while nativeCfg is null.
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
                    // FIRERED lets best effort treat the ROM as that family; the retail engine is
                    // then probed on the same ROM.
                    kind = GameKind.FIRERED
                    unsupportedRom(
                        reader, code, size, fullHash,
                        "unrecognized FireRed-based ROM hack (BPRE, ${size / (1024 * 1024)} MB, sha1 ${fullHash?.take(12) ?: "unknown"}…) - " +
                            "no known RAM addresses for this build",
                    )

                    Logs.i("unrecognized BPRE hack: full sha1=$fullHash size=$size")
                    proveRetailEngine(reader, code)
                }
            }

            // Only hacks on the supported list count as RAM-verified, whatever was picked above.
            ramVerified = fullHash != null && fullHash in SUPPORTED_HACK_SHA1S
            // After the recompute above, a branch that set ramVerified keeps it only if its hash
            // is listed: e.g. the OOPS_ALL_EEVEES hash is not in SUPPORTED_HACK_SHA1S, so it ends
            // false.
            return
        }

        // Expanded BPEE mirrors the BPRE table, with embedded symbols tried before the hash.
        if (code == "BPEE" && size > 0x1000000L) {
            val full = runCatching { romHash(reader, size) }.getOrNull()
            // When HasepSymbols.parse finds symbols in the ROM, the config is built from them and
            // the hash table is skipped.
            val hasep = HasepSymbols.parse { addr, len -> reader.readCoreMemory(addr, len) }

            if (hasep != null) {
                runningHasep = hasep; kind = GameKind.HEART_AND_SOUL
                setNativeCfg(hasepConfig(hasep) { addr, len -> reader.readCoreMemory(addr, len) })
                    .also { ramVerified = true }

                return
            }

            // Expanded BPEE builds by exact hash; some share a config, e.g. two hashes map to
            // NATIVE_SOULGOLD_V1_2_1.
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
                    // Unmatched: EMERALD family for best effort, then the retail engine probe.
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
            // As with BPRE, ramVerified now depends only on SUPPORTED_HACK_SHA1S; e.g. the
            // NATIVE_CERULEUM and NATIVE_PISCES hashes are not listed, so the true set in their
            // branches becomes false.
            return
        }

        // Unexpanded BPEE: exact hack builds first, then the retail tests, falling through to the
        // tail as BPRE does.
        if (code == "BPEE") {
            sha1 = runCatching { romHash(reader, size) }.getOrNull()

            if (sha1 == "b9f4d332d30fc88c379f9e037f9eae3b2755ead4") {
                kind = GameKind.EMERALD_SEAGLASS
                setNativeCfg(NATIVE_EMERALD_SEAGLASS); return
            }

            // The NATIVE_CLOVER build has a BPEE header but runs the FIRERED engine, so both kind
            // and fireRedEngine switch.
            if (sha1 == "7eca3ef1580e21b96027b721ecd3ba1aa36a6ea2") {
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

            // takeIf yields the config only for that one hash.
            val cfg = NATIVE_EMERALD_LEGACY.takeIf { sha1 == "cbd71af65ee3dcd53280a6a12014bfb11e8f626a" }

            if (cfg != null) {
                kind = GameKind.EMERALD
                setNativeCfg(cfg)
                ramVerified = true
                return
            }

            // Besides the set, the EMERALD_MWISBEST_V1_0_SHA1 hash counts as retail; retailDump
            // and randomizedDump run only if both fail.
            retailHash = sha1 in RETAIL_SHA1S || sha1 == "bfe52fb1b279792bc02aa5ebb7e162cb91435f4f" ||
                retailDump(reader, code, size) || randomizedDump(reader, code, size)
            retailRom = retailHash
        }

        // Reached by unexpanded BPRE and BPEE with no exact hack match, and by codes that are not
        // four characters.
        val detectedKind = if (code == "BPEE") GameKind.EMERALD else GameKind.FIRERED
        kind = detectedKind
        // Not retail: report unsupported with the short hash and an MB size from integer division,
        // e.g. 0x1000000 bytes prints 16 MB, then probe the retail engine.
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
        // Any revision byte of 1 or more picks NATIVE_FIRERED_REV1 and only 0 picks the rev 0
        // retail config; a failed read defaults to 1. BPEE has a single retail config.
        val middle: NativeConfig = if (code == "BPEE") NATIVE_EMERALD_RETAIL else{ if (rev >= 1) NATIVE_FIRERED_REV1 else NATIVE_FIRERED_REV0_RETAIL}
        val cfg = withCheckedTables(reader, middle)

        // The storage pointer is set 4 bytes past middle's saveBlock2Ptr; withCheckedTables
        // changes only the table fields, so the checked config has the same pointer.
        setNativeCfg(cfg.copy(storageMode = 8, pokemonStoragePtr = middle.saveBlock2Ptr + 4))
        ramVerified = true

        // randomizedRom was set by randomizedDump during the retail tests, if at all.
        val randomized = randomizedRom
        val text = if (randomized != null) {
            runCatching { RandomizedRetail.read(reader, randomized) }.getOrNull()
        } else {
            null
        }
        randomizedText = text
        // A randomized ROM whose tables fail to read gets no config and an unsupported label.
        if (randomizedRom != null && text == null) {
            setNativeCfg(null)
            unsupportedHackLabel = "a randomized ${if (code == "BPEE") "Emerald" else "FireRed"} whose tables didn't read"
        }
    }

    /**
     * Checks the image against known randomized retail images, stores any match in randomizedRom
     * and reports whether one was found.
     */
    private fun randomizedDump(reader: MemoryReader, code: String, size: Long): Boolean {
        // The header byte at 0xBC, or null when unreadable; match receives offsets relative to
        // 0x08000000.
        val region = runCatching { reader.readCoreMemory(0x08000000L + 0xBC, 1)[0].toInt() and 0xFF }
            .getOrNull()
        randomizedRom = runCatching {
            RandomizedRetail.match(code, region, size) { addr, n ->
                reader.readCoreMemory(0x08000000L + addr, n)
            }
        }.getOrNull()?.also {
            Logs.i("$code: retail randomized by Universal Pokemon Randomizer (retail ${it.retailSha1})")
        }
        return randomizedRom != null
    }

    /**
     * A retail dump whose bytes differ from the reference (save code patched into the dump or
     * the end trimmed off), matched against the known retail dumps.
     */
    private fun retailDump(reader: MemoryReader, code: String, size: Long): Boolean {
        // A failed read passes region as null to RetailDumps.match.
        val region = runCatching { reader.readCoreMemory(0x08000000L + 0xBC, 1)[0].toInt() and 0xFF }
            .getOrNull()
        val retailDump = runCatching {
            RetailDumps.match(code, region, size) { addr, n ->
                reader.readCoreMemory(0x08000000L + addr, n)
            }
        }.getOrNull()
        retailDump?.let {
            Logs.i("$code: a retail dump with its save code patched / end trimmed (retail $it)")
        }
        // Only the boolean is kept; the matched retail entry is logged but not stored.
        return retailDump != null
    }

    /**
     * Drops the baked Pokédex and guide tables when the running ROM's own tables don't match them.
     */
    private fun withCheckedTables(reader: MemoryReader, cfg: NativeConfig): NativeConfig {
        var c = cfg
        // The let yields null when the table matches, so a non-null pokedex here means a mismatch
        // and the table is cleared; a config without a table is left alone.
        val pokedex = c.pokedex?.let { if (pokedexMatchesRom(reader, it)) null else it }
        if (pokedex != null) c = c.copy(pokedex = null)
        // The third argument tells the check whether the ROM is unrandomized.
        val guideTables = c.guideTables?.let { if (guideTablesMatchRom(reader, it, randomizedRom == null)) null else it }
        // Same inverted pattern for the guide tables.
        if (guideTables != null) c = c.copy(guideTables = null)
        return c
    }

    // The native engine's gMain address and in-battle offset, or null when no gMain is known.
    fun getKnownGMain(): Pair<Long, Long>? =
        (if (kind == GameKind.UNBOUND) NATIVE_UNBOUND else nativeCfg)
            ?.takeIf { it.gMain != 0L }?.let { it.gMain to it.inBattleOff }

    // The proven retail engine build, only while a best-effort match on FireRed or Emerald is active.
    private val retailEngineBuild: RetailEngineBuild?
        get() = retailEngine?.build?.takeIf {
            // Outside best effort, or for any other kind, the proof is ignored even when kept.
            beMatch != null && (kind == GameKind.FIRERED || kind == GameKind.EMERALD)
        }
    /**
     * Checks the ROM against the known retail engine builds and keeps the proof only when its RAM
     * layout is proven.
     */
    private fun proveRetailEngine(reader: MemoryReader, code: String) {
        // An unreadable region byte leaves retailEngine as detect reset it.
        val region = runCatching { reader.readCoreMemory(0x08000000L + 0xBC, 1)[0].toInt() and 0xFF }
            .getOrNull() ?: return
        val proof = runCatching {
            RetailEngine.check(code, region) { addr, n -> reader.readCoreMemory(0x08000000L + addr, n) }
        }.getOrNull() ?: return
        Logs.i("retail engine: ${proof.build.id} ${if (proof.ramProven) "proven (EXPAND row ${if (proof.wideRow != null) "rebuilt" else "not proven"})" else "not proven: ${proof.why.take(4)}"}")
        // Proofs without proven RAM are only logged.
        retailEngine = if (proof.ramProven) proof else null
    }

    /**
     * Identifies a Game Boy game: known builds by the SHA-1 of the whole ROM, then the retail
     * carts by the title in the cartridge header (0x134). Sets the kind and the Gen 1 or Gen 2
     * config; a ROM that matches none keeps no kind.
     */
    private fun detectGameBoy() {
        val core = EmulatorCore.current
        val size = runCatching { core.romSize() }.getOrDefault(0L)
        // Hashes through core.romRead from offset 0 in 0x10000-byte chunks; a null chunk aborts
        // and leaves sha1 null, so only the header title can then match.
        val sha1 = runCatching {
            val h = Sha1()
            var off = 0L
            while (off < size) {
                val n = minOf(0x10000L, size - off).toInt()
                h.update(core.romRead(off, n) ?: return@runCatching null)
                off += n
            }
            h.digest().hex()
        }.getOrNull()
        romSha1 = sha1
        // Variant flags reset so a previous ROM's flags do not carry over.
        gbBrownV601 = false; gbGen2Graphics = false; gbShin = false
        fun gen1(k: GameKind, c: Gen1Config) { kind = k; gen1Cfg = c }
        fun gen2(k: GameKind, c: Gen2Config) { kind = k; gen2Cfg = c }
        // Exact hashes are checked before the header title, so a build listed here is never taken
        // for the retail cart its title may name.
        when (sha1) {
            BROWN_V6_1_2_SHA1 -> return gen1(GameKind.BROWN, GEN1_BROWN)
            BROWN_V6_0_1_SHA1 -> { gbBrownV601 = true; return gen1(GameKind.BROWN, GEN1_BROWN_V601) }
            PURE_RED_V2_7_6_SHA1 -> return gen1(GameKind.PURE_RED, GEN1_PURE_RED)
            PURE_BLUE_V2_7_6_SHA1 -> return gen1(GameKind.PURE_BLUE, GEN1_PURE_BLUE)
            RED_GEN2_GRAPHICS_V2_0_SHA1 -> { gbGen2Graphics = true; return gen1(GameKind.RED, GEN1_RED_GEN2_GRAPHICS) }
            SHIN_RED_V1_25_0_SHA1 -> { gbShin = true; return gen1(GameKind.RED, GEN1_SHIN_RED) }
            GREEN_LANDAR_V1_0_SHA1 -> return gen1(GameKind.GREEN_JP, GEN1_GREEN_LANDAR)
            YELLOW_LEGACY_V1_0_10_SHA1 -> return gen1(GameKind.YELLOW_LEGACY, GEN1_YELLOW_LEGACY)
            CRYSTAL_LEGACY_V1_3_1_SHA1 -> return gen2(GameKind.CRYSTAL_LEGACY, GEN2_CRYSTAL_LEGACY)
        }
        Companion.gen1ConfigFor(sha1)?.let {
            // Among the gen1ConfigFor hashes, only YELLOW_GEN2_GRAPHICS_V1_1_SHA1 sets the
            // graphics flag.
            gbGen2Graphics = sha1 == YELLOW_GEN2_GRAPHICS_V1_1_SHA1
            return gen1(GameKind.YELLOW, it)
        }
        Companion.crystalClearConfigFor(sha1)?.let { return gen2(GameKind.CRYSTAL_CLEAR, it) }
        Companion.gen2EuropeConfigFor(sha1)?.let {
            // Kind follows the resolved config: a member of GEN2_CRYSTAL_EU gives CRYSTAL, the
            // three Gold configs give GOLD, the rest SILVER.
            val k = when (it) {
                in GEN2_CRYSTAL_EU -> GameKind.CRYSTAL
                GEN2_GOLD_FR, GEN2_GOLD_ES, GEN2_GOLD_IT -> GameKind.GOLD
                else -> GameKind.SILVER
            }
            return gen2(k, it)
        }
        // Reads the 16-byte title at 0x134 and cuts it at the first byte outside printable ASCII,
        // e.g. "POKEMON RED" followed by zero bytes gives "POKEMON RED"; an unreadable header
        // returns with kind still null.
        val title = runCatching { core.romRead(0x134, 16) }.getOrNull()
            ?.takeWhile { it in 0x20..0x7E }?.toByteArray()?.let { String(it, Charsets.US_ASCII) } ?: return
        // Prefix match; a title matching none leaves kind null, so detection repeats next sample.
        when {
            title.startsWith("POKEMON RED") -> gen1(GameKind.RED, GEN1_RED)
            title.startsWith("POKEMON BLUE") -> gen1(GameKind.BLUE, GEN1_BLUE)
            title.startsWith("POKEMON YELLOW") -> gen1(GameKind.YELLOW, GEN1_YELLOW)
            title.startsWith("POKEMON_GLD") -> gen2(GameKind.GOLD, GEN2_GOLD)
            title.startsWith("POKEMON_SLV") -> gen2(GameKind.SILVER, GEN2_SILVER)
            title.startsWith("PM_CRYSTAL") -> gen2(GameKind.CRYSTAL, GEN2_CRYSTAL)
        }
    }

    /**
     * Identifies a DS cart from its header code and revision byte, sets the hack flags from ROM
     * byte matches, then picks the kind and a Gen 4 or Gen 5 config by priority.
     */
    private fun detectDs() {
        val code = runCatching { EmulatorCore.current.romCode() }.getOrNull().orEmpty()
        // A failed read gives -1, which matches no supported pair.
        val revision = runCatching { reader0x1E() }.getOrDefault(-1)
        dsGameCode = code
        dsRevision = revision
        // Origin HeartGold, identified by its ROM bytes.
        dsOrigin = code == "IPKJ" && OriginHeartGold.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        dsDiamondPearl = code == "ADAE" || code == "APAE"
        // Renegade Platinum, identified by its ROM bytes.
        dsRenegade = code == "CPUE" && RenegadePlatinum.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        // Heartfelt Gold, identified by its ROM bytes.
        dsHeartfelt = code == "IPKE" && HeartfeltGold.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        // Sacred Gold, on a HeartGold or SoulSilver base.
        dsSacredGold = (code == "IPKE" || code == "IPGE") && SacredGold.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        // Black 2 / White 2 Redux, identified by its ROM bytes.
        dsRedux = (code == "IREO" || code == "IRDO") && Black2Redux.matches { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        }
        // Boundless Black 2: the recognized build, read from the ROM's own bytes.
        val boundlessBuild = if (code == "IMWE") BoundlessBlack2.buildOf { off, len ->
            EmulatorCore.current.readBytes(0x08000000L + off, len)
        } else null
        dsBoundless = boundlessBuild != null
        BoundlessBlack2.build = boundlessBuild
        // Order decides: BoundlessBlack2, the two PMD paths, dsOrigin, bundled ports, baked
        // configs, a loaded kit, and finally the unsupported label.
        when {
            dsBoundless -> {
                kind = GameKind.BLACK2
                gen5Cfg = gen5BoundlessConfig(boundlessBuild)
            }
            // The PMD kinds also require PmdRed.enabled and revision 0.
            code == "C2SE" && revision == 0 && PmdRed.enabled ->
                kind = GameKind.PMD_SKY
            code in PmdTd.CODES && revision == 0 && PmdRed.enabled -> {
                kind = if (code == "YFTE" || code == "YFTP") GameKind.PMD_TIME else GameKind.PMD_DARKNESS
                PmdTd.europe = code == "YFTP" || code == "YFYP"
            }
            dsOrigin -> { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_ORIGIN_HEARTGOLD }
            // Bundled ports lead the baked configs below.
            ndsSupported(code, revision) && DsPorts.of(code, revision) != null -> {
                // Both gen4Cfg and gen5Cfg are assigned from the port.
                val port = DsPorts.of(code, revision)!!
                kind = port.kind
                gen4Cfg = DsPorts.gen4Config(port)
                gen5Cfg = DsPorts.gen5Config(port)
            }
            // Baked configs for the supported retail carts.
            ndsSupported(code, revision) -> when (code) {
                "ADAE" -> { kind = GameKind.PLATINUM; gen4Cfg = GEN4_DIAMOND_US }
                "APAE" -> { kind = GameKind.PLATINUM; gen4Cfg = GEN4_PEARL_US }
                "IPKE" ->
                    if (dsHeartfelt) { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_HEARTFELT_GOLD }
                    else { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_HEARTGOLD_US }
                "IPGD" -> { kind = GameKind.SOULSILVER; gen4Cfg = GEN4_SOULSILVER_DE }
                "IPGF" -> { kind = GameKind.SOULSILVER; gen4Cfg = GEN4_SOULSILVER_FR }
                "IPGE" -> { kind = GameKind.SOULSILVER; gen4Cfg = GEN4_SOULSILVER_US }
                "IPKF" -> { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_HEARTGOLD_FR }
                "IPKD" -> { kind = GameKind.HEARTGOLD; gen4Cfg = GEN4_HEARTGOLD_DE }
                "CPUF" -> { kind = GameKind.PLATINUM; gen4Cfg = GEN4_PLATINUM_FR }
                "IRAO" -> { kind = GameKind.WHITE; gen5Cfg = GEN5_WHITE }
                "IRAF" -> { kind = GameKind.WHITE; gen5Cfg = GEN5_WHITE_FR }
                "IRBO" -> { kind = GameKind.BLACK; gen5Cfg = GEN5_BLACK }
                "IRBF" -> { kind = GameKind.BLACK; gen5Cfg = GEN5_BLACK_FR }
                "IRDO" -> {
                    kind = GameKind.WHITE2
                    gen5Cfg = if (dsRedux) GEN5_WHITE2_REDUX else GEN5_WHITE2
                }
                "IREO" -> {
                    kind = GameKind.BLACK2
                    gen5Cfg = if (dsRedux) GEN5_BLACK2_REDUX else GEN5_BLACK2
                }
                else -> {
                    // Among the supported codes only CPUE reaches this branch; dsRenegade selects
                    // GEN4_RENEGADE_PLATINUM.
                    kind = GameKind.PLATINUM
                    gen4Cfg = if (dsRenegade) GEN4_RENEGADE_PLATINUM else GEN4_PLATINUM_US
                }
            }
            // A loaded game kit that ports this exact cart and revision.
            DsPorts.kit != null && DsPorts.kit!!.code == code && DsPorts.kit!!.revision == revision -> {
                // Reached only when the loaded kit ports this exact code and revision; kitInUse is
                // taken from GameKitRegistry.active.
                val kit = DsPorts.kit!!
                kind = kit.kind
                gen4Cfg = DsPorts.gen4Config(kit)
                gen5Cfg = DsPorts.gen5Config(kit)
                kitInUse = GameKitRegistry.active
            }
            // Unsupported DS game: fall back to FireRed and record why.
            else -> {
                // FIRERED plus a label; an IMWE cart that is some BoundlessBlack2 build but not a
                // recognized one gets BoundlessBlack2.UNSUPPORTED_BUILD.
                kind = GameKind.FIRERED
                unsupportedHackLabel = when {
                    code == "IMWE" && BoundlessBlack2.isAnyBuild { off, len ->
                        EmulatorCore.current.readBytes(0x08000000L + off, len)
                    } -> BoundlessBlack2.UNSUPPORTED_BUILD
                    else -> "DS game $code (rev $revision) isn't supported yet"
                }
            }
        }
    }

    /** Byte 0x1E of the cart header (the revision), or -1 when the read returns nothing. */
    private fun reader0x1E(): Int {
        val bytes = EmulatorCore.current.readBytes(0x08000000L + 0x1E, 1)
        // readBytes may return null, which gives -1; and 0xFF turns the signed byte into 0–255, so
        // a stored 0xFF reads as 255, distinct from -1.
        return bytes?.get(0)?.toInt()?.and(0xFF) ?: -1
    }

    /**
     * Compares by config; Gen 2 configs outside these lists, such as GEN2_CRYSTAL_CLEAR_V2_6_0,
     * get no target.
     */
    private fun getGbShinyTarget(): ShinyOdds.GbTarget? = when (gen2Cfg) {
        GEN2_CRYSTAL, in GEN2_CRYSTAL_EU -> ShinyOdds.GB_CRYSTAL
        GEN2_GOLD, GEN2_SILVER, in GEN2_GOLD_SILVER_EU -> ShinyOdds.GB_GOLD_SILVER
        else -> null
    }

    private fun getDsShinyTarget(): ShinyOdds.DsTarget? {
        // Any hack flag rules out a target, as does a code and revision pair not in DS_VERIFIED,
        // e.g. "IPKE" with revision 0 is looked up as "IPKE0".
        if (dsOrigin || dsHeartfelt || dsSacredGold || dsRenegade || dsRedux || dsBoundless) return null
        if ("$dsGameCode$dsRevision" !in ShinyOdds.DS_VERIFIED) return null
        // Gen 5 targets use the game system pointer and battle overlay, Gen 4 ones the field
        // system pointer and battle template; a config without battle data gives null.
        return if (kind.isGen5()) {
            val b = gen5Cfg?.battle ?: return null
            ShinyOdds.DsTarget(true, b.gameSystemPtr, 0L, b.battleOverlay)
        } else {
            val b = gen4Cfg?.battle ?: return null
            ShinyOdds.DsTarget(false, b.fieldSystemPtr, b.battleTemplate)
        }
    }

    /** The foe target of the shiny odds for the running game: Gen 2 carts, verified DS games, else the GBA config. */
    fun getKnownShinyTarget(): ShinyOdds.FoeTarget? = when {
        // A Gen 2 config is checked first, then the DS configs, then the native config with
        // fireRedEngine.
        gen2Cfg != null -> getGbShinyTarget()
        gen4Cfg != null || gen5Cfg != null -> getDsShinyTarget()
        else -> ShinyOdds.targetFor(nativeCfg, fireRedEngine)
    }

    /**
     * Null whenever no native config is set.
     */
    fun getKnownFieldItems(): FieldItemFns? = nativeCfg?.fieldItems

    /**
     * Gen 1 and Gen 2 kinds get a cached switch for their config; others get null, as does a Gen
     * 1/2 kind whose config is still null.
     */
    fun getGbPartySwitch(): GbPartySwitch? = when {
        kind?.isGen1() == true -> gen1Cfg?.let { gbSwitchFor(it) { Gen1PartySwitch(it) } }
        isGen2(kind) -> gen2Cfg?.let { gbSwitchFor(it) { Gen2PartySwitch(it) } }
        else -> null
    }

    // Reuses the cached switch as long as it was built for the same config.
    private fun gbSwitchFor(cfg: Any, create: () -> GbPartySwitch): GbPartySwitch {
        // Rebuilt when nothing is cached or the config is a different object; identity is
        // compared, so an equal but distinct config still rebuilds.
        val cached = gbSwitch
        if (cached === null || cached.first !== cfg || cached.second == null) {
            gbSwitch = cfg to create()
        }
        return gbSwitch!!.second
    }

    /**
     * Last cursor row stored by sampleBattleInputFast for Gen 1/2; 0 until one is read.
     */
    fun getBattleMenuCursor(): Int = battleMenuCursor

    /** The battle menus' cursor arrays (action, move): the proven retail engine's, else the config's. */
    fun getKnownCursorAddrs(): Pair<Long, Long>? =
        retailEngineBuild?.let { it.actionCursor to it.moveCursor }?.takeIf { it.first != 0L && it.second != 0L }
            ?: nativeCfg?.takeIf { it.actionCursor != 0L && it.moveCursor != 0L }?.let { it.actionCursor to it.moveCursor }

    /** The config's party menu and player party, or null when it locates no party menu. */
    fun getKnownPartyMenu(): Pair<Long, Long>? =
        nativeCfg?.takeIf { it.partyMenu != 0L }?.let { it.partyMenu to it.playerParty }

    /** The proven retail engine's party menu and player party. */
    fun getRetailEnginePartyMenu(): Pair<Long, Long>? =
        retailEngineBuild?.takeIf { it.partyMenu != 0L }?.let { it.partyMenu to it.playerParty }

    /** The party menu and the offset of its layout byte, when the config knows it. */
    fun getKnownPartyMenuStyle(): Pair<Long, Int>? =
        nativeCfg?.takeIf { it.partyMenu != 0L && it.partyMenuStyleOff >= 0 }?.let { it.partyMenu to it.partyMenuStyleOff }

    /**
     * Reads battle menu input between full samples; returns 0 paired with the reader's value, or
     * null when the kind has no input source or the read throws.
     */
    fun sampleBattleInputFast(reader: MemoryReader): Pair<Int, Int>? {
        if (kind.isDsGame()) {
            // A Gen 5 config without battle data returns null without trying Gen 4.
            gen5Cfg?.let {
                it.battle?.let { b -> return runCatching { 0 to readGen5BattleInput(reader, b) }.getOrNull() }
                return null
            }
            // The managed battle path applies only when originHeartGold is set and kind is
            // HEARTGOLD.
            gen4Cfg?.let {
                (it.managedBattle.takeIf { originHeartGold && kind == GameKind.HEARTGOLD })?.let { b ->
                    return runCatching { 0 to readManagedBattleInput(reader, b) }.getOrNull()
                }
            }
            gen4Cfg?.let {
                // Gen 4 input needs a nonzero offBattleInput and one of the three Gen 4 kinds
                // listed.
                val b = it.battle?.takeIf { b -> b.offBattleInput != 0 }
                if (b != null && (kind == GameKind.HEARTGOLD || kind == GameKind.SOULSILVER || kind == GameKind.PLATINUM)) {
                    return runCatching { 0 to readGen4BattleInput(reader, b) }.getOrNull()
                }
            }
            return null
        }
        if (kind?.isGen1() == true) {
            // The Gen 1/2 readers return (x, y): y is kept as the menu cursor and x is returned.
            val (x, y) = runCatching { readGen1BattleInput(reader, gen1Cfg ?: GEN1_YELLOW) }.getOrNull() ?: return null
            battleMenuCursor = y
            return 0 to x
        }
        if (isGen2(kind)) {
            val (x, y) = runCatching { readGen2BattleInput(reader, gen2Cfg ?: GEN2_CRYSTAL) }.getOrNull() ?: return null
            battleMenuCursor = y
            return 0 to x
        }
        // UNBOUND always reads with NATIVE_UNBOUND, whatever nativeCfg holds.
        if (kind == GameKind.UNBOUND) return readNativeBattleInputFast(reader, NATIVE_UNBOUND)
        return nativeCfg?.let { readNativeBattleInputFast(reader, it) }
    }
}

/** (SHA-1, revision) of every NDS release with the given game code. */
private fun release(code: String): List<Pair<String, Int>> {
    // Keeps the order of NdsRelease.ALL; an unknown code gives an empty list.
    val list = NdsRelease.ALL.filter { it.code == code }.map { it.sha1 to it.revision }
    return list
}
