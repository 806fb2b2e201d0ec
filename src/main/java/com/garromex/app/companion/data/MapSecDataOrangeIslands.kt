/*
 * Maps numeric section identifiers to MapSecInfo records, one record per key, each holding a
 * display name followed by -1 and four zeros. As a top-level read-only val, the map is built once,
 * when the Kotlin file class is initialised, and is then shared by every caller that reads it.
 * Callers find an entry by its integer key, not by its name.
 */
package com.garromex.app.companion.data

/**
 * Keys run without gaps from 88 to 196, giving 109 entries, and each trailing hex comment is that
 * key in base 16 (88 = 0x58, 196 = 0xC4). Looking up a key outside this range, such as 87 or 197,
 * with map[key] returns null, so callers need a fallback. Names repeat: Route E is at 106 and 107,
 * Route Q at 125 and 150, Underwater at 159 and 160, and Trainer Tower at 167 and 179, so a
 * reverse lookup by name can match more than one key. Because mapOf keeps insertion order,
 * iteration visits the keys in ascending order.
 */
val mapSecDataOrangeIslands: Map<Int, MapSecInfo> = mapOf(
    88 to MapSecInfo("Pallet Town", -1, 0, 0, 0, 0), // 0x58
    89 to MapSecInfo("Route 1", -1, 0, 0, 0, 0), // 0x59
    90 to MapSecInfo("Tangelo Island", -1, 0, 0, 0, 0), // 0x5A
    91 to MapSecInfo("Mikan Island", -1, 0, 0, 0, 0), // 0x5B
    92 to MapSecInfo("Mandarin North", -1, 0, 0, 0, 0), // 0x5C
    93 to MapSecInfo("Sunburst Island", -1, 0, 0, 0, 0), // 0x5D
    94 to MapSecInfo("Trovitopolis", -1, 0, 0, 0, 0), // 0x5E
    95 to MapSecInfo("Navel Island", -1, 0, 0, 0, 0), // 0x5F
    96 to MapSecInfo("Moro Island", -1, 0, 0, 0, 0), // 0x60
    97 to MapSecInfo("Murcott Island", -1, 0, 0, 0, 0), // 0x61
    98 to MapSecInfo("Mandarin South", -1, 0, 0, 0, 0), // 0x62
    99 to MapSecInfo("Yambera", -1, 0, 0, 0, 0), // 0x63
    100 to MapSecInfo("Kinnow Island", -1, 0, 0, 0, 0), // 0x64
    101 to MapSecInfo("Valencia Island", -1, 0, 0, 0, 0), // 0x65
    102 to MapSecInfo("Route A", -1, 0, 0, 0, 0), // 0x66
    103 to MapSecInfo("Route B", -1, 0, 0, 0, 0), // 0x67
    104 to MapSecInfo("Route C", -1, 0, 0, 0, 0), // 0x68
    105 to MapSecInfo("Route D", -1, 0, 0, 0, 0), // 0x69
    106 to MapSecInfo("Route E", -1, 0, 0, 0, 0), // 0x6A
    107 to MapSecInfo("Route E", -1, 0, 0, 0, 0), // 0x6B
    108 to MapSecInfo("Pinkan Island", -1, 0, 0, 0, 0), // 0x6C
    109 to MapSecInfo("Route F", -1, 0, 0, 0, 0), // 0x6D
    110 to MapSecInfo("Route F", -1, 0, 0, 0, 0), // 0x6E
    111 to MapSecInfo("Fukuhara Island", -1, 0, 0, 0, 0), // 0x6F
    112 to MapSecInfo("Route G", -1, 0, 0, 0, 0), // 0x70
    113 to MapSecInfo("Route H", -1, 0, 0, 0, 0), // 0x71
    114 to MapSecInfo("Route I", -1, 0, 0, 0, 0), // 0x72
    115 to MapSecInfo("Grapefruit Islands", -1, 0, 0, 0, 0), // 0x73
    116 to MapSecInfo("Route I", -1, 0, 0, 0, 0), // 0x74
    117 to MapSecInfo("Route J", -1, 0, 0, 0, 0), // 0x75
    118 to MapSecInfo("Golden Island", -1, 0, 0, 0, 0), // 0x76
    119 to MapSecInfo("Route K", -1, 0, 0, 0, 0), // 0x77
    120 to MapSecInfo("Route L", -1, 0, 0, 0, 0), // 0x78
    121 to MapSecInfo("Route M", -1, 0, 0, 0, 0), // 0x79
    122 to MapSecInfo("Route N", -1, 0, 0, 0, 0), // 0x7A
    123 to MapSecInfo("Route O", -1, 0, 0, 0, 0), // 0x7B
    124 to MapSecInfo("Route P", -1, 0, 0, 0, 0), // 0x7C
    125 to MapSecInfo("Route Q", -1, 0, 0, 0, 0), // 0x7D
    126 to MapSecInfo("Valencia Park", -1, 0, 0, 0, 0), // 0x7E
    127 to MapSecInfo("Pokémon Park", -1, 0, 0, 0, 0), // 0x7F
    128 to MapSecInfo("Pokémon Showboat", -1, 0, 0, 0, 0), // 0x80
    129 to MapSecInfo("Sewers", -1, 0, 0, 0, 0), // 0x81
    130 to MapSecInfo("Navel Mountain", -1, 0, 0, 0, 0), // 0x82
    131 to MapSecInfo("Crystal Cave", -1, 0, 0, 0, 0), // 0x83
    132 to MapSecInfo("Bay Cave", -1, 0, 0, 0, 0), // 0x84
    133 to MapSecInfo("Rocket Hideout", -1, 0, 0, 0, 0), // 0x85
    134 to MapSecInfo("Old Silph. Co", -1, 0, 0, 0, 0), // 0x86
    135 to MapSecInfo("Fairchild Island", -1, 0, 0, 0, 0), // 0x87
    136 to MapSecInfo("Lightning Island", -1, 0, 0, 0, 0), // 0x88
    137 to MapSecInfo("Orange League", -1, 0, 0, 0, 0), // 0x89
    138 to MapSecInfo("Cleopatra Island", -1, 0, 0, 0, 0), // 0x8A
    139 to MapSecInfo("Ascorbia Forest", -1, 0, 0, 0, 0), // 0x8B
    140 to MapSecInfo("Butwal Island", -1, 0, 0, 0, 0), // 0x8C
    141 to MapSecInfo("Ice Island", -1, 0, 0, 0, 0), // 0x8D
    142 to MapSecInfo("Rind Island", -1, 0, 0, 0, 0), // 0x8E
    143 to MapSecInfo("Trovita Island", -1, 0, 0, 0, 0), // 0x8F
    144 to MapSecInfo("Shamouti Island", -1, 0, 0, 0, 0), // 0x90
    145 to MapSecInfo("Ascorbia Island", -1, 0, 0, 0, 0), // 0x91
    146 to MapSecInfo("Kumquat Island", -1, 0, 0, 0, 0), // 0x92
    147 to MapSecInfo("Pummelo Island", -1, 0, 0, 0, 0), // 0x93
    148 to MapSecInfo("Tarroco Island", -1, 0, 0, 0, 0), // 0x94
    149 to MapSecInfo("Hamlin Island", -1, 0, 0, 0, 0), // 0x95
    150 to MapSecInfo("Route Q", -1, 0, 0, 0, 0), // 0x96
    151 to MapSecInfo("Route R", -1, 0, 0, 0, 0), // 0x97
    152 to MapSecInfo("Route R", -1, 0, 0, 0, 0), // 0x98
    153 to MapSecInfo("Route S", -1, 0, 0, 0, 0), // 0x99
    154 to MapSecInfo("Route T", -1, 0, 0, 0, 0), // 0x9A
    155 to MapSecInfo("Route U", -1, 0, 0, 0, 0), // 0x9B
    156 to MapSecInfo("Route V", -1, 0, 0, 0, 0), // 0x9C
    157 to MapSecInfo("Route W", -1, 0, 0, 0, 0), // 0x9D
    158 to MapSecInfo("Route X", -1, 0, 0, 0, 0), // 0x9E
    159 to MapSecInfo("Underwater", -1, 0, 0, 0, 0), // 0x9F
    160 to MapSecInfo("Underwater", -1, 0, 0, 0, 0), // 0xA0
    161 to MapSecInfo("Hamlin Fields", -1, 0, 0, 0, 0), // 0xA1
    162 to MapSecInfo("Memorial Pillar", -1, 0, 0, 0, 0), // 0xA2
    163 to MapSecInfo("Outcast Island", -1, 0, 0, 0, 0), // 0xA3
    164 to MapSecInfo("New Island", -1, 0, 0, 0, 0), // 0xA4
    165 to MapSecInfo("Water Path", -1, 0, 0, 0, 0), // 0xA5
    166 to MapSecInfo("Ruin Valley", -1, 0, 0, 0, 0), // 0xA6
    167 to MapSecInfo("Trainer Tower", -1, 0, 0, 0, 0), // 0xA7
    168 to MapSecInfo("Canyon Entrance", -1, 0, 0, 0, 0), // 0xA8
    169 to MapSecInfo("Sevault Canyon", -1, 0, 0, 0, 0), // 0xA9
    170 to MapSecInfo("Tanoby Ruins", -1, 0, 0, 0, 0), // 0xAA
    171 to MapSecInfo("Sevii Isle 22", -1, 0, 0, 0, 0), // 0xAB
    172 to MapSecInfo("Sevii Isle 23", -1, 0, 0, 0, 0), // 0xAC
    173 to MapSecInfo("Sevii Isle 24", -1, 0, 0, 0, 0), // 0xAD
    174 to MapSecInfo("Navel Rock", -1, 0, 0, 0, 0), // 0xAE
    175 to MapSecInfo("Salveyo Island", -1, 0, 0, 0, 0), // 0xAF
    176 to MapSecInfo("Fire Island", -1, 0, 0, 0, 0), // 0xB0
    177 to MapSecInfo("Murcott Meadows", -1, 0, 0, 0, 0), // 0xB1
    178 to MapSecInfo("Rocket Warehouse", -1, 0, 0, 0, 0), // 0xB2
    179 to MapSecInfo("Trainer Tower", -1, 0, 0, 0, 0), // 0xB3
    180 to MapSecInfo("Dotted Hole", -1, 0, 0, 0, 0), // 0xB4
    181 to MapSecInfo("Lost Cave", -1, 0, 0, 0, 0), // 0xB5
    182 to MapSecInfo("Pattern Bush", -1, 0, 0, 0, 0), // 0xB6
    183 to MapSecInfo("Altering Cave", -1, 0, 0, 0, 0), // 0xB7
    184 to MapSecInfo("Tanoby Chambers", -1, 0, 0, 0, 0), // 0xB8
    185 to MapSecInfo("Three Isle Path", -1, 0, 0, 0, 0), // 0xB9
    186 to MapSecInfo("Tanoby Key", -1, 0, 0, 0, 0), // 0xBA
    187 to MapSecInfo("Birth Island", -1, 0, 0, 0, 0), // 0xBB
    188 to MapSecInfo("Monean Chamber", -1, 0, 0, 0, 0), // 0xBC
    189 to MapSecInfo("Liptoo Chamber", -1, 0, 0, 0, 0), // 0xBD
    190 to MapSecInfo("Weepth Chamber", -1, 0, 0, 0, 0), // 0xBE
    191 to MapSecInfo("Dilford Chamber", -1, 0, 0, 0, 0), // 0xBF
    192 to MapSecInfo("Scufib Chamber", -1, 0, 0, 0, 0), // 0xC0
    193 to MapSecInfo("Rixy Chamber", -1, 0, 0, 0, 0), // 0xC1
    194 to MapSecInfo("Viapois Chamber", -1, 0, 0, 0, 0), // 0xC2
    195 to MapSecInfo("Kanto", -1, 0, 0, 0, 0), // 0xC3
    196 to MapSecInfo("Trovito Dept.", -1, 0, 0, 0, 0), // 0xC4
)
