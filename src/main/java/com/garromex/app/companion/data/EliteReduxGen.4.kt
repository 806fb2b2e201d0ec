package com.garromex.app.companion.data

// Lazily built lookup table that maps item ids to their display names.
private val itemNamesEliteRedux by lazy { mapOf(
    // ── Poke Balls ───────────────────────────────────────────────────────
    1 to "Master Ball",     2 to "Ultra Ball",      3 to "Great Ball",
    4 to "Pok\u00e9 Ball",          5 to "Safari Ball",     6 to "Net Ball",
    7 to "Dive Ball",       8 to "Nest Ball",       9 to "Repeat Ball",
    10 to "Timer Ball",     11 to "Luxury Ball",    12 to "Dusk Ball",
    13 to "Heal Ball",      14 to "Quick Ball",     15 to "Cherish Ball",
    // ── More Poke Balls ──────────────────────────────────────────────────
    16 to "Fast Ball",      17 to "Level Ball",     18 to "Lure Ball",
    19 to "Heavy Ball",     20 to "Love Ball",      21 to "Friend Ball",
    22 to "Moon Ball",      23 to "Sport Ball",     24 to "Park Ball",
    25 to "Dream Ball",     26 to "Beast Ball",     27 to "Premier Ball",
    // ── Medicine ─────────────────────────────────────────────────────────
    28 to "Potion",         29 to "Antidote",       30 to "Burn Heal",
    31 to "Ice Heal",       32 to "Awakening",      33 to "Paralyze Heal",
    34 to "Full Restore",   35 to "Max Potion",     36 to "Hyper Potion",
    37 to "Super Potion",   38 to "Full Heal",      39 to "Revive",
    40 to "Max Revive",     41 to "Fresh Water",    42 to "Soda Pop",
    43 to "Lemonade",       44 to "Moomoo Milk",    45 to "Energy Powder",
    46 to "Energy Root",    47 to "Heal Powder",    48 to "Revival Herb",
    49 to "Ether",          50 to "Max Ether",      51 to "Elixir",
    52 to "Max Elixir",     53 to "Lava Cookie",    54 to "Berry Juice",
    55 to "Sweet Heart",    56 to "Big Malasada",   57 to "Old Gateau",
    58 to "Sacred Ash",
    // ── Vitamins, Rare Candy, PP and ability items ───────────────────────
    59 to "HP Up",          60 to "Protein",        61 to "Iron",
    62 to "Carbos",         63 to "Calcium",        64 to "Rare Candy",
    65 to "PP Up",          66 to "Zinc",           67 to "PP Max",
    68 to "Ability Pill",   69 to "AbilityPatch",
    // ── Berries ──────────────────────────────────────────────────────────
    70 to "Cheri Berry",    71 to "Chesto Berry",   72 to "Pecha Berry",
    73 to "Rawst Berry",    74 to "Aspear Berry",   75 to "Leppa Berry",
    76 to "Oran Berry",     77 to "Persim Berry",   78 to "Lum Berry",
    79 to "Sitrus Berry",   80 to "Figy Berry",     81 to "Wiki Berry",
    82 to "Mago Berry",     83 to "Aguav Berry",    84 to "Iapapa Berry",
    85 to "Razz Berry",     86 to "Bluk Berry",     87 to "Nanab Berry",
    88 to "Wepear Berry",   89 to "Pinap Berry",    90 to "Pomeg Berry",
    91 to "Kelpsy Berry",   92 to "Qualot Berry",   93 to "Hondew Berry",
    94 to "Grepa Berry",    95 to "Tamato Berry",   96 to "Cornn Berry",
    97 to "Magost Berry",   98 to "Rabuta Berry",   99 to "Nomel Berry",
    100 to "Spelon Berry",  101 to "Pamtre Berry",  102 to "Watmel Berry",
    103 to "Durin Berry",   104 to "Belue Berry",   105 to "Occa Berry",
    106 to "Passho Berry",  107 to "Wacan Berry",   108 to "Rindo Berry",
    109 to "Yache Berry",   110 to "Chople Berry",  111 to "Kebia Berry",
    112 to "Shuca Berry",   113 to "Coba Berry",    114 to "Payapa Berry",
    115 to "Tanga Berry",   116 to "Charti Berry",  117 to "Kasib Berry",
    118 to "Haban Berry",   119 to "Colbur Berry",  120 to "Babiri Berry",
    121 to "Chilan Berry",  122 to "Roseli Berry",  123 to "Liechi Berry",
    124 to "Ganlon Berry",  125 to "Salac Berry",   126 to "Petaya Berry",
    127 to "Apicot Berry",  128 to "Lansat Berry",  129 to "Starf Berry",
    130 to "Micle Berry",   131 to "Custap Berry",  132 to "Jaboca Berry",
    133 to "Rowap Berry",   134 to "Kee Berry",     135 to "Maranga Berry",
    136 to "Enigma Berry",
    // ── Evolution and form-change items ──────────────────────────────────
    137 to "Sun Stone",     138 to "Moon Stone",    139 to "Fire Stone",
    140 to "Thunder Stone", 141 to "Water Stone",   142 to "Leaf Stone",
    143 to "Dawn Stone",    144 to "Dusk Stone",    145 to "Shiny Stone",
    146 to "Ice Stone",     147 to "Red Nectar",    148 to "Yellow Nectar",
    149 to "Pink Nectar",   150 to "Purple Nectar", 151 to "Sweet Apple",
    152 to "Tart Apple",    153 to "Cracked Pot",   154 to "Galarica Cuff",
    155 to "Galarica Wreath",
    // ── Sweets ───────────────────────────────────────────────────────────
    156 to "Strawberry Sweet", 157 to "Love Sweet",  158 to "Berry Sweet",
    159 to "CLover Sweet",    160 to "Flower Sweet", 161 to "Star Sweet",
    162 to "Ribbon Sweet",
    // ── Flutes ───────────────────────────────────────────────────────────
    163 to "Blue Flute",    164 to "Yellow Flute",  165 to "Red Flute",
    166 to "Black Flute",   167 to "White Flute",
    // ── Shoal items ──────────────────────────────────────────────────────
    168 to "Shoal Salt",    169 to "Shoal Shell",
    // ── Shards ───────────────────────────────────────────────────────────
    170 to "Red Shard",     171 to "Blue Shard",    172 to "Yellow Shard",   173 to "Green Shard",
    // ── Repels / ropes ───────────────────────────────────────────────────
    174 to "Escape Rope",   175 to "Repel",         176 to "Super Repel",    177 to "Max Repel",
    // ── Mushrooms / treasure ─────────────────────────────────────────────
    178 to "Tiny Mushroom", 179 to "Big Mushroom",  180 to "Balm Mushroom",  181 to "Pearl",
    182 to "Big Pearl",     183 to "Pearl String",  184 to "Stardust",       185 to "Star Piece",
    186 to "Comet Shard",   187 to "Nugget",        188 to "Big Nugget",     189 to "Relic Copper",
    190 to "Relic Silver",  191 to "Relic Gold",    192 to "Relic Vase",
    // ── More treasure ────────────────────────────────────────────────────
    193 to "Relic Statue",  194 to "Relic Band",    195 to "Heart Scale",
    // ── Bottle caps and Honey ────────────────────────────────────────────
    196 to "Bottle Cap",    197 to "GldBottleCap",  198 to "Honey",
    // ── Evolution and misc items ─────────────────────────────────────────
    199 to "Rare Bone",     200 to "Oval Stone",    201 to "Protector",      202 to "Electirizer",
    203 to "Magmarizer",    204 to "Dubious Disc",  205 to "Reaper Cloth",   206 to "Prism Scale",
    207 to "Whipped Dream", 208 to "Sachet",        209 to "Upgrade",
    // ── Scarves ──────────────────────────────────────────────────────────
    210 to "Red Scarf",     211 to "Blue Scarf",    212 to "Pink Scarf",
    213 to "Green Scarf",   214 to "Yellow Scarf",
    // ── Fossils ──────────────────────────────────────────────────────────
    215 to "Armor Fossil",  216 to "Skull Fossil",  217 to "Helix Fossil",   218 to "Dome Fossil",
    219 to "Cover Fossil",  220 to "Plume Fossil",  221 to "Jaw Fossil",     222 to "Sail Fossil",
    223 to "Root Fossil",   224 to "Claw Fossil",   225 to "Fossilized Bird", 226 to "Fossilized Fish",
    227 to "Fossilized Drake", 228 to "Fossilized Dino", 229 to "Old Amber",
    // ── Battle items ─────────────────────────────────────────────────────
    230 to "Guard Spec.",   231 to "Dire Hit",      232 to "X Attack",
    233 to "X Defense",     234 to "X Speed",       235 to "X Accuracy",
    236 to "X Sp. Atk",    237 to "X Sp. Def",
    // ── Escape items and hold items ──────────────────────────────────────
    238 to "Pok\u00e9 Doll",        239 to "Fluffy Tail",   240 to "Bright Powder",
    241 to "White Herb",    242 to "Macho Brace",   243 to "Exp. Share",
    244 to "Quick Claw",    245 to "Soothe Bell",   246 to "Mental Herb",
    247 to "Choice Band",   248 to "King's Rock",   249 to "Silver Powder",
    250 to "Amulet Coin",   251 to "Cleanse Tag",   252 to "Smoke Ball",
    // ── Hold items ───────────────────────────────────────────────────────
    253 to "Everstone",     254 to "Focus Band",    255 to "Lucky Egg",      256 to "Scope Lens",
    257 to "Metal Coat",    258 to "Soft Sand",     259 to "Hard Stone",     260 to "Miracle Seed",
    261 to "Black Glasses", 262 to "Black Belt",    263 to "Magnet",         264 to "Mystic Water",
    265 to "Sharp Beak",    266 to "Poison Barb",   267 to "Never-MeltIce",  268 to "Spell Tag",
    269 to "Twisted Spoon",
    // ── Hold items ───────────────────────────────────────────────────────
    270 to "Charcoal",      271 to "Dragon Fang",   272 to "Silk Scarf",     273 to "Leftovers",
    274 to "Dragon Scale",  275 to "Razor Claw",    276 to "Razor Fang",     277 to "Shell Bell",
    // ── Hold items ───────────────────────────────────────────────────────
    278 to "Power Bracer",  279 to "Power Belt",    280 to "Power Lens",
    281 to "Power Band",    282 to "Power Anklet",  283 to "Power Weight",
    284 to "Power Herb",    285 to "Choice Scarf",  286 to "Choice Specs",
    287 to "Focus Sash",    288 to "Wide Lens",     289 to "Zoom Lens",
    290 to "Metronome",     291 to "Muscle Band",   292 to "Wise Glasses",
    293 to "Expert Belt",
    // ── Hold items ───────────────────────────────────────────────────────
    294 to "Light Clay",    295 to "Icy Rock",      296 to "Smooth Rock",    297 to "Heat Rock",
    298 to "Damp Rock",     299 to "Destiny Knot",  300 to "Grip Claw",      301 to "Life Orb",
    302 to "Toxic Orb",     303 to "Flame Orb",     304 to "Sticky Barb",    305 to "Black Sludge",
    306 to "Iron Ball",     307 to "Lagging Tail",  308 to "Shed Shell",     309 to "Big Root",
    310 to "Eviolite",
    // ── Hold items ───────────────────────────────────────────────────────
    311 to "Float Stone",   312 to "Rocky Helmet",  313 to "Air Balloon",    314 to "Red Card",
    315 to "Ring Target",   316 to "Binding Band",  317 to "Eject Button",   318 to "Absorb Bulb",
    319 to "Cell Battery",  320 to "Luminous Moss",
    // ── Hold items ───────────────────────────────────────────────────────
    321 to "Snowball",      322 to "Weakness Policy", 323 to "Assault Vest", 324 to "Safety Goggles",
    325 to "Adrenaline Orb", 326 to "Terrain Extender", 327 to "Protective Pads",
    // ── Terrain seeds ────────────────────────────────────────────────────
    328 to "Electric Seed", 329 to "Psychic Seed",  330 to "Misty Seed",
    331 to "Grassy Seed",
    // ── Type gems + Throat Spray ─────────────────────────────────────────
    332 to "Bug Gem",       333 to "Dark Gem",      334 to "Dragon Gem",     335 to "Electric Gem",
    336 to "Fairy Gem",     337 to "Fighting Gem",  338 to "Fire Gem",       339 to "Flying Gem",
    340 to "Ghost Gem",     341 to "Grass Gem",     342 to "Ground Gem",     343 to "Ice Gem",
    344 to "Normal Gem",    345 to "Poison Gem",    346 to "Psychic Gem",    347 to "Rock Gem",
    348 to "Steel Gem",     349 to "Water Gem",
    350 to "Throat Spray",
    // ── Eject Pack, Heavy-Duty Boots ─────────────────────────────────────
    351 to "Eject Pack",    352 to "Heavy-Duty Boots",
    // ── Misc / gen8 ──────────────────────────────────────────────────────
    353 to "Blunder Policy", 354 to "Room Service",
    // ── Utility Umbrella and rusted items ────────────────────────────────
    355 to "Utility Umbrella", 356 to "Rusted Sword", 357 to "Rusted Shield",
    // ── Arceus Plates ────────────────────────────────────────────────────
    358 to "Insect Plate",  359 to "Dread Plate",   360 to "Draco Plate",    361 to "Zap Plate",
    362 to "Pixie Plate",   363 to "Fist Plate",    364 to "Flame Plate",    365 to "Sky Plate",
    366 to "Spooky Plate",  367 to "Meadow Plate",  368 to "Earth Plate",    369 to "Icicle Plate",
    370 to "Toxic Plate",   371 to "Mind Plate",    372 to "Stone Plate",    373 to "Iron Plate",
    374 to "Splash Plate",
    // ── More hold items ──────────────────────────────────────────────────
    375 to "Soul Dew",      376 to "DeepSeaTooth",  377 to "DeepSeaScale",   378 to "Lucky Punch",
    379 to "Metal Powder",  380 to "Thick Club",    381 to "Leek",           382 to "Light Ball",
    383 to "Quick Powder",  384 to "Adamant Orb",   385 to "Lustrous Orb",   386 to "Griseous Orb",
    // ── Drives ───────────────────────────────────────────────────────────
    387 to "Douse Drive",   388 to "Shock Drive",   389 to "Burn Drive",     390 to "Chill Drive",
    // ── Incense ──────────────────────────────────────────────────────────
    391 to "Sea Incense",   392 to "Lax Incense",   393 to "Odd Incense",    394 to "Rock Incense",
    395 to "Full Incense",  396 to "Wave Incense",
    // ── More incense ─────────────────────────────────────────────────────
    397 to "Rose Incense",  398 to "Luck Incense",  399 to "Pure Incense",
    // ── Misc items ───────────────────────────────────────────────────────
    400 to "Training Band", 401 to "Candy Box",
    // ── Misc items ───────────────────────────────────────────────────────
    402 to "Infinite Repel", 403 to "Iron Pill", 404 to "Dududunite",
    // ── Legendary masks ──────────────────────────────────────────────────
    405 to "Teal Mask",     406 to "Hearthflame Mask", 407 to "Wellspring Mask", 408 to "Cornerstone Mask",
    // ── Mega Stones and Gen 9 hold items ─────────────────────────────────
    409 to "Chimechite",    410 to "Crabominite",
    411 to "Ability Shield", 412 to "Clear Amulet", 413 to "Mirror Herb",
    // ── Gen 9 hold items ─────────────────────────────────────────────────
    414 to "Punching Glove", 415 to "Covert Cloak", 416 to "Loaded Dice",
    // ── Mega Stones and Fairy Feather ────────────────────────────────────
    417 to "Absolite Z",    418 to "Staraptite",    419 to "Fairy Feather",  420 to "Garchompite Z",
    421 to "Heatranite",    422 to "Darkranite",    423 to "Golurkite",      424 to "Meowsticite",
    425 to "Golisopite Y",  426 to "Magearnite",
    // ── Hold items and Mega Stones ───────────────────────────────────────
    427 to "Frost Orb",     428 to "Tactical Vest",  429 to "Booster Energy", 430 to "Swirly Glasses",
    431 to "Zeraorite",     432 to "Glimmoranite",  433 to "Tatsugirinite",  434 to "Baxcalibrite",
    // ── Eye of Ender and Mega Stones ─────────────────────────────────────
    435 to "Eye of Ender",  436 to "Floettite",     437 to "Skarmorite Y",   438 to "Froslassite Y",
    439 to "Scovillainite"
) }
