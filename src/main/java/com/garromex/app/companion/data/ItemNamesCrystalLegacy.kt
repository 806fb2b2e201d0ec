/*
 * Maps each Crystal item index to that item's display name and hands the table out through one
 * accessor function. The map is a private top-level value. It is built once, when the file's class
 * is first loaded, and every call to the accessor returns that same instance rather than a fresh
 * copy. Keys run from 1 through 255 with no gaps, so 0 and anything above 255 have no entry, and
 * lookups on them give null. Names are not unique: many indices share the string TERU-SAMA, so
 * inverting the map by name would drop keys.
 */
package com.garromex.app.companion.data

/** Crystal item index → item name. */
private val itemNamesCrystalLegacy: Map<Int, String> = mapOf(
    1 to "MASTER BALL", 2 to "ULTRA BALL", 3 to "BRIGHTPOWDER", 4 to "GREAT BALL",
    5 to "POKé BALL", 6 to "TERU-SAMA", 7 to "BICYCLE", 8 to "MOON STONE", 9 to "ANTIDOTE",
    10 to "BURN HEAL", 11 to "ICE HEAL", 12 to "AWAKENING", 13 to "PARLYZ HEAL", 14 to "FULL RESTORE",
    15 to "MAX POTION", 16 to "HYPER POTION", 17 to "SUPER POTION", 18 to "POTION", 19 to "ESCAPE ROPE",
    20 to "REPEL", 21 to "MAX ELIXER", 22 to "FIRE STONE", 23 to "THUNDERSTONE", 24 to "WATER STONE",
    25 to "TERU-SAMA", 26 to "HP UP", 27 to "PROTEIN", 28 to "IRON", 29 to "CARBOS",
    30 to "LUCKY PUNCH", 31 to "CALCIUM", 32 to "RARE CANDY", 33 to "X ACCURACY", 34 to "LEAF STONE",
    35 to "METAL POWDER", 36 to "NUGGET", 37 to "POKé DOLL", 38 to "FULL HEAL", 39 to "REVIVE",
    40 to "MAX REVIVE", 41 to "GUARD SPEC.", 42 to "SUPER REPEL", 43 to "MAX REPEL", 44 to "DIRE HIT",
    45 to "TERU-SAMA", 46 to "FRESH WATER", 47 to "SODA POP", 48 to "LEMONADE", 49 to "X ATTACK",
    50 to "TERU-SAMA", 51 to "X DEFEND", 52 to "X SPEED", 53 to "X SPECIAL", 54 to "COIN CASE",
    55 to "ITEMFINDER", 56 to "TERU-SAMA", 57 to "EXP.SHARE", 58 to "OLD ROD", 59 to "GOOD ROD",
    60 to "SILVER LEAF", 61 to "SUPER ROD", 62 to "PP UP", 63 to "ETHER", 64 to "MAX ETHER",
    65 to "ELIXER", 66 to "RED SCALE", 67 to "SECRETPOTION", 68 to "S.S.TICKET", 69 to "MYSTERY EGG",
    70 to "CLEAR BELL", 71 to "SILVER WING", 72 to "MOOMOO MILK", 73 to "QUICK CLAW", 74 to "PSNCUREBERRY",
    75 to "GOLD LEAF", 76 to "SOFT SAND", 77 to "SHARP BEAK", 78 to "PRZCUREBERRY", 79 to "BURNT BERRY",
    80 to "ICE BERRY", 81 to "POISON BARB", 82 to "KING'S ROCK", 83 to "BITTER BERRY", 84 to "MINT BERRY",
    85 to "RED APRICORN", 86 to "TINYMUSHROOM", 87 to "BIG MUSHROOM", 88 to "SILVERPOWDER",
    89 to "BLU APRICORN", 90 to "TERU-SAMA", 91 to "AMULET COIN", 92 to "YLW APRICORN",
    93 to "GRN APRICORN", 94 to "CLEANSE TAG", 95 to "MYSTIC WATER", 96 to "TWISTEDSPOON",
    97 to "WHT APRICORN", 98 to "BLACKBELT", 99 to "BLK APRICORN", 100 to "TERU-SAMA",
    101 to "PNK APRICORN", 102 to "BLACKGLASSES", 103 to "SLOWPOKETAIL", 104 to "PINK BOW",
    105 to "STICK", 106 to "SMOKE BALL", 107 to "NEVERMELTICE", 108 to "MAGNET",
    109 to "MIRACLEBERRY", 110 to "PEARL", 111 to "BIG PEARL", 112 to "EVERSTONE",
    113 to "SPELL TAG", 114 to "RAGECANDYBAR", 115 to "GS BALL", 116 to "BLUE CARD",
    117 to "MIRACLE SEED", 118 to "THICK CLUB", 119 to "FOCUS BAND", 120 to "TERU-SAMA",
    121 to "ENERGYPOWDER", 122 to "ENERGY ROOT", 123 to "HEAL POWDER", 124 to "REVIVAL HERB",
    125 to "HARD STONE", 126 to "LUCKY EGG", 127 to "CARD KEY", 128 to "MACHINE PART",
    129 to "EGG TICKET", 130 to "LOST ITEM", 131 to "STARDUST", 132 to "STAR PIECE",
    133 to "BASEMENT KEY", 134 to "PASS", 135 to "TERU-SAMA", 136 to "TERU-SAMA",
    137 to "TERU-SAMA", 138 to "CHARCOAL", 139 to "BERRY JUICE", 140 to "SCOPE LENS",
    141 to "TERU-SAMA", 142 to "TERU-SAMA", 143 to "METAL COAT", 144 to "DRAGON FANG",
    145 to "TERU-SAMA", 146 to "LEFTOVERS", 147 to "OLD AMBER", 148 to "DOME FOSSIL",
    149 to "HELIX FOSSIL", 150 to "MYSTERYBERRY", 151 to "DRAGON SCALE", 152 to "BERSERK GENE",
    153 to "TERU-SAMA", 154 to "TERU-SAMA", 155 to "TERU-SAMA", 156 to "SACRED ASH",
    157 to "HEAVY BALL", 158 to "FLOWER MAIL", 159 to "LEVEL BALL", 160 to "LURE BALL",
    161 to "FAST BALL", 162 to "TERU-SAMA", 163 to "LIGHT BALL", 164 to "FRIEND BALL",
    165 to "MOON BALL", 166 to "LOVE BALL", 167 to "NORMAL BOX", 168 to "GORGEOUS BOX",
    169 to "SUN STONE", 170 to "POLKADOT BOW", 171 to "TERU-SAMA", 172 to "UP-GRADE",
    173 to "BERRY", 174 to "GOLD BERRY", 175 to "SQUIRTBOTTLE", 176 to "TERU-SAMA",
    177 to "PARK BALL", 178 to "RAINBOW WING", 179 to "TERU-SAMA", 180 to "BRICK PIECE",
    181 to "SURF MAIL", 182 to "LITEBLUEMAIL", 183 to "PORTRAITMAIL", 184 to "LOVELY MAIL",
    185 to "EON MAIL", 186 to "MORPH MAIL", 187 to "BLUESKY MAIL", 188 to "MUSIC MAIL",
    189 to "MIRAGE MAIL", 190 to "TERU-SAMA", 191 to "TERU-SAMA", 192 to "TERU-SAMA",
    193 to "TM01", 194 to "TM02", 195 to "TM03", 196 to "TM04", 197 to "TM05", 198 to "TM06",
    199 to "TM07", 200 to "TM08", 201 to "TM09", 202 to "TM10", 203 to "TM11", 204 to "TM12",
    205 to "TM13", 206 to "TM14", 207 to "TM15", 208 to "TM16", 209 to "TM17", 210 to "TM18",
    211 to "TM19", 212 to "TM20", 213 to "TM21", 214 to "TM22", 215 to "TM23", 216 to "TM24",
    217 to "TM25", 218 to "TM26", 219 to "TM27", 220 to "TM28", 221 to "TM29", 222 to "TM30",
    223 to "TM31", 224 to "TM32", 225 to "TM33", 226 to "TM34", 227 to "TM35", 228 to "TM36",
    229 to "TM37", 230 to "TM38", 231 to "TM39", 232 to "TM40", 233 to "TM41", 234 to "TM42",
    235 to "TM43", 236 to "TM44", 237 to "TM45", 238 to "TM46", 239 to "TM47", 240 to "TM48",
    241 to "TM49", 242 to "TM50", 243 to "HM01", 244 to "HM02", 245 to "HM03", 246 to "HM04",
    247 to "HM05", 248 to "HM06", 249 to "HM07", 250 to "TERU-SAMA", 251 to "TERU-SAMA",
    252 to "TERU-SAMA", 253 to "TERU-SAMA", 254 to "TERU-SAMA", 255 to "TERU-SAMA"
)

/**
 * Callers get a read-only Map, so get(index) returns null for a missing key instead of throwing;
 * getValue would throw on 0 or on values above 255, so use it only when the index is known to lie
 * in 1..255. Machine entries follow a fixed offset: TMn sits at 192 + n, so TM01 is 193 and TM50
 * is 242. HMn sits at 242 + n, so HM01 is 243 and HM07 is 249. Keys 250 through 255 follow the HMs
 * and all hold TERU-SAMA, as do scattered keys such as 6, 25 and 45.
 */
fun getItemNamesCrystalLegacy(): Map<Int, String> = itemNamesCrystalLegacy
