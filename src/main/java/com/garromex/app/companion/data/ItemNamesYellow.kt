/*
 * Provides a fixed lookup from integer item codes to the upper-case display strings shown for
 * them, held in one top-level read-only map. Callers read it by key; there is no mutable state and
 * no call order to keep.
 */
package com.garromex.app.companion.data

/**
 * Keys run 1 to 97 and 196 to 250 with nothing between, so get for a code such as 150 returns null
 * and getValue would throw; callers need a fallback. From 196 up the label follows the key: 196 to
 * 200 give HM01 to HM05 (key minus 195), and 201 to 250 give TM01 to TM50 (key minus 200, so 215
 * gives TM15). Keys 84 to 97 hold floor labels rather than item names. Values repeat ("?????" at 7
 * and 44, "PP UP" at 50 and 79), so inverting the map by name would lose keys.
 */
val itemNamesYellow: Map<Int, String> = mapOf(
    1 to "MASTER BALL", 2 to "ULTRA BALL", 3 to "GREAT BALL", 4 to "POKé BALL",
    5 to "TOWN MAP", 6 to "BICYCLE", 7 to "?????",
    8 to "SAFARI BALL", 9 to "POKéDEX", 10 to "MOON STONE",
    11 to "ANTIDOTE", 12 to "BURN HEAL", 13 to "ICE HEAL",
    14 to "AWAKENING", 15 to "PARLYZ HEAL",
    16 to "FULL RESTORE", 17 to "MAX POTION", 18 to "HYPER POTION",
    19 to "SUPER POTION", 20 to "POTION",
    21 to "BOULDERBADGE", 22 to "CASCADEBADGE", 23 to "THUNDERBADGE",
    24 to "RAINBOWBADGE", 25 to "SOULBADGE", 26 to "MARSHBADGE",
    27 to "VOLCANOBADGE", 28 to "EARTHBADGE",
    29 to "ESCAPE ROPE", 30 to "REPEL",
    31 to "OLD AMBER", 32 to "FIRE STONE", 33 to "THUNDERSTONE", 34 to "WATER STONE",
    35 to "HP UP", 36 to "PROTEIN", 37 to "IRON", 38 to "CARBOS", 39 to "CALCIUM",
    40 to "RARE CANDY", 41 to "DOME FOSSIL", 42 to "HELIX FOSSIL", 43 to "SECRET KEY",
    44 to "?????", 45 to "BIKE VOUCHER", 46 to "X ACCURACY", 47 to "LEAF STONE", 48 to "CARD KEY",
    49 to "NUGGET", 50 to "PP UP",
    51 to "POKé DOLL", 52 to "FULL HEAL", 53 to "REVIVE", 54 to "MAX REVIVE",
    55 to "GUARD SPEC.", 56 to "SUPER REPEL", 57 to "MAX REPEL", 58 to "DIRE HIT",
    59 to "COIN", 60 to "FRESH WATER", 61 to "SODA POP", 62 to "LEMONADE",
    63 to "S.S.TICKET", 64 to "GOLD TEETH",
    65 to "X ATTACK", 66 to "X DEFEND", 67 to "X SPEED", 68 to "X SPECIAL",
    69 to "COIN CASE", 70 to "OAK's PARCEL", 71 to "ITEMFINDER", 72 to "SILPH SCOPE",
    73 to "POKé FLUTE", 74 to "LIFT KEY", 75 to "EXP.ALL", 76 to "OLD ROD",
    77 to "GOOD ROD", 78 to "SUPER ROD", 79 to "PP UP", 80 to "ETHER", 81 to "MAX ETHER",
    82 to "ELIXER", 83 to "MAX ELIXER",
    84 to "B2F", 85 to "B1F", 86 to "1F", 87 to "2F", 88 to "3F", 89 to "4F",
    90 to "5F", 91 to "6F", 92 to "7F", 93 to "8F", 94 to "9F", 95 to "10F", 96 to "11F", 97 to "B4F",
    196 to "HM01", 197 to "HM02", 198 to "HM03", 199 to "HM04", 200 to "HM05",
    201 to "TM01", 202 to "TM02", 203 to "TM03", 204 to "TM04", 205 to "TM05",
    206 to "TM06", 207 to "TM07", 208 to "TM08", 209 to "TM09", 210 to "TM10",
    211 to "TM11", 212 to "TM12", 213 to "TM13", 214 to "TM14", 215 to "TM15",
    216 to "TM16", 217 to "TM17", 218 to "TM18", 219 to "TM19", 220 to "TM20",
    221 to "TM21", 222 to "TM22", 223 to "TM23", 224 to "TM24", 225 to "TM25",
    226 to "TM26", 227 to "TM27", 228 to "TM28", 229 to "TM29", 230 to "TM30",
    231 to "TM31", 232 to "TM32", 233 to "TM33", 234 to "TM34", 235 to "TM35",
    236 to "TM36", 237 to "TM37", 238 to "TM38", 239 to "TM39", 240 to "TM40",
    241 to "TM41", 242 to "TM42", 243 to "TM43", 244 to "TM44", 245 to "TM45",
    246 to "TM46", 247 to "TM47", 248 to "TM48", 249 to "TM49", 250 to "TM50",
)
