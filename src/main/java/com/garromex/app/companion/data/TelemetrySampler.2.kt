package com.garromex.app.companion.data

import com.garromex.app.companion.kits.GameKit
import kotlinx.coroutines.channels.Channel

/**
 * Holds detection and configuration state for the loaded game. One instance covers one session's
 * picks and verdicts.
 */
class TelemetrySampler {

    /**
     * rom and text are fixed once built, while cfg can be swapped in place without rebuilding the
     * whole entry.
     */
    private class AutoGame(
        val rom: ExpansionAuto.Rom,
        var cfg: NativeConfig,
        val text: HackText,
    )

    /** A user's reply to a pending game pick. */
    private sealed interface PickAnswer {
        class Pick(val id: String) : PickAnswer
        object Keep : PickAnswer
        object Seen : PickAnswer
        object None : PickAnswer
    }

    /**
     * Null until a ROM has been matched for this mode.
     */
    private var auto: AutoGame? = null
    /**
     * Counters start at zero and only this class changes them.
     */
    private var autoBad = 0
    private var autoBattle = false
    private var autoKeyed = false
    private var autoOn = false
    private var autoTries = 0
    private var baseCfg: NativeConfig? = null
    private var beCode: String? = null
    private var beDeclined = false
    private var beDoubt = false
    private var beFresh = false
    private var beGuess = false
    private var beGuessSamples = 0
    private var beLabel: String? = null
    private var beMatch: BestEffort.Match? = null
    private var beRev = 0
    private var beSamples = 0
    private var beSha1: String? = null
    private var beSize = 0L
    private var beSuggest: BestEffort.Candidate? = null
    private var beText: BestEffort.RomText? = null
    private var beVerdict: BestEffort.Verdict? = null
    private var beVerified = false
    private var blocked: BlockedGame? = null
    private var dsBoundless = false
    private var dsDiamondPearl = false
    private var dsHeartfelt = false
    private var dsOrigin = false
    private var dsRedux = false
    private var dsRenegade = false
    private var dsSacredGold = false
    private var fireRedEngine = false
    private var gbBrownV601 = false
    private var gbGen2Graphics = false
    private var gbShin = false
    private var gbSwitch: Pair<Any, GbPartySwitch>? = null
    private var gen1Cfg: Gen1Config? = null
    /**
     * Readable from outside but written only inside this class. The same holds for the other
     * properties marked private set.
     */
    var gen2Cfg: Gen2Config? = null
        private set
    var gen4Cfg: Gen4Config? = null
        private set
    var gen5Cfg: Gen5Config? = null
        private set
    var itemTextChosen = false
        private set
    var kind: GameKind? = null
        private set
    private var kitInUse: GameKit? = null
    private var kitText: HackText? = null
    private var lastError: String? = null
    private var localizedQuetzal: QuetzalGermanText? = null
    private var localizedSoulGoldMoves: Map<Int, MoveInfo>? = null
    private var mappedText: HackText? = null
    var moveSplitChosen = false
        private set
    private var nativeCfg: NativeConfig? = null
    var ramVerified = false
        private set
    private var randomizedRom: RandomizedRetailRom? = null
    private var randomizedText: HackText? = null
    private var retailEngine: RetailEngine.Proof? = null
    private var retailHash = false
    /**
     * Volatile so other threads reading without a lock see the latest write.
     */
    @Volatile var retailRom: Boolean = false
        private set
    private var romSha1: String? = null
    private var unmarkedCfg: NativeConfig? = null
    private var unsupportedHackLabel: String? = null
    private val moveWatch = MoveLearningWatch()
    private var dsGameCode: String? = null
    private var dsRevision = 0
    private var beSource: BestEffortStore.Source? = null
    /**
     * Rendezvous channel with no buffer. Sending an answer suspends until a reader receives it, so
     * a reply never waits in a queue for a later pick.
     */
    private val answers: Channel<PickAnswer> = Channel()
    /**
     * Volatile because it is read and written across threads without locking. Only the latest
     * value matters, so nothing more is synchronized.
     */
    @Volatile private var battleMenuCursor = 0

    companion object {
        /**
         * Stored as a signed Int, so a CRC-32 above Int.MAX_VALUE shows as negative. For example,
         * -1157702939 is the unsigned value 4294967296 - 1157702939 = 3137264357.
         */
        private const val SAPPHIRE_REV1_RETAIL_CRC = -1157702939
        private const val ROYAL_SAPPHIRE_V1_7_CRC  = -35321134
        /**
         * Public so other code can compare a ROM hash against this exact build.
         */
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

        private val OTHER_RETAIL_CODES = setOf("E2KE")
        /**
         * Several literals here equal SILVER_DE_SHA1, YELLOW_DE_SHA1, YELLOW_IT_SHA1,
         * YELLOW_FR_SHA1 and YELLOW_ES_SHA1. Any change to those constants must be copied here by
         * hand.
         */
        private val RETAIL_SHA1S = setOf(
            YELLOW_SHA1,
            RED_SHA1,
            "b7dc1314c2bf9abb7b4c2308df9663109a8ec6ae",
            "8ecc58d621faaedf2a934bd2583d527220df7bb9",
            "42f3714eec6eca25200d42461ff08d57c98f6d1d",
            "05bb8e99f24d498613930949730afa8024e77d08",
            "0aceec0ef7aa2ca5aa831554598d91f61a925591",
            "1dc242039218fba50928d1afb66b70565b6b9daf",
            "64399b64432eca50b2d1065de5ed66d115a4620f",
            "0a3bdb95424b59ce57a8a9a59da352f3200ce975",
        )
        /**
         * Entries are three or four characters long. Membership is an exact string match, so a
         * lookup must pass the code in the same form.
         */
        private val HACK_GAME_CODES = setOf("MHD","BPGE","ZHRE","AOZ","AOY")
        private val CRYSTAL_SHA1S = setOf(
            "906aa22d419271f9ad5cfeb4132e682b67453344",
            "c1bbd34aaeb303e5c2eb205fbf1738ce06023925",
            SILVER_SHA1,
            "c24dfa69947f600798eb9ade6ef05af642c873ed",
            "50f75a1a21597cdf9d1e424d8f58e815625d9c52",
        )
        // European Silver dumps.
        private val GOLD_SILVER_EU_SHA1S = setOf(
            SILVER_IT_SHA1, SILVER_DE_SHA1, SILVER_FR_SHA1, SILVER_ES_SHA1,
        )

        private val GEN2_EUROPE_SHA1S = setOf(
            "805d880ee229fb6dc3ce03d7b03baf48f0d759d0",
            "64399b64432eca50b2d1065de5ed66d115a4620f",
            "0a3bdb95424b59ce57a8a9a59da352f3200ce975",
        )
        /** Crystal Clear builds. */
        private val CRYSTAL_CLEAR_SHA1S = setOf(
            "906aa22d419271f9ad5cfeb4132e682b67453344",
        )

        /** Polished Crystal faithful builds. */
        private val POLISHED_CRYSTAL_FAITHFUL_SHA1S = setOf(
            "c1bbd34aaeb303e5c2eb205fbf1738ce06023925",
        )

        /** Polished Crystal builds. */
        private val POLISHED_CRYSTAL_SHA1S = setOf(
            "46c3969cb87abc50142d0e070d501929d8b2280d",
            "74f919a4e4cedca5e27ef407180bf9e502e8435a",
            "0f66271a6f9d1584b64dff93d199f8717840025e",
            "23ff1bedc62e4d98bb1982000d913bd003733d6a",
            "b339f7af5038151c03ac7d2749a7134a5b9db4de",
            "0d00aeeb8a61a1717313fb5ba5e11c524687f4c5",
            "9cf2e8dd4bb38e1a7cc63b7b8dc0d16846dd870a",
            "01f15c6796a12d6eb2356673c9c9cc4df8f9c645",
            "148b1f0e21844f0c5c60f01db3e1c779ae58755f",
            "344da9dcbdbd5e584c1f222c2ba9b8f4f08fef9c",
            "f894dfd625c73fabe4700fc43f984f2919e7d696",
            "681eed27c96a4bf2adca3d65049bf94b9fc94a17",
            "d8ade72cae73315db2fe2cb0276f5039fc025950",
            "a19ff446c343a1fb84c1a022a2321255bff30430",
        )

        // Game Boy ROMs the sampler supports.
        private val SUPPORTED_GB_SHA1S = setOf(
            YELLOW_SHA1, RED_SHA1, SILVER_SHA1, "906aa22d419271f9ad5cfeb4132e682b67453344",
        )

        /** (SHA-1, revision) of every known NDS game identity. */
        private val NDS_GAMES: List<Pair<String, Int>> = buildList {
            // Each call adds every release whose code equals the string exactly, in NdsRelease.ALL
            // order. A code with no match adds nothing, and a release under two listed codes
            // appears twice in the list.
            addAll(release("IPKE"))
            addAll(release("IPGE"))
            // Suffixed codes such as this one match only releases stored under the same full
            // string, not the bare four-letter code.
            addAll(release("IPKE_EN_V2"))
            addAll(release("IPGE_EN_V2"))
            addAll(release("IPGE_V1219"))
            addAll(release("IRBO"))
            addAll(release("IREO"))
            addAll(release("ADAE"))
            addAll(release("AREE"))
            addAll(release("UBRE"))
            addAll(release("UWRE"))
            addAll(release("UBRV"))
            addAll(release("UWRV"))
            addAll(release("UBRD"))
            addAll(release("UWRD"))
        }
        /**
         * Built once, on first access, from NDS_GAMES. Gives constant-time membership checks,
         * while the list keeps its order and any duplicates.
         */
        private val NDS_GAME_SET: Set<Pair<String, Int>> by lazy(NDS_GAMES::toSet)

        /** SHA-1s of the supported ROM hacks. */
        private val SUPPORTED_HACK_SHA1S = setOf(
            TEAM_ROCKET_2026_V3_1_ES_SHA1,
            TEAM_ROCKET_2026_V3_0_9_ES_SHA1,
            TEAM_ROCKET_DRAGONSDEN_V1_5_SHA1,
            ROWE_V2_1_9_1_SHA1,
            TMT2_V1_5_2_SHA1,
            SWORD_SHIELD_ULTIMATE_PLUS_V1_2_1_2_SHA1,
            SWORD_SHIELD_ULTIMATE_PLUS_V1_2_1_2_CASUAL_SHA1,
            SWORD_SHIELD_ULTIMATE_PLUS_V1_2_1_2_PERFORMANCE_SHA1,
            SWORD_SHIELD_ULTIMATE_PLUS_V1_2_1_2_CASUAL_PERFORMANCE_SHA1,
            SUPER_DARK_WORSHIP_V2_0_3_EN_SHA1,
            ULTRA_VIOLET_V1_22_SHA1,
            SHIN_RED_V1_25_0_SHA1,
            SHIN_BLUE_V1_25_0_SHA1,
            RHYTHM_V1_4_0_SHA1,
            RHYTHM_V1_6_0_SHA1,
            SOULGOLD_V1_1_4_SHA1,
            SOULGOLD_V1_2_1_SHA1,
            SOULGOLD_V1_2B_SHA1,
            SOULGOLD_V1_2_SHA1,
            SOULGOLD_V1_2C_SHA1,
            SOULGOLD_V1_2_1B_SHA1,
            SOULGOLD_V1_2_DE_ALPHA1_SHA1,
            WISHES_OF_TOMORROW_V1_2_6_SHA1,
            "1000c71ef6774723a37076d40abd9ef6a25522ce",
            YELLOW_GEN2_GRAPHICS_V1_1_SHA1,
            YELLOW_LEGACY_V1_0_10_SHA1,
        )
    }
}

/** (SHA-1, revision) of every NDS release with the given game code. */
private fun release(code: String): List<Pair<String, Int>> {
    // Returns an empty list when no release has this code. Entries keep their order from
    // NdsRelease.ALL.
    val list = NdsRelease.ALL.filter { it.code == code }.map { it.sha1 to it.revision }
    return list
}
