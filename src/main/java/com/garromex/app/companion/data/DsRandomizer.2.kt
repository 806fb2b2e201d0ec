package com.garromex.app.companion.data

/**
 * Per-game tables for patching the DS games: starter script sites, encounter slot offsets and the
 * item lists.
 */
object DsRandomizer {

    /**
     * Lists every place in one script archive where a starter gets written.
     */
    class StarterScripts(val path: String, val sites: List<StarterSite>)

    // One patch site: script member, byte offset inside it, and which of the three starters goes there.
    class StarterSite(val member: Int,
                      val offset: Int,
                      val which: Int)

    /**
     * Thirty sites. Member 854 holds twenty-one of them. A starter written more than once in a
     * script needs one site per offset. The third field is not in step with list position (member
     * 878 runs 2, 1, 0), so match sites by that field and not by their order. This path is also
     * the B2W2 Balls archive.
     */
    private val B2W2_STARTERS = StarterScripts("/a/0/5/6", listOf(
        StarterSite(794, 179, 0), StarterSite(794, 261, 1), StarterSite(794, 343, 2),
        StarterSite(808, 180, 0), StarterSite(808, 392, 1), StarterSite(808, 604, 2),
        StarterSite(854, 1419, 0), StarterSite(854, 1424, 0), StarterSite(854, 1429, 0),
        StarterSite(854, 1472, 1), StarterSite(854, 1477, 1), StarterSite(854, 1482, 1),
        StarterSite(854, 1506, 2), StarterSite(854, 1511, 2), StarterSite(854, 1516, 2),
        StarterSite(854, 2000, 0), StarterSite(854, 2030, 1), StarterSite(854, 2041, 2),
        StarterSite(854, 2867, 1), StarterSite(854, 2897, 2), StarterSite(854, 2927, 0),
        StarterSite(854, 3760, 0), StarterSite(854, 3790, 1), StarterSite(854, 3801, 2),
        StarterSite(854, 4207, 0), StarterSite(854, 4237, 1), StarterSite(854, 4248, 2),
        StarterSite(878, 475, 2), StarterSite(878, 505, 1), StarterSite(878, 516, 0),
    ))

    /**
     * Thirty-six sites. Member 782 writes each starter at two nearby offsets, such as 639 and 644
     * for starter 0. This path is also the BW Balls archive.
     */
    private val BW_STARTERS = StarterScripts("/a/0/5/7", listOf(
        StarterSite(12, 982, 0), StarterSite(12, 1017, 1), StarterSite(12, 1033, 2),
        StarterSite(76, 406, 2), StarterSite(76, 436, 0), StarterSite(76, 447, 1),
        StarterSite(76, 617, 2), StarterSite(76, 647, 0), StarterSite(76, 658, 1),
        StarterSite(112, 711, 2), StarterSite(112, 741, 0), StarterSite(112, 752, 1),
        StarterSite(304, 249, 0), StarterSite(304, 284, 1), StarterSite(304, 300, 2),
        StarterSite(304, 412, 0), StarterSite(304, 452, 1), StarterSite(304, 473, 2),
        StarterSite(634, 485, 2), StarterSite(634, 515, 0), StarterSite(634, 526, 1),
        StarterSite(634, 1423, 0), StarterSite(634, 1453, 1), StarterSite(634, 1464, 2),
        StarterSite(782, 639, 0), StarterSite(782, 644, 0), StarterSite(782, 687, 1),
        StarterSite(782, 692, 1), StarterSite(782, 716, 2), StarterSite(782, 721, 2),
        StarterSite(782, 824, 2), StarterSite(782, 854, 1), StarterSite(782, 865, 0),
        StarterSite(782, 1492, 2), StarterSite(782, 1522, 1), StarterSite(782, 1533, 0),
    ))

    class SpritePatch(val at: Int, val len: Int,
                      val getSpecies: Int,
                      val makeSprite: Int)

    /**
     * HG/SS give an arm9Offset and keep width 4. BW and B2W2 pass null and width 2.
     */
    class PackedStarters(val arm9Offset: Int?,
                         val overlay: Int,
                         val overlayOffset: Int,
                         val width: Int = 4)

    /**
     * The default of 0 for at is used by Platinum and HG/SS. BW and B2W2 pass 2.
     */
    class Balls(val path: String,
                val member: Int,
                val at: Int = 0,
                val events: String)

    private val DS_STONES = listOf(0x54, 0x53, 0x52, 0x55, 0x51, 0x50,
                                   0x6D, 0x6C, 0x6B)
    // Item ids 149 through 280.
    private val DS_HELD = (0x95..0x118).toList()

    // Platinum, then HeartGold/SoulSilver, Black/White and Black 2/White 2, each built from (code, label, hash pair).
    private val GAMES: List<Game> = listOf(
        Game("CPUE", 1, "Platinum",
             "5d5cabda01a05c31d9fa94864ddecc82d254d8f3",
             "9dfb998e65743f070bfad3d796e468c06a132578",
             platGrpFile = 78,
             platOffsets = listOf(7104, 7108, 7112),
             encounters = "/fielddata/encountdata/pl_enc_data.narc",
             trdata = "/poketool/trainer/trdata.narc",
             trpoke = "/poketool/trainer/trpoke.narc",
             personal = "/poketool/personal/pl_personal.narc",
             evo  = "/poketool/personal/evo.narc",
             learnsets = "/poketool/personal/wotbl.narc",
             waza = "/poketool/waza/pl_waza_tbl.narc",
             speciesCount = 493,
             spritePatch = SpritePatch(
                 0x690, 42,
                 getSpecies = 0x21D291C,
                 makeSprite = 0x21D1468,
             ),
             starterText = StarterText("/msgdata/pl_msg.narc", 0x168, listOf(1, 2, 3), 0x19C),
             balls = Balls("/fielddata/script/scr_seq.narc", 404,
                 events = "/fielddata/eventdata/zone_event.narc"),
             elite4 = setOf(62, 64, 65, 66, 67, 68, 69) + (74..79),
             champion = setOf(63)),
    ) + listOf(
        Triple("IPKE", "HeartGold", "eae1ff0c304d5649a415f6cab09ae525b2a9dd46" to "1597fe20f1748f3fa82d42a702aade71555bb9d4"),
        Triple("IPGE", "SoulSilver", "c952be7a10f9b8d4ffd299ccc6d0fada08ab5402" to "e362df4f8d369b83ed3d48ae66251ca0802a1700"),
    ).map { (code, label, hashes) ->
        Game(code, 0, label,
             hashes.first,
             hashes.second,
             hgss = true, packed = PackedStarters(0x108514, 61, 0x1A98),
             encounters = "/a/0/3/7", trdata = "/a/0/5/5", trpoke = "/a/0/5/6",
             personal = "/a/0/0/2", evo  = "/a/0/3/4", learnsets = "/a/0/3/3", waza = "/a/0/1/1",
             speciesCount = 493,
             starterText = StarterText("/a/0/2/7", 0xbe, listOf(1, 2, 3), 0xed, listOf(4, 5, 6), true),
             balls = Balls("/a/0/1/2", 0x8d, events = "/a/0/3/2"),
             elite4 = setOf(66, 67, 70, 72, 73, 74, 75, 76, 86, 87, 88, 89, 98) +
                      (103..110) + setOf(112),
             champion = setOf(23))
    } + listOf(
        Triple("IRBO", "Black", "0755b5db26c5b4ba029c3490b46e16681a667526" to "706789866d8bce6721ab69fed7ac9838bb83bb5d"),
        Triple("IRAO", "White", "d374a4cd16883bba0bbed6858a2110b88f9a45e0" to "17a27c4e41c6f9f792b7ca6e3d50e03bb52429cb"),
    ).map { (code, label, hashes) ->
        Game(code, 0, label,
             hashes.first,
             hashes.second,
             gen = 5, packed = PackedStarters(null, 0xDF, 0x3170, 2),
             starters = BW_STARTERS,
             encounters = "/a/1/2/6", trdata = "/a/0/9/2", trpoke = "/a/0/9/3",
             personal = "/a/0/1/6", evo  = "/a/0/1/9", learnsets = "/a/0/1/8", waza = "/a/0/2/1",
             speciesCount = 649,
             balls = Balls("/a/0/5/7", 0x360, 2, "/a/1/2/5"),
             elite4 = setOf(10, 11, 12, 19, 20, 21, 22, 23, 54, 55, 56, 78, 79, 80, 81, 89),
             champion = setOf(37, 38))
    } + listOf(
        Triple("IREO", "Black 2", "88ce3290c2ef6b921388ffea79166a14905e5488" to "ed4fa539e0fa10c7be947156b6abada9acae8483"),
        Triple("IRDO", "White 2", "219c256de4c963766639d41436fffdfa5f01851d" to "0679de5cefd95ada2f93ba25a85bba8ba51d7260"),
    ).map { (code, label, hashes) ->
        Game(code, 0, label,
             hashes.first,
             hashes.second,
             gen = 5, packed = PackedStarters(null, 0x13C, 0x2C14, 2),
             starters = B2W2_STARTERS,
             encounters = "/a/1/2/7", trdata = "/a/0/9/1", trpoke = "/a/0/9/2",
             personal = "/a/0/1/6", evo  = "/a/0/1/9", learnsets = "/a/0/1/8", waza = "/a/0/2/1",
             speciesCount = 649,
             balls = Balls("/a/0/5/6", 0x4D8, 2, "/a/1/2/6"),
             elite4 = (112..119).toSet() + setOf(78, 79, 80, 81, 193),
             champion = setOf(145))
    }

    // ---- encounters (pl_enc_data) -----------------------------------------

    private val LEGENDARY = setOf(144, 145, 146, 150, 151,
                                  243, 244, 245, 249, 250, 251) +
                            (377..386) + (480..494) + (638..649)

    // Byte offsets of the species fields in one encounter entry.
    private val GRASS = (0..11).map { it * 8 + 8 }
    /**
     * Twenty offsets in three runs: 100 to 120, 124 to 136 and 164 to 200. The last one, 200, sits
     * just below SURF's 204.
     */
    private val TIMED = (0..5).map { 100 + it * 4 } +
                        (0..3).map { 124 + it * 4 } +
                        (0..9).map { 164 + it * 4 }
    private val SURF     = water(204)
    private val OLD_ROD  = water(292)
    private val GOOD_ROD = water(336)
    private val SUPER_ROD= water(380)
    /**
     * The concatenation order sets the order of slots in the combined list. Anything that indexes
     * into this list depends on it.
     */
    private val ENCOUNTER_SPECIES = GRASS + TIMED + SURF + OLD_ROD + GOOD_ROD + SUPER_ROD

    /**
     * These must match the start offsets passed to water() above. Change both places together.
     */
    private val WATER_TABLES = listOf(204, 292, 336, 380)

    // HG/SS encounter entry species offsets.
    private val HG_MORNING = (0..11).map {  20 + it * 2 }
    /**
     * Slots are 2 bytes apart. Morning covers 20 to 42, day 44 to 66 and night 68 to 90, with no
     * gaps between them.
     */
    private val HG_DAY     = (0..11).map {  44 + it * 2 }
    private val HG_NIGHT   = (0..11).map {  68 + it * 2 }
    private val HG_SURF     = hgSlots(100, 5)
    private val HG_ROCK     = hgSlots(120, 2)
    private val HG_OLD_ROD  = hgSlots(128, 5)
    private val HG_GOOD_ROD = hgSlots(148, 5)
    private val HG_SUPER_ROD= hgSlots(168, 5)
    /**
     * The fixed 92 to 98 fill the gap between the night slots and HG_SURF at 100. The fixed 188 to
     * 194 come after the rod tables.
     */
    private val HGSS_SPECIES = HG_MORNING + HG_DAY + HG_NIGHT +
                               listOf(92, 94, 96, 98) +
                               HG_SURF + HG_ROCK + HG_OLD_ROD + HG_GOOD_ROD + HG_SUPER_ROD +
                               listOf(188, 190, 192, 194)

}
