package com.garromex.app.companion.data

/**
 * Gen 3 item ID → name mapping. Indices follow the in-game internal item IDs
 * (e.g. ID 1 = Master Ball). Unnamed slots show the item's ID in hex.
 */
val itemNames: Map<Int, String> = mapOf(
    // Poké Balls (0x01–0x0C)
    1 to "Master Ball",   2 to "Ultra Ball",    3 to "Great Ball",    4 to "Poke Ball",
    5 to "Safari Ball",   6 to "Net Ball",      7 to "Dive Ball",     8 to "Nest Ball",
    9 to "Repeat Ball", 10 to "Timer Ball",   11 to "Luxury Ball",  12 to "Premier Ball",
    // Recovery (0x0D–0x19)
    13 to "Potion",       14 to "Antidote",     15 to "Burn Heal",    16 to "Ice Heal",
    17 to "Awakening",    18 to "Paralyze Heal", 19 to "Full Restore", 20 to "Max Potion",
    21 to "Hyper Potion", 22 to "Super Potion", 23 to "Full Heal",    24 to "Revive",
    25 to "Max Revive",
    // Drinks, herbs, PP items & flutes (0x1A–0x2F)
    26 to "Fresh Water",  27 to "Soda Pop",     28 to "Lemonade",     29 to "Moomoo Milk",
    30 to "Energy Powder", 31 to "Energy Root", 32 to "Heal Powder", 33 to "Revival Herb",
    34 to "Ether",        35 to "Max Ether",    36 to "Elixir",       37 to "Max Elixir",
    38 to "Lava Cookie",  39 to "Blue Flute",   40 to "Yellow Flute", 41 to "Red Flute",
    42 to "Black Flute",  43 to "White Flute",  44 to "Berry Juice",  45 to "Sacred Ash",
    46 to "Shoal Salt",   47 to "Shoal Shell",
    // Shards & vitamins (0x30–0x48)
    48 to "Red Shard",    49 to "Blue Shard",   50 to "Yellow Shard", 51 to "Green Shard",
    52 to "034", 53 to "035", 54 to "036", 55 to "037", 56 to "038", 57 to "039",
    58 to "03a", 59 to "03b", 60 to "03c", 61 to "03d", 62 to "03e",
    63 to "Hp Up",        64 to "Protein",      65 to "Iron",         66 to "Carbos",
    67 to "Calcium",      68 to "Rare Candy",   69 to "Pp Up",        70 to "Zinc",
    71 to "Pp Max",       72 to "048",
    // Battle items (0x49–0x52)
    73 to "Guard Spec",   74 to "Dire Hit",     75 to "X Attack",     76 to "X Defend",
    77 to "X Speed",      78 to "X Accuracy",   79 to "X Special",    80 to "Poke Doll",
    81 to "Fluffy Tail",  82 to "052",
    // Repels & Escape Rope (0x53–0x5C)
    83 to "Super Repel",  84 to "Max Repel",    85 to "Escape Rope",  86 to "Repel",
    87 to "057", 88 to "058", 89 to "059", 90 to "05a", 91 to "05b", 92 to "05c",
    // Evolution stones (0x5D–0x66)
    93 to "Sun Stone",    94 to "Moon Stone",   95 to "Fire Stone",   96 to "Thunder Stone",
    97 to "Water Stone",  98 to "Leaf Stone",   99 to "063", 100 to "064", 101 to "065", 102 to "066",
    // Mushrooms (0x67–0x69)
    103 to "Tiny Mushroom", 104 to "Big Mushroom", 105 to "069",
    // Pearls & nuggets (0x6A–0x70)
    106 to "Pearl",       107 to "Big Pearl",   108 to "Stardust",    109 to "Star Piece",
    110 to "Nugget",      111 to "Heart Scale", 112 to "070",
    // Unnamed (0x71–0x78)
    113 to "071", 114 to "072", 115 to "073", 116 to "074", 117 to "075",
    118 to "076", 119 to "077", 120 to "078",
    // Mail (0x79–0x84)
    121 to "Orange Mail", 122 to "Harbor Mail", 123 to "Glitter Mail", 124 to "Mech Mail",
    125 to "Wood Mail",   126 to "Wave Mail",   127 to "Bead Mail",   128 to "Shadow Mail",
    129 to "Tropic Mail", 130 to "Dream Mail",  131 to "Fab Mail",    132 to "Retro Mail",
    // Berries (0x85–0xB2)
    133 to "Cheri Berry",  134 to "Chesto Berry",  135 to "Pecha Berry",   136 to "Rawst Berry",
    137 to "Aspear Berry", 138 to "Leppa Berry",   139 to "Oran Berry",    140 to "Persim Berry",
    141 to "Lum Berry",    142 to "Sitrus Berry",  143 to "Figy Berry",    144 to "Wiki Berry",
    145 to "Mago Berry",   146 to "Aguav Berry",   147 to "Iapapa Berry",  148 to "Razz Berry",
    149 to "Bluk Berry",   150 to "Nanab Berry",   151 to "Wepear Berry",  152 to "Pinap Berry",
    153 to "Pomeg Berry",  154 to "Kelpsy Berry",  155 to "Qualot Berry",  156 to "Hondew Berry",
    157 to "Grepa Berry",  158 to "Tamato Berry",  159 to "Cornn Berry",   160 to "Magost Berry",
    161 to "Rabuta Berry", 162 to "Nomel Berry",   163 to "Spelon Berry",  164 to "Pamtre Berry",
    165 to "Watmel Berry", 166 to "Durin Berry",   167 to "Belue Berry",   168 to "Liechi Berry",
    169 to "Ganlon Berry", 170 to "Salac Berry",   171 to "Petaya Berry",  172 to "Apicot Berry",
    173 to "Lansat Berry", 174 to "Starf Berry",   175 to "Enigma Berry",
    176 to "Unused Berry 1", 177 to "Unused Berry 2", 178 to "Unused Berry 3",
    // Additional held / consumable items (0xB3–0xFD)
    179 to "Bright Powder", 180 to "White Herb",  181 to "Macho Brace",  182 to "Exp Share",
    183 to "Quick Claw",    184 to "Soothe Bell", 185 to "Mental Herb",  186 to "Choice Band",
    187 to "Kings Rock",    188 to "Silver Powder", 189 to "Amulet Coin", 190 to "Cleanse Tag",
    191 to "Soul Dew",      192 to "Deep Sea Tooth", 193 to "Deep Sea Scale", 194 to "Smoke Ball",
    195 to "Everstone",     196 to "Focus Band",  197 to "Lucky Egg",    198 to "Scope Lens",
    199 to "Metal Coat",    200 to "Leftovers",   201 to "Dragon Scale", 202 to "Light Ball",
    203 to "Soft Sand",     204 to "Hard Stone",  205 to "Miracle Seed", 206 to "Black Glasses",
    207 to "Black Belt",    208 to "Magnet",      209 to "Mystic Water", 210 to "Sharp Beak",
    211 to "Poison Barb",   212 to "Never Melt Ice", 213 to "Spell Tag", 214 to "Twisted Spoon",
    215 to "Charcoal",      216 to "Dragon Fang", 217 to "Silk Scarf",  218 to "Up Grade",
    219 to "Shell Bell",    220 to "Sea Incense", 221 to "Lax Incense", 222 to "Lucky Punch",
    223 to "Metal Powder",  224 to "Thick Club",  225 to "Stick",
    226 to "0e2", 227 to "0e3", 228 to "0e4", 229 to "0e5", 230 to "0e6",
    231 to "0e7", 232 to "0e8", 233 to "0e9", 234 to "0ea", 235 to "0eb",
    236 to "0ec", 237 to "0ed", 238 to "0ee", 239 to "0ef", 240 to "0f0",
    241 to "0f1", 242 to "0f2", 243 to "0f3", 244 to "0f4", 245 to "0f5",
    246 to "0f6", 247 to "0f7", 248 to "0f8", 249 to "0f9", 250 to "0fa",
    251 to "0fb", 252 to "0fc", 253 to "0fd",
    // Scarves, key items & TMs (0xFE–0x152)
    254 to "Red Scarf",   255 to "Blue Scarf",  256 to "Pink Scarf",  257 to "Green Scarf",
    258 to "Yellow Scarf", 259 to "Mach Bike",  260 to "Coin Case",   261 to "Itemfinder",
    262 to "Old Rod",     263 to "Good Rod",    264 to "Super Rod",   265 to "Ss Ticket",
    266 to "Contest Pass", 267 to "10b", 268 to "Wailmer Pail", 269 to "Devon Goods",
    270 to "Soot Sack",    271 to "Basement Key", 272 to "Acro Bike", 273 to "Pokeblock Case",
    274 to "Letter",       275 to "Eon Ticket",  276 to "Red Orb",     277 to "Blue Orb",
    278 to "Scanner",      279 to "Go Goggles",  280 to "Meteorite",   281 to "Room 1 Key",
    282 to "Room 2 Key",  283 to "Room 4 Key",   284 to "Room 6 Key",  285 to "Storage Key",
    286 to "Root Fossil", 287 to "Claw Fossil", 288 to "Devon Scope",
    289 to "Tm01", 290 to "Tm02", 291 to "Tm03", 292 to "Tm04", 293 to "Tm05",
    294 to "Tm06", 295 to "Tm07", 296 to "Tm08", 297 to "Tm09", 298 to "Tm10",
    299 to "Tm11", 300 to "Tm12", 301 to "Tm13", 302 to "Tm14", 303 to "Tm15",
    304 to "Tm16", 305 to "Tm17", 306 to "Tm18", 307 to "Tm19", 308 to "Tm20",
    309 to "Tm21", 310 to "Tm22", 311 to "Tm23", 312 to "Tm24", 313 to "Tm25",
    314 to "Tm26", 315 to "Tm27", 316 to "Tm28", 317 to "Tm29", 318 to "Tm30",
    319 to "Tm31", 320 to "Tm32", 321 to "Tm33", 322 to "Tm34", 323 to "Tm35",
    324 to "Tm36", 325 to "Tm37", 326 to "Tm38", 327 to "Tm39", 328 to "Tm40",
    329 to "Tm41", 330 to "Tm42", 331 to "Tm43", 332 to "Tm44", 333 to "Tm45",
    334 to "Tm46", 335 to "Tm47", 336 to "Tm48", 337 to "Tm49", 338 to "Tm50",
    // HMs & key items (0x153–0x176)
    339 to "Hm01", 340 to "Hm02", 341 to "Hm03", 342 to "Hm04",
    343 to "Hm05", 344 to "Hm06", 345 to "Hm07", 346 to "Hm08",
    347 to "15b", 348 to "15c",
    349 to "Oaks Parcel", 350 to "Poke Flute",  351 to "Secret Key",   352 to "Bike Voucher",
    353 to "Gold Teeth",  354 to "Old Amber",   355 to "Card Key",    356 to "Lift Key",
    357 to "Helix Fossil", 358 to "Dome Fossil", 359 to "Silph Scope", 360 to "Bicycle",
    361 to "Town Map",     362 to "Vs Seeker",   363 to "Fame Checker", 364 to "Tm Case",
    365 to "Berry Pouch",  366 to "Teachy Tv",   367 to "Tri Pass",     368 to "Rainbow Pass",
    369 to "Tea",          370 to "Mystic Ticket", 371 to "Aurora Ticket", 372 to "Powder Jar",
    373 to "Ruby",         374 to "Sapphire",
)
