/*
 * Builds two lookup tables, both created on first access: one describes each map section by a name
 * and five integers, and one maps individual maps to those sections. A caller turns a group and
 * map number into the key group * 256 + number. It looks that key up in
 * mapLandmarksPolishedCrystal to get a section index, then looks the index up in
 * mapSecDataPolishedCrystal to get its MapSecInfo. The two tables are linked only by these integer
 * indices, so the order of entries in the first table fixes what every value in the second table
 * means. Either lookup returns null for a key it does not contain.
 */
package com.garromex.app.companion.data

/**
 * MapSection data for Polished Crystal: 145 sections, indexed 0x00-0x90.
 */
val mapSecDataPolishedCrystal: Map<Int, MapSecInfo> by lazy {
    // The counter is local to the lazy initializer, and the initializer runs once, so keys always
    // start at 0. Each i++ yields the current value before incrementing, so the first entry gets 0
    // and the last (0x90) gets 144, giving 145 consecutive keys. The trailing hex comments are
    // labels only; a key comes from the entry's position. Inserting or removing a line shifts
    // every later key and silently changes which section each landmark value points to. In the
    // second argument, -1 appears only at key 0. It is 0 for 0x01–0x43, 1 for 0x44–0x81 and 2 for
    // 0x82–0x90. The last two arguments are 1 in every entry.
    var i = 0
    // Kotlin's mapOf keeps the pairs in insertion order, and if two pairs share a key, the later
    // one wins. The counter never repeats a key, so every pair survives. A lookup outside 0..144
    // returns null rather than a default entry. Callers that want the "?" entry for unknown
    // sections must fall back to key 0 themselves.
    mapOf(
        i++ to MapSecInfo("?", -1, 0, 0, 1, 1),                 // 0x00
        i++ to MapSecInfo("New Bark Town", 0, 17, 12, 1, 1),    // 0x01
        i++ to MapSecInfo("Route 29", 0, 15, 12, 1, 1),         // 0x02
        i++ to MapSecInfo("Cherrygrove City", 0, 12, 12, 1, 1), // 0x03
        i++ to MapSecInfo("Cherrygrove Bay", 0, 11, 12, 1, 1),  // 0x04
        i++ to MapSecInfo("Route 30", 0, 12, 10, 1, 1),         // 0x05
        i++ to MapSecInfo("Route 31", 0, 12, 7, 1, 1),          // 0x06
        i++ to MapSecInfo("Violet City", 0, 10, 7, 1, 1),       // 0x07
        i++ to MapSecInfo("Sprout Tower", 0, 10, 7, 1, 1),      // 0x08
        i++ to MapSecInfo("Violet Outskirts", 0, 10, 6, 1, 1),  // 0x09
        i++ to MapSecInfo("Ruins of Alph", 0, 9, 9, 1, 1),      // 0x0A
        i++ to MapSecInfo("Route 32", 0, 10, 11, 1, 1),         // 0x0B
        i++ to MapSecInfo("Route 32 Coast", 0, 11, 14, 1, 1),   // 0x0C
        i++ to MapSecInfo("Union Cave", 0, 10, 15, 1, 1),       // 0x0D
        i++ to MapSecInfo("Route 33", 0, 9, 15, 1, 1),          // 0x0E
        i++ to MapSecInfo("Azalea Town", 0, 8, 15, 1, 1),       // 0x0F
        i++ to MapSecInfo("Slowpoke Well", 0, 9, 14, 1, 1),     // 0x10
        i++ to MapSecInfo("Ilex Forest", 0, 6, 15, 1, 1),       // 0x11
        i++ to MapSecInfo("Route 34", 0, 6, 13, 1, 1),          // 0x12
        i++ to MapSecInfo("Route 34 Coast", 0, 4, 15, 1, 1),    // 0x13
        i++ to MapSecInfo("Stormy Beach", 0, 5, 16, 1, 1),      // 0x14
        i++ to MapSecInfo("Murky Swamp", 0, 6, 16, 1, 1),       // 0x15
        i++ to MapSecInfo("Goldenrod City", 0, 6, 11, 1, 1),    // 0x16
        i++ to MapSecInfo("Radio Tower", 0, 6, 11, 1, 1),       // 0x17
        i++ to MapSecInfo("Goldenrod Harbor", 0, 5, 11, 1, 1),  // 0x18
        i++ to MapSecInfo("Magnet Tunnel", 0, 8, 11, 1, 1),     // 0x19
        i++ to MapSecInfo("Route 35", 0, 6, 9, 1, 1),           // 0x1A
        i++ to MapSecInfo("Route 35 Coast", 0, 5, 9, 1, 1),     // 0x1B
        i++ to MapSecInfo("National Park", 0, 6, 7, 1, 1),      // 0x1C
        i++ to MapSecInfo("Route 36", 0, 8, 7, 1, 1),           // 0x1D
        i++ to MapSecInfo("Route 37", 0, 8, 6, 1, 1),           // 0x1E
        i++ to MapSecInfo("Ecruteak City", 0, 8, 5, 1, 1),      // 0x1F

        i++ to MapSecInfo("Bellchime Trail", 0, 8, 5, 1, 1),    // 0x20
        i++ to MapSecInfo("Bell Tower", 0, 8, 5, 1, 1),         // 0x21
        i++ to MapSecInfo("Burned Tower", 0, 8, 5, 1, 1),       // 0x22
        i++ to MapSecInfo("Route 38", 0, 6, 5, 1, 1),           // 0x23
        i++ to MapSecInfo("Route 39", 0, 4, 6, 1, 1),           // 0x24
        i++ to MapSecInfo("Rugged Road", 0, 4, 4, 1, 1),        // 0x25
        i++ to MapSecInfo("Snowtop Mountain", 0, 4, 3, 1, 1),   // 0x26
        i++ to MapSecInfo("Olivine City", 0, 4, 7, 1, 1),       // 0x27
        i++ to MapSecInfo("Lighthouse", 0, 4, 7, 1, 1),         // 0x28
        i++ to MapSecInfo("Route 40", 0, 3, 8, 1, 1),           // 0x29
        i++ to MapSecInfo("Battle Tower", 0, 3, 6, 1, 1),       // 0x2A
        i++ to MapSecInfo("Whirl Islands", 0, 3, 11, 1, 1),     // 0x2B
        i++ to MapSecInfo("Route 41", 0, 3, 12, 1, 1),          // 0x2C
        i++ to MapSecInfo("Cianwood City", 0, 2, 12, 1, 1),     // 0x2D
        i++ to MapSecInfo("Cliff Edge Gate", 0, 2, 12, 1, 1),   // 0x2E
        i++ to MapSecInfo("Route 47", 0, 1, 12, 1, 1),          // 0x2F
        i++ to MapSecInfo("Cliff Cave", 0, 1, 12, 1, 1),        // 0x30
        i++ to MapSecInfo("Route 48", 0, 1, 11, 1, 1),          // 0x31
        i++ to MapSecInfo("Yellow Forest", 0, 1, 10, 1, 1),     // 0x32
        i++ to MapSecInfo("Quiet Cave", 0, 1, 13, 1, 1),        // 0x33
        i++ to MapSecInfo("Route 42", 0, 11, 5, 1, 1),          // 0x34
        i++ to MapSecInfo("Mt.Mortar", 0, 10, 5, 1, 1),         // 0x35
        i++ to MapSecInfo("Mahogany Town", 0, 13, 5, 1, 1),     // 0x36
        i++ to MapSecInfo("Route 43", 0, 13, 4, 1, 1),          // 0x37
        i++ to MapSecInfo("Lake of Rage", 0, 13, 3, 1, 1),      // 0x38
        i++ to MapSecInfo("Route 44", 0, 15, 5, 1, 1),          // 0x39
        i++ to MapSecInfo("Ice Path", 0, 16, 5, 1, 1),          // 0x3A
        i++ to MapSecInfo("Blackthorn City", 0, 16, 5, 1, 1),   // 0x3B
        i++ to MapSecInfo("Dragon's Den", 0, 16, 4, 1, 1),      // 0x3C
        i++ to MapSecInfo("Route 45", 0, 16, 8, 1, 1),          // 0x3D
        i++ to MapSecInfo("Dark Cave", 0, 14, 8, 1, 1),         // 0x3E
        i++ to MapSecInfo("Route 46", 0, 15, 11, 1, 1),         // 0x3F
        i++ to MapSecInfo("Silver Cave", 0, 18, 7, 1, 1),       // 0x40
        i++ to MapSecInfo("Fast Ship", 0, 12, 15, 1, 1),        // 0x41
        i++ to MapSecInfo("Sinjoh Ruins", 0, 15, 3, 1, 1),      // 0x42
        i++ to MapSecInfo("Mystri Stage", 0, 15, 3, 1, 1),      // 0x43

        i++ to MapSecInfo("Pallet Town", 1, 6, 12, 1, 1),       // 0x44
        i++ to MapSecInfo("Route 1", 1, 6, 11, 1, 1),           // 0x45
        i++ to MapSecInfo("Viridian City", 1, 6, 9, 1, 1),      // 0x46
        i++ to MapSecInfo("Route 2", 1, 6, 8, 1, 1),            // 0x47
        i++ to MapSecInfo("Viridian Forest", 1, 6, 7, 1, 1),    // 0x48
        i++ to MapSecInfo("Pewter City", 1, 6, 5, 1, 1),        // 0x49
        i++ to MapSecInfo("Route 3", 1, 8, 5, 1, 1),            // 0x4A
        i++ to MapSecInfo("Mt.Moon", 1, 9, 5, 1, 1),            // 0x4B
        i++ to MapSecInfo("Route 4", 1, 11, 5, 1, 1),           // 0x4C
        i++ to MapSecInfo("Cerulean City", 1, 13, 5, 1, 1),     // 0x4D
        i++ to MapSecInfo("Cerulean Cave", 1, 12, 4, 1, 1),     // 0x4E
        i++ to MapSecInfo("Route 24", 1, 13, 4, 1, 1),          // 0x4F
        i++ to MapSecInfo("Route 25", 1, 15, 3, 1, 1),          // 0x50
        i++ to MapSecInfo("Cerulean Cape", 1, 17, 3, 1, 1),     // 0x51
        i++ to MapSecInfo("Route 5", 1, 13, 6, 1, 1),           // 0x52
        i++ to MapSecInfo("Underground", 1, 14, 8, 1, 1),       // 0x53
        i++ to MapSecInfo("Route 6", 1, 13, 8, 1, 1),           // 0x54
        i++ to MapSecInfo("Vermilion City", 1, 13, 9, 1, 1),    // 0x55
        i++ to MapSecInfo("Diglett's Cave", 1, 14, 8, 1, 1),    // 0x56
        i++ to MapSecInfo("Route 7", 1, 12, 7, 1, 1),           // 0x57
        i++ to MapSecInfo("Route 8", 1, 15, 7, 1, 1),           // 0x58
        i++ to MapSecInfo("Route 9", 1, 15, 5, 1, 1),           // 0x59
        i++ to MapSecInfo("Route 10", 1, 17, 6, 1, 1),          // 0x5A
        i++ to MapSecInfo("Rock Tunnel", 1, 17, 5, 1, 1),       // 0x5B
        i++ to MapSecInfo("Power Plant", 1, 18, 6, 1, 1),       // 0x5C
        i++ to MapSecInfo("Dim Cave", 1, 18, 5, 1, 1),          // 0x5D
        i++ to MapSecInfo("Lavender Town", 1, 17, 7, 1, 1),     // 0x5E
        i++ to MapSecInfo("Lav.Radio Tower", 1, 17, 7, 1, 1),   // 0x5F
        i++ to MapSecInfo("House of Souls", 1, 17, 7, 1, 1),    // 0x60

        i++ to MapSecInfo("Celadon City", 1, 10, 7, 1, 1),      // 0x61
        i++ to MapSecInfo("Celadon University", 1, 10, 7, 1, 1),// 0x62
        i++ to MapSecInfo("Saffron City", 1, 13, 7, 1, 1),      // 0x63
        i++ to MapSecInfo("Route 11", 1, 15, 9, 1, 1),          // 0x64
        i++ to MapSecInfo("Route 12", 1, 17, 9, 1, 1),          // 0x65
        i++ to MapSecInfo("Route 13", 1, 16, 11, 1, 1),         // 0x66
        i++ to MapSecInfo("Route 14", 1, 15, 12, 1, 1),         // 0x67
        i++ to MapSecInfo("Route 15", 1, 13, 13, 1, 1),         // 0x68
        i++ to MapSecInfo("Lucky Island", 1, 17, 13, 1, 1),     // 0x69
        i++ to MapSecInfo("Route 16", 1, 8, 7, 1, 1),           // 0x6A
        i++ to MapSecInfo("Route 17", 1, 9, 11, 1, 1),          // 0x6B
        i++ to MapSecInfo("Route 18", 1, 10, 13, 1, 1),         // 0x6C
        i++ to MapSecInfo("Fuchsia City", 1, 11, 13, 1, 1),     // 0x6D
        i++ to MapSecInfo("Safari Zone", 1, 11, 12, 1, 1),      // 0x6E
        i++ to MapSecInfo("Uraga Channel", 1, 8, 13, 1, 1),     // 0x6F
        i++ to MapSecInfo("Scary Cave", 1, 7, 14, 1, 1),        // 0x70
        i++ to MapSecInfo("Route 19", 1, 11, 15, 1, 1),         // 0x71
        i++ to MapSecInfo("Route 20", 1, 10, 16, 1, 1),         // 0x72
        i++ to MapSecInfo("Seafoam Islands", 1, 8, 16, 1, 1),   // 0x73
        i++ to MapSecInfo("Cinnabar Island", 1, 6, 16, 1, 1),   // 0x74
        i++ to MapSecInfo("Pokémon Mansion", 1, 6, 16, 1, 1),   // 0x75
        i++ to MapSecInfo("Cinnabar Volcano", 1, 6, 16, 1, 1),  // 0x76
        i++ to MapSecInfo("Route 21", 1, 6, 14, 1, 1),          // 0x77
        i++ to MapSecInfo("Route 22", 1, 5, 9, 1, 1),           // 0x78
        i++ to MapSecInfo("Route 27", 1, 2, 12, 1, 1),          // 0x79
        i++ to MapSecInfo("Tohjo Falls", 1, 1, 12, 1, 1),       // 0x7A
        i++ to MapSecInfo("Route 26", 1, 3, 11, 1, 1),          // 0x7B
        i++ to MapSecInfo("Pokémon League Gate", 1, 3, 9, 1, 1),//0x7C
        i++ to MapSecInfo("Route 23", 1, 3, 8, 1, 1),           // 0x7D
        i++ to MapSecInfo("Victory Road", 1, 3, 6, 1, 1),       // 0x7E
        i++ to MapSecInfo("Indigo Plateau", 1, 3, 4, 1, 1),     // 0x7F
        i++ to MapSecInfo("Route 28", 1, 2, 9, 1, 1),           // 0x80
        i++ to MapSecInfo("Pokémon Lab", 1, 6, 16, 1, 1),       // 0x81

        i++ to MapSecInfo("Shamouti Island", 2, 8, 6, 1, 1),     // 0x82
        i++ to MapSecInfo("Beautiful Beach", 2, 10, 7, 1, 1),    // 0x83
        i++ to MapSecInfo("Rocky Beach", 2, 8, 5, 1, 1),         // 0x84
        i++ to MapSecInfo("Noisy Forest", 2, 9, 5, 1, 1),        // 0x85
        i++ to MapSecInfo("Shrine Ruins", 2, 10, 5, 1, 1),       // 0x86
        i++ to MapSecInfo("Shamouti Tunnel", 2, 6, 6, 1, 1),     // 0x87
        i++ to MapSecInfo("Warm Beach", 2, 6, 7, 1, 1),          // 0x88
        i++ to MapSecInfo("Shamouti Coast", 2, 6, 9, 1, 1),      // 0x89
        i++ to MapSecInfo("Fire Island", 2, 7, 9, 1, 1),         // 0x8A
        i++ to MapSecInfo("Ice Island", 2, 9, 9, 1, 1),          // 0x8B
        i++ to MapSecInfo("Lightning Island", 2, 11, 9, 1, 1),   // 0x8C
        i++ to MapSecInfo("Route 49", 2, 8, 14, 1, 1),           // 0x8D
        i++ to MapSecInfo("Valencia Island", 2, 9, 14, 1, 1),    // 0x8E
        i++ to MapSecInfo("Navel Rock", 2, 16, 12, 1, 1),        // 0x8F
        i++ to MapSecInfo("Faraway Island", 2, 3, 15, 1, 1)      // 0x90
    )
}

/**
 * Landmark data for Polished Crystal: the MapSec index of each map,
 * keyed by map group * 256 + map number.
 */
val mapLandmarksPolishedCrystal: Map<Int, Int> by lazy {
    // Each key is group * 256 + map number. For example, 257 = 1 * 256 + 1 is group 1, map 1, and
    // 9474 = 37 * 256 + 2 is group 37, map 2. No key uses map number 0. Values are keys of
    // mapSecDataPolishedCrystal: 257 to 39 gives 0x27, "Olivine City", and 4872 to 144 gives 0x90,
    // "Faraway Island". Value 0 selects the "?" entry. Maps absent from this table return null
    // instead. Later duplicate keys would override earlier ones without error, so each
    // group*256+number pair must appear once.
    mapOf(
        // group 1
        257 to 39, 258 to 39, 259 to 39, 260 to 39, 261 to 39, 262 to 39, 263 to 39,
        264 to 35, 265 to 36, 266 to 36, 267 to 35, 268 to 36, 269 to 39,
        270 to 27, 271 to 27, 272 to 27,
        // group 2
        513 to 54, 514 to 54, 515 to 54, 516 to 52, 517 to 52, 518 to 57, 519 to 54,
        520 to 56, 521 to 56, 522 to 55, 523 to 55, 524 to 55, 525 to 56,
        // group 3
        769 to 8, 770 to 8, 771 to 8,
        772 to 33, 773 to 33, 774 to 33, 775 to 33, 776 to 33, 777 to 33, 778 to 33,
        779 to 33, 780 to 33, 781 to 33,
        782 to 34, 783 to 34, 784 to 28, 785 to 28, 786 to 26, 787 to 29,
        788 to 23, 789 to 23, 790 to 23, 791 to 23, 792 to 23,
        793 to 13, 794 to 13, 795 to 13, 796 to 13,
        797 to 16, 798 to 16, 799 to 16,
        800 to 40, 801 to 40, 802 to 40, 803 to 40, 804 to 40, 805 to 40,
        806 to 54, 807 to 54, 808 to 54, 809 to 54,
        810 to 17,
        811 to 22, 812 to 22, 813 to 22, 814 to 22,
        815 to 53, 816 to 53, 817 to 53, 818 to 53,
        819 to 58, 820 to 58, 821 to 58, 822 to 58, 823 to 58,
        824 to 43, 825 to 43, 826 to 43, 827 to 43, 828 to 43, 829 to 43, 830 to 43, 831 to 43,
        832 to 64, 833 to 64, 834 to 64, 835 to 64,
        836 to 62, 837 to 62,
        838 to 60, 839 to 60, 840 to 60,
        841 to 122, 842 to 122, 843 to 86,
        844 to 75, 845 to 75, 846 to 75, 847 to 83,
        848 to 91, 849 to 91, 850 to 91,
        851 to 126, 852 to 126, 853 to 126,
        // group 4
        1025 to 31, 1026 to 31, 1027 to 31, 1028 to 31, 1029 to 31, 1030 to 31,
        1031 to 31, 1032 to 31, 1033 to 31,
        1034 to 26, 1035 to 29, 1036 to 29, 1037 to 29, 1038 to 30,
        1039 to 31, 1040 to 31, 1041 to 31,
        // group 5
        1281 to 59, 1282 to 59, 1283 to 59, 1284 to 59, 1285 to 59, 1286 to 59, 1287 to 59,
        1288 to 61, 1289 to 63, 1290 to 59,
        // group 6
        1537 to 116, 1538 to 115, 1539 to 115, 1540 to 115, 1541 to 115, 1542 to 115, 1543 to 115,
        1544 to 113, 1545 to 114, 1546 to 119, 1547 to 111, 1548 to 116,
        1549 to 118, 1550 to 118, 1551 to 118, 1552 to 117, 1553 to 117, 1554 to 129,
        1555 to 112, 1556 to 112, 1557 to 112, 1558 to 113,
        // group 7
        1793 to 77, 1794 to 77, 1795 to 77, 1796 to 77, 1797 to 77, 1798 to 77,
        1799 to 90, 1800 to 92, 1801 to 81, 1802 to 76, 1803 to 79, 1804 to 80, 1805 to 81,
        1806 to 77, 1807 to 78, 1808 to 78, 1809 to 78,
        1810 to 77, 1811 to 77, 1812 to 77, 1813 to 77,
        // group 8
        2049 to 15, 2050 to 15, 2051 to 15, 2052 to 15, 2053 to 15, 2054 to 14, 2055 to 15,
        // group 9
        2305 to 42, 2306 to 42, 2307 to 42, 2308 to 42, 2309 to 42, 2310 to 42, 2311 to 42,
        2312 to 41,
        // group 10
        2561 to 11, 2562 to 12,
        2563 to 7, 2564 to 7, 2565 to 7, 2566 to 7, 2567 to 7, 2568 to 7, 2569 to 7,
        2570 to 11, 2571 to 11, 2572 to 12, 2573 to 11, 2574 to 9, 2575 to 9,
        // group 11
        2817 to 18, 2818 to 19, 2819 to 18, 2820 to 20, 2821 to 21,
        2822 to 22, 2823 to 22, 2824 to 22, 2825 to 22, 2826 to 22, 2827 to 22, 2828 to 22,
        2829 to 22, 2830 to 22, 2831 to 22, 2832 to 22, 2833 to 22, 2834 to 22, 2835 to 22,
        2836 to 22, 2837 to 22, 2838 to 22, 2839 to 22, 2840 to 22, 2841 to 22,
        2842 to 18, 2843 to 18, 2844 to 26,
        2845 to 22, 2846 to 22, 2847 to 22, 2848 to 22, 2849 to 22, 2850 to 22,
        2851 to 25,
        // group 12
        3073 to 84, 3074 to 100,
        3075 to 85, 3076 to 85, 3077 to 85, 3078 to 85, 3079 to 85, 3080 to 85, 3081 to 85, 3082 to 85,
        3083 to 84, 3084 to 84, 3085 to 100, 3086 to 0,
        3087 to 85, 3088 to 85, 3089 to 85, 3090 to 85, 3091 to 85,
        // group 13
        3329 to 69, 3330 to 68, 3331 to 68, 3332 to 68, 3333 to 68, 3334 to 68, 3335 to 68,
        // group 14
        3585 to 71, 3586 to 74, 3587 to 74,
        3588 to 73, 3589 to 73, 3590 to 73, 3591 to 73, 3592 to 73, 3593 to 73, 3594 to 73, 3595 to 73,
        // group 15
        3841 to 39, 3842 to 85,
        3843 to 65, 3844 to 65, 3845 to 65, 3846 to 65, 3847 to 65,
        3848 to 75, 3849 to 75, 3850 to 33,
        // group 16
        4097 to 125,
        4098 to 127, 4099 to 127, 4100 to 127, 4101 to 127, 4102 to 127, 4103 to 127, 4104 to 127, 4105 to 127,
        4106 to 32,
        // group 17
        4353 to 101, 4354 to 102, 4355 to 102, 4356 to 103, 4357 to 104, 4358 to 108,
        4359 to 109, 4360 to 109, 4361 to 109, 4362 to 109, 4363 to 109, 4364 to 109, 4365 to 109, 4366 to 109,
        4367 to 101, 4368 to 0, 4369 to 104, 4370 to 0, 4371 to 113, 4372 to 101, 4373 to 105,
        // group 18
        4609 to 88, 4610 to 88, 4611 to 90, 4612 to 101,
        4613 to 94, 4614 to 94, 4615 to 94, 4616 to 94, 4617 to 94, 4618 to 94,
        4619 to 96, 4620 to 96, 4621 to 96, 4622 to 96,
        4623 to 95, 4624 to 95, 4625 to 95, 4626 to 95, 4627 to 95,
        4628 to 95, 4629 to 95, 4630 to 95, 4631 to 95, 4632 to 95,
        4633 to 106,
        // group 19
        4865 to 128, 4866 to 64, 4867 to 64, 4868 to 128,
        4869 to 143, 4870 to 143, 4871 to 143, 4872 to 144, 4873 to 144,
        4874 to 85, 4875 to 143, 4876 to 131,
        // group 20
        5121 to 0, 5122 to 0, 5123 to 0, 5124 to 0, 5125 to 0, 5126 to 49, 5127 to 50,
        // group 21
        5377 to 87, 5378 to 106, 5379 to 106, 5380 to 107, 5381 to 108, 5382 to 111,
        5383 to 97, 5384 to 97, 5385 to 97, 5386 to 97, 5387 to 97, 5388 to 97, 5389 to 97,
        5390 to 97, 5391 to 97, 5392 to 97, 5393 to 97, 5394 to 97, 5395 to 97, 5396 to 97,
        5397 to 97, 5398 to 97, 5399 to 97, 5400 to 97, 5401 to 97, 5402 to 97, 5403 to 97,
        5404 to 97, 5405 to 97, 5406 to 97, 5407 to 97, 5408 to 97,
        5409 to 106, 5410 to 106, 5411 to 106, 5412 to 106,
        5413 to 0, 5414 to 87, 5415 to 108, 5416 to 0,
        5417 to 97, 5418 to 97, 5419 to 97, 5420 to 97,
        5421 to 98, 5422 to 98, 5423 to 98, 5424 to 98, 5425 to 98, 5426 to 98, 5427 to 98, 5428 to 98,
        5429 to 98, 5430 to 98, 5431 to 98, 5432 to 98, 5433 to 98, 5434 to 98, 5435 to 98, 5436 to 98,
        5437 to 97, 5438 to 97, 5439 to 97, 5440 to 97, 5441 to 97, 5442 to 97, 5443 to 97,
        // group 22
        5633 to 44,
        5634 to 45, 5635 to 45, 5636 to 45, 5637 to 45, 5638 to 45, 5639 to 45, 5640 to 45, 5641 to 45,
        // group 23
        5889 to 71, 5890 to 120,
        5891 to 70, 5892 to 70, 5893 to 70, 5894 to 70, 5895 to 70, 5896 to 70, 5897 to 70, 5898 to 70,
        5899 to 71, 5900 to 71, 5901 to 124, 5902 to 72, 5903 to 71, 5904 to 71, 5905 to 69, 5906 to 106,
        // group 24
        6145 to 123, 6146 to 121, 6147 to 2,
        6148 to 1, 6149 to 1, 6150 to 1, 6151 to 1, 6152 to 1, 6153 to 1, 6154 to 1, 6155 to 1,
        6156 to 123, 6157 to 123, 6158 to 121, 6159 to 2,
        // group 25
        6401 to 99, 6402 to 99, 6403 to 99, 6404 to 99, 6405 to 99, 6406 to 99,
        6407 to 99, 6408 to 99, 6409 to 99, 6410 to 99, 6411 to 99,
        6412 to 82, 6413 to 82, 6414 to 82, 6415 to 82,
        6416 to 99, 6417 to 99, 6418 to 99, 6419 to 99, 6420 to 99,
        // group 26
        6657 to 5, 6658 to 6, 6659 to 4,
        6660 to 3, 6661 to 3, 6662 to 3, 6663 to 3, 6664 to 3, 6665 to 3,
        6666 to 5, 6667 to 5, 6668 to 6,
        // group 27
        6913 to 46, 6914 to 48, 6915 to 47, 6916 to 49,
        6917 to 51, 6918 to 51, 6919 to 51, 6920 to 51,
        // group 28
        7169 to 89, 7170 to 90, 7171 to 93, 7172 to 93, 7173 to 93, 7174 to 93, 7175 to 93,
        // group 29
        7425 to 24, 7426 to 22,
        // group 30
        7681 to 10, 7682 to 10, 7683 to 10, 7684 to 10, 7685 to 10, 7686 to 10,
        7687 to 10, 7688 to 10, 7689 to 10, 7690 to 10, 7691 to 10, 7692 to 10,
        7693 to 10, 7694 to 10, 7695 to 10, 7696 to 10, 7697 to 10,
        7698 to 120,
        // group 31
        7937 to 130, 7938 to 131, 7939 to 136, 7940 to 137, 7941 to 132, 7942 to 135, 7943 to 133,
        7944 to 130, 7945 to 130, 7946 to 130, 7947 to 130, 7948 to 130, 7949 to 130,
        7950 to 130, 7951 to 130, 7952 to 130, 7953 to 130, 7954 to 130, 7955 to 130,
        7956 to 131, 7957 to 136, 7958 to 136, 7959 to 132,
        7960 to 138, 7961 to 138, 7962 to 139, 7963 to 139, 7964 to 140, 7965 to 140,
        // group 32
        8193 to 110, 8194 to 110, 8195 to 110, 8196 to 110, 8197 to 110,
        8198 to 110, 8199 to 110, 8200 to 110, 8201 to 110,
        // group 33
        8449 to 142, 8450 to 141, 8451 to 142, 8452 to 142, 8453 to 142, 8454 to 141,
        // group 34
        8705 to 66, 8706 to 66, 8707 to 67, 8708 to 47,
        // group 35
        8961 to 99, 8962 to 134,
        // group 36
        9217 to 37, 9218 to 37, 9219 to 38, 9220 to 38, 9221 to 38, 9222 to 36,
        // group 37
        9473 to 31, 9474 to 31
    )
}
