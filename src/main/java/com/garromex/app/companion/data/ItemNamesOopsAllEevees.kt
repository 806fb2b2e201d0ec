/*
 * Maps numeric item ids to short display names for this data set and hands the table out through
 * one public getter. The private map is built once and shared; the getter returns that same
 * instance on every call instead of making a new one or a copy. A caller looks up an id with get
 * and receives either the name or null when no entry has that key. Nothing here changes the table
 * at run time, so any new id or name must be added as an entry in the map literal.
 */
package com.garromex.app.companion.data

/**
 * Keys run in ascending order from 1 to 749 with 273 absent, so there are 748 entries and get(273)
 * yields null like any other unlisted id. Because mapOf keeps insertion order, iterating the map
 * visits ids in that ascending order. If a key were listed twice, mapOf would keep only the last
 * pair, and the earlier name would be lost without any error. Each name is at most 12 characters
 * long, which is why entries such as "Lumiose Gal.", "WeaknessPol." and "Ut. Umbrella" appear
 * shortened. Some values contain non-ASCII letters, as in "Poké Ball", so callers must not assume
 * plain ASCII.
 */
private val itemNamesOopsAllEevees = mapOf(
    1 to "Master Ball",
    2 to "Ultra Ball",
    3 to "Great Ball",
    4 to "Poké Ball",
    5 to "Safari Ball",
    6 to "Net Ball",
    7 to "Dive Ball",
    8 to "Nest Ball",
    9 to "Repeat Ball",
    10 to "Timer Ball",
    11 to "Luxury Ball",
    12 to "Premier Ball",
    13 to "Potion",
    14 to "Antidote",
    15 to "Burn Heal",
    16 to "Ice Heal",
    17 to "Awakening",
    18 to "Paralyz Heal",
    19 to "Full Restore",
    20 to "Max Potion",
    21 to "Hyper Potion",
    22 to "Super Potion",
    23 to "Full Heal",
    24 to "Revive",
    25 to "Max Revive",
    26 to "Fresh Water",
    27 to "Soda Pop",
    28 to "Lemonade",
    29 to "Veevee Milk",
    30 to "EnergyPowder",
    31 to "Energy Root",
    32 to "Heal Powder",
    33 to "Revival Herb",
    34 to "Ether",
    35 to "Max Ether",
    36 to "Elixir",
    37 to "Max Elixir",
    38 to "Lava Cookie",
    39 to "Blue Flute",
    40 to "Yellow Flute",
    41 to "Red Flute",
    42 to "Black Flute",
    43 to "White Flute",
    44 to "Berry Juice",
    45 to "Sacred Ash",
    46 to "Shoal Salt",
    47 to "Shoal Shell",
    48 to "Red Shard",
    49 to "Blue Shard",
    50 to "Yellow Shard",
    51 to "Green Shard",
    52 to "RageCandyBar",
    53 to "Old Gateau",
    54 to "Casteliacone",
    55 to "Lumiose Gal.",
    56 to "ShalourSable",
    57 to "MaxHPWing",
    58 to "MaxStrWing",
    59 to "MaxDefWing",
    60 to "MaxIntWing",
    61 to "MaxResWing",
    62 to "MaxSpeedWing",

    63 to "HP Up",
    64 to "Protein",
    65 to "Iron",
    66 to "Carbos",
    67 to "Calcium",
    68 to "Rare Candy",
    69 to "PP Up",
    70 to "Zinc",
    71 to "PP Max",
    72 to "Max Candy",
    73 to "Guard Spec.",
    74 to "Dire Hit",
    75 to "X Attack",
    76 to "X Defend",
    77 to "X Speed",
    78 to "X Accuracy",
    79 to "X Sp. Atk",
    80 to "Poké Doll",
    81 to "Fluffy Tail",
    82 to "Big Malasada",
    83 to "Super Repel",
    84 to "Max Repel",
    85 to "Escape Rope",
    86 to "Repel",
    87 to "Link Cable",
    88 to "Protector",
    89 to "Electirizer",
    90 to "Magmarizer",
    91 to "Dubious Disc",
    92 to "Reaper Cloth",

    93 to "Sun Stone",
    94 to "Moon Stone",
    95 to "Fire Stone",
    96 to "ThunderStone",
    97 to "Water Stone",
    98 to "Leaf Stone",
    99 to "Shiny Stone",
    100 to "Dusk Stone",
    101 to "Dawn Stone",
    102 to "Ice Stone",
    
    103 to "TinyMushroom",
    104 to "Big Mushroom",
    105 to "BalmMushroom",
    106 to "Pearl",
    107 to "Big Pearl",
    108 to "Stardust",
    109 to "Star Piece",
    110 to "Nugget",
    111 to "Heart Scale",
    112 to "Rare Bone",
    113 to "Pearl String",
    114 to "Comet Shard",
    115 to "Big Nugget",
    116 to "Honey",
    117 to "Pretty Wing",
    118 to "Oval Stone",
    119 to "Razor Claw",
    120 to "Razor Fang",
    
    121 to "Orange Mail",
    122 to "Harbor Mail",
    123 to "Glitter Mail",
    124 to "Mech Mail",
    125 to "Wood Mail",
    126 to "Wave Mail",
    127 to "Bead Mail",
    128 to "Shadow Mail",
    129 to "Tropic Mail",
    130 to "Dream Mail",
    131 to "Fab Mail",
    132 to "Retro Mail",
    
    133 to "Cheri Berry",
    134 to "Chesto Berry",
    135 to "Pecha Berry",
    136 to "Rawst Berry",
    137 to "Aspear Berry",
    138 to "Leppa Berry",
    139 to "Oran Berry",
    140 to "Persim Berry",
    141 to "Lum Berry",
    142 to "Sitrus Berry",
    143 to "Figy Berry",
    144 to "Wiki Berry",
    145 to "Mago Berry",
    146 to "Aguav Berry",
    147 to "Iapapa Berry",
    
    148 to "Razz Berry",
    149 to "Bluk Berry",
    150 to "Nanab Berry",
    151 to "Wepear Berry",
    152 to "Pinap Berry",
    
    153 to "Pomeg Berry",
    154 to "Kelpsy Berry",
    155 to "Qualot Berry",
    156 to "Hondew Berry",
    157 to "Grepa Berry",
    158 to "Tamato Berry",
    
    159 to "Cornn Berry",
    160 to "Magost Berry",
    161 to "Rabuta Berry",
    162 to "Nomel Berry",
    163 to "Spelon Berry",
    164 to "Pamtre Berry",
    165 to "Watmel Berry",
    166 to "Durin Berry",
    167 to "Belue Berry",
    
    168 to "Liechi Berry",
    169 to "Ganlon Berry",
    170 to "Salac Berry",
    171 to "Petaya Berry",
    172 to "Apicot Berry",
    173 to "Lansat Berry",
    174 to "Starf Berry",
    175 to "Enigma Berry",
    //Prism Scale
    176 to "Prism Scale",
    //Sachet
    177 to "Sachet",
    //Whip Dream
    178 to "Whip Dream",
    //BrightPowder
    179 to "BrightPowder",
    //White Herb
    180 to "White Herb",
    //Macho Brace
    181 to "Macho Brace",
    //Exp. Share
    182 to "Exp. Share",
    //Quick Claw
    183 to "Quick Claw",
    //Soothe Bell
    184 to "Soothe Bell",
    //Mental Herb
    185 to "Mental Herb",
    //Choice Band
    186 to "Choice Band",
    //King's Rock
    187 to "King's Rock",
    //SilverPowder
    188 to "SilverPowder",
    //Amulet Coin
    189 to "Amulet Coin",
    //Cleanse Tag
    190 to "Cleanse Tag",
    //Soul Dew
    191 to "Soul Dew",
    //DeepSeaTooth
    192 to "DeepSeaTooth",
    //DeepSeaScale
    193 to "DeepSeaScale",
    //Smoke Ball
    194 to "Smoke Ball",
    //Everstone
    195 to "Everstone",
    //Focus Band
    196 to "Focus Band",
    //Lucky Egg
    197 to "Lucky Egg",
    //Scope Lens
    198 to "Scope Lens",
    //Metal Coat
    199 to "Metal Coat",
    //Leftovers
    200 to "Leftovers",
    //Dragon Scale
    201 to "Dragon Scale",
    //Light Ball
    202 to "Light Ball",
    //Soft Sand
    203 to "Soft Sand",
    //Hard Stone
    204 to "Hard Stone",
    //Miracle Seed
    205 to "Miracle Seed",
    //BlackGlasses
    206 to "BlackGlasses",
    //Black Belt
    207 to "Black Belt",
    //Magnet
    208 to "Magnet",
    //Mystic Water
    209 to "Mystic Water",
    //Sharp Beak
    210 to "Sharp Beak",
    //Poison Barb
    211 to "Poison Barb",
    //Nevermeltice
    212 to "Nevermeltice",
    //Spell Tag
    213 to "Spell Tag",
    //TwistedSpoon
    214 to "TwistedSpoon",
    //Charcoal
    215 to "Charcoal",
    //Dragon Fang
    216 to "Dragon Fang",
    //Silk Scarf
    217 to "Silk Scarf",
    //Upgrade
    218 to "Upgrade",
    //Shell Bell
    219 to "Shell Bell",
    //Sea Incense
    220 to "Sea Incense",
    //Lax Incense
    221 to "Lax Incense",
    //Lucky Punch
    222 to "Lucky Punch",
    //Metal Powder
    223 to "Metal Powder",
    //Thick Club
    224 to "Thick Club",
    //Leek
    225 to "Leek",
    
    //CANDIES / SWEETS
    //Straw. Sweet
    226 to "Straw. Sweet",
    //Berry Sweet
    227 to "Berry Sweet",
    //Love Sweet
    228 to "Love Sweet",
    //Clover Sweet
    229 to "Clover Sweet",
    //Flower Sweet
    230 to "Flower Sweet",
    //Ribbon Sweet
    231 to "Ribbon Sweet",
    //Star Sweet
    232 to "Star Sweet",
    
    //Sweet Apple
    233 to "Sweet Apple",
    //Tart Apple
    234 to "Tart Apple",
    
    //Cracked Pot
    235 to "Cracked Pot",
    //Chipped Pot
    236 to "Chipped Pot",
    
    //Galar Cuff
    237 to "Galar Cuff",
    //Galar Wreath
    238 to "Galar Wreath",

// POKEBALLS
    239 to "Cherish Ball",
    240 to "Dusk Ball",
    241 to "Heal Ball",
    242 to "Quick Ball",
    243 to "Fast Ball",
    244 to "Level Ball",
    245 to "Lure Ball",
    246 to "Heavy Ball",
    247 to "Love Ball",
    248 to "Friend Ball",
    249 to "Moon Ball",
    250 to "Sport Ball",
    251 to "Beast Ball",
    252 to "Dream Ball",

    //GS Ball
    253 to "GS Ball",

    //FLAG SCARVES
    //Enby Scarf
    254 to "Enby Scarf",
    //BI Scarf
    255 to "Bi Scarf",
    //Trans Scarf
    256 to "Trans Scarf",
    //Ace Scarf
    257 to "Ace Scarf",
    //Les. Scarf
    258 to "Les. Scarf",

    259 to "Mach Bike",

    
    260 to "Coin Case",
    261 to "Itemfinder",


    262 to "Old Rod",
    263 to "Good Rod",
    264 to "Super Rod",
    265 to "S.S. Ticket",

    266 to "Contest Pass",
    267 to "Z-Power Ring",
    268 to "Wailmer Pail",
    269 to "Devon Goods",
    270 to "Soot Sack",
    271 to "Basement Key",
    272 to "Acro Bike",


    274 to "Letter",
    275 to "Eon Ticket",
    276 to "Red Orb",
    277 to "Blue Orb",
    278 to "Scanner",
    279 to "Go-Goggles",
    280 to "Meteorite",
    281 to "RM. 1 Key",
    282 to "RM. 2 Key",
    283 to "RM. 4 Key",
    284 to "RM. 6 Key",
    285 to "Storage Key",
    286 to "Root Fossil",
    287 to "Claw Fossil",
    288 to "Devon Scope",
    
    289 to "TM01",
    290 to "TM02",
    291 to "TM03",
    292 to "TM04",
    293 to "TM05",
    294 to "TM06",
    295 to "TM07",
    296 to "TM08",
    297 to "TM09",
    298 to "TM10",
    299 to "TM11",
    300 to "TM12",
    301 to "TM13",
    302 to "TM14",
    303 to "TM15",
    304 to "TM16",
    305 to "TM17",
    306 to "TM18",
    307 to "TM19",
    308 to "TM20",
    309 to "TM21",
    310 to "TM22",
    311 to "TM23",
    312 to "TM24",
    313 to "TM25",
    314 to "TM26",
    315 to "TM27",
    316 to "TM28",
    317 to "TM29",
    318 to "TM30",
    319 to "TM31",
    320 to "TM32",
    321 to "TM33",
    322 to "TM34",
    323 to "TM35",
    324 to "TM36",
    325 to "TM37",
    326 to "TM38",
    327 to "TM39",
    328 to "TM40",
    329 to "TM41",
    330 to "TM42",
    331 to "TM43",
    332 to "TM44",
    333 to "TM45",
    334 to "TM46",
    335 to "TM47",
    336 to "TM48",
    337 to "TM49",
    338 to "TM50",
    
    339 to "HM01",
    340 to "HM02",
    341 to "HM03",
    342 to "HM04",
    343 to "HM05",
    344 to "HM06",
    345 to "HM07",
    346 to "HM08",
    
    347 to "Dynamax Band",
    //Key Items
    348 to "Gold Teeth",
    349 to "Oak's Parcel",
    350 to "Poké Flute",
    351 to "Secret Key",
    352 to "Bike Voucher",
    353 to "Mega Ring",
    354 to "Old Amber",
    355 to "Card Key",
    356 to "Lift Key",
    
    357 to "Helix Fossil",
    358 to "Dome Fossil",
    359 to "Silph Scope",
    360 to "Bicycle",
    361 to "Town Map",
    362 to "VS Seeker",
    363 to "Fame Checker",
    364 to "TM Case",
    365 to "Berry Pouch",
    366 to "Teachy TV",
    367 to "Tri-Pass",
    368 to "Rainbow Pass",
    369 to "Tea?",
    
    370 to "MysticTicket",
    371 to "AuroraTicket",
    
    //Powder Jar
    372 to "Powder Jar",
    //Ruby
    373 to "Ruby",
    //Sapphire
    374 to "Sapphire",

    375 to "-DONT USE-",
    
    376 to "TM51",
    377 to "TM52",
    378 to "TM53",
    379 to "TM54",
    380 to "TM55",
    381 to "TM56",
    382 to "TM57",
    383 to "TM58",
    384 to "TM59",
    385 to "TM60",
    386 to "TM61",
    387 to "TM62",
    388 to "TM63",
    389 to "TM64",
    390 to "TM65",
    391 to "TM66",
    392 to "TM67",
    393 to "TM68",
    394 to "TM69",
    395 to "TM70",
    396 to "TM71",
    397 to "TM72",
    398 to "TM73",
    399 to "TM74",
    400 to "TM75",
    401 to "TM76",
    402 to "TM77",
    403 to "TM78",
    404 to "TM79",
    405 to "TM80",
    406 to "TM81",
    407 to "TM82",
    408 to "TM83",
    409 to "TM84",
    410 to "TM85",
    411 to "TM86",
    412 to "TM87",
    413 to "TM88",
    414 to "TM89",
    415 to "TM90",
    416 to "TM91",
    417 to "TM92",
    418 to "TM93",
    419 to "TM94",
    420 to "TM95",
    421 to "TM96",
    422 to "TM97",
    423 to "TM98",
    424 to "TM99",
    425 to "TM100",

    426 to "TM101",
    427 to "TM102",
    428 to "TM103",
    429 to "TM104",
    430 to "TM105",
    431 to "TM106",
    432 to "TM107",
    433 to "TM108",
    434 to "TM109",
    435 to "TM110",
    436 to "TM111",
    437 to "TM112",
    438 to "TM113",
    439 to "TM114",
    440 to "TM115",
    441 to "TM116",
    442 to "TM117",
    443 to "TM118",
    444 to "TM119",
    445 to "TM120",

//BERRIES
    446 to "Occa Berry",
    447 to "Passho Berry",
    448 to "Wacan Berry",
    449 to "Rindo Berry",
    450 to "Yache Berry",
    451 to "Chople Berry",
    452 to "Kebia Berry",
    453 to "Shuca Berry",
    454 to "Coba Berry",
    455 to "Payapa Berry",
    456 to "Tanga Berry",
    457 to "Charti Berry",
    458 to "Kasib Berry",
    459 to "Haban Berry",
    460 to "Colbur Berry",
    461 to "Babiri Berry",
    462 to "Chilan Berry",
    463 to "Micle Berry",
    464 to "Custap Berry",
    465 to "Jacoba Berry",
    466 to "Rowap Berry",
    467 to "Roseli Berry",
    468 to "Kee Berry",
    469 to "Marang Berry",
    470 to "Oval Charm",
    471 to "Shiny Charm",
    472 to "Rainbow Wing",
    473 to "Silver Wing",
    474 to "Magma Stone",
    475 to "Light Stone",
    476 to "Dark Stone",
//LEGENDS
    477 to "Sun Flute",
    478 to "Moon Flute", 
    479 to "Gracidea",
    480 to "DNA Splicers",
    481 to "Reveal Glass",
    482 to "PrisonBottle",
    483 to "N-Solarizer",
    484 to "N-Lunarizer",
    485 to "Rusty Sword",
    486 to "Rusty Shield",
    487 to "Adamant Orb",
    488 to "Lustrous Orb",
    489 to "Griseous Orb",
//ARCEUS PLATES
    490 to "Fist Plate",
    491 to "Sky Plate",
    492 to "Toxic Plate",
    493 to "Earth Plate",
    494 to "Stone Plate",
    495 to "Insect Plate",
    496 to "Spooky Plate",
    497 to "Iron Plate",
    498 to "Flame Plate",
    499 to "Splash Plate",
    500 to "Meadow Plate",
    501 to "Zap Plate",
    502 to "Mind Plate",
    503 to "Icicle Plate",
    504 to "Draco Plate",
    505 to "Dread Plate",
    506 to "Pixie Plate",
//SILVALLY MEMORIES
    507 to "Fight Mem.",
    508 to "Flying Mem.", 
    509 to "Poison Mem.",
    510 to "Ground Mem.",
    511 to "Rock Mem.",
    512 to "Bug Mem.",
    513 to "Ghost Mem.",
    514 to "Steel Mem.",
    515 to "Fire Mem.",
    516 to "Water Mem.",
    517 to "Grass Mem.",
    518 to "Electr Mem.",
    519 to "Psychic Mem.",
    520 to "Ice Mem.",
    521 to "Dragon Mem.",
    522 to "Dark Mem.",
    523 to "Fairy Mem.",
//DRIVES
    524 to "Burn Drive",
    525 to "Douse Drive",
    526 to "Shock Drive",
    527 to "Chill Drive",
//NECTARS
    528 to "Red Nectar",
    529 to "YellowNectar",
    530 to "Pink Nectar",
    531 to "PurpleNectar",
    532 to "Necrozium Z",
//MEGA STONES
    533 to "Venusaurite",
    534 to "CharzarditeX",
    535 to "CharzarditeY",
    536 to "Blastoisnite",
    537 to "Beedrillite",
    538 to "Pidgeotite",
    539 to "Alakazite",
    540 to "Slowbronite",
    541 to "Gengarite",
    542 to "Kangaskanite",
    543 to "Pinsirite",
    544 to "Gyaradosite",
    545 to "Aerodactlite",
    546 to "MewtwoniteX",
    547 to "MewtwoniteY",
    548 to "Ampharosite",
    549 to "Steelixite",
    550 to "Scizorite",
    551 to "Heracronite",
    552 to "Houndoomnite",
    553 to "Tyranitarite",
    554 to "Sceptilite",
    555 to "Blazikenite",
    556 to "Swampertite",
    557 to "Gardevoirite",
    558 to "Sablenite",
    559 to "Mawilite",
    560 to "Aggronite",
    561 to "Medichamite",
    562 to "Manectite",
    563 to "Sharpedonite",
    564 to "Cameruptite",
    565 to "Altarianite",
    566 to "Banettite",
    567 to "Absolite",
    568 to "Glalitite",
    569 to "Salamencite",
    570 to "Metagrossite",
    571 to "Latiasite",
    572 to "Latiosite",
    573 to "Lopunnite",
    574 to "Garchompite",
    575 to "Lucarionite",
    576 to "Abomasite",
    577 to "Galladite",
    578 to "Audinite",
    579 to "Diancite",
//UNIFORM Z CRYSTALS
    580 to "Normalium Z",
    581 to "Fightinium Z",
    582 to "Flyinium Z",
    583 to "Poisonium Z",
    584 to "Groundium Z",
    585 to "Rockium Z",
    586 to "Buginium Z",
    587 to "Ghostium Z",
    588 to "Steelium Z",
    589 to "Firium Z",
    590 to "Waterium Z",
    591 to "Grassium Z",
    592 to "Electrium Z",
    593 to "Psychium Z",
    594 to "Icium Z",
    595 to "Dragonium Z",
    596 to "Darkinium Z",
    597 to "Fairium Z",
//SIGNATURE Z CRYSTALS
    598 to "Alorichium Z",
    599 to "Decidium Z",
    600 to "Eevium Z",
    601 to "Incinium Z",
    602 to "Kommonium Z",
    603 to "Lunalium Z",
    604 to "Lycanium Z",
    605 to "Marshadium Z",
    606 to "Mewnium Z",
    607 to "Mimikium Z",
    608 to "Pikanium Z",
    609 to "Pikshunium Z",
    610 to "Primarium Z",
    611 to "Snorlium Z",
    612 to "Solganium Z",
    613 to "Tapunium Z",
//APRICORNS
    614 to "Blk Apricorn",
    615 to "Blu Apricorn",
    616 to "Grn Apricorn",
    617 to "Pnk Apricorn",
    618 to "Red Apricorn",
    619 to "Wht Apricorn",
    620 to "Ylw Apricorn",
    621 to "Relic Copper",
    622 to "Relic Silver",
    623 to "Relic Gold",
    624 to "Relic Vase",
    625 to "Relic Band",
    626 to "Relic Statue",
    627 to "Relic Crown",
//FOSSILS
    628 to "Skull Fossil",
    629 to "Armor Fossil",
    630 to "Cover Fossil",
    631 to "Plume Fossil",
    632 to "Jaw Fossil",
    633 to "Sail Fossil",
    634 to "Bird Fossil",
    635 to "Fish Fossil",
    636 to "Drake Fossil",
    637 to "Dino Fossil",
    638 to "Odd Keystone",
    639 to "Bottle Cap",
    640 to "G.Bottle Cap",
    641 to "Wish Piece",
//POWER ITEMS (STAT UP)
    642 to "Power Bracer",
    643 to "Power Belt",
    644 to "Power Lens",
    645 to "Power Band",
    646 to "Power Anklet",
    647 to "Power Weight",
//INCENSE
    648 to "Luck Incense",
    649 to "Full Incense",
    650 to "Odd Incense",
    651 to "Pure Incense",
    652 to "Rock Incense",
    653 to "Rose Incense",
    654 to "Wave Incense",
//GEMS
    655 to "Normal Gem",
    656 to "Fighting Gem",
    657 to "Flying Gem",
    658 to "Poison Gem",
    659 to "Ground Gem",
    660 to "Rock Gem",
    661 to "Bug Gem",
    662 to "Ghost Gem",
    663 to "Steel Gem",
    664 to "Fire Gem",
    665 to "Water Gem",
    666 to "Grass Gem",
    667 to "Electric Gem",
    668 to "Psychic Gem",
    669 to "Ice Gem",
    670 to "Dragon Gem",
    671 to "Dark Gem",
    672 to "Fairy Gem",
//BATTLE HOLDS
      //Wide Lens
    673 to "Wide Lens",
      //Muscle Band
    674 to "Muscle Band",
      //Wise Glasses
    675 to "Wise Glasses",
      //Expert Belt
    676 to "Expert Belt",
      //Light Clay
    677 to "Light Clay",
      //Life Orb
    678 to "Life Orb",
      //Power Herb
    679 to "Power Herb",
      //Toxic Orb
    680 to "Toxic Orb",
      //Flame Orb
    681 to "Flame Orb",
      //Quick Powder
    682 to "Quick Powder",
      //Focus Sash
    683 to "Focus Sash",
      //Zoom Lens
    684 to "Zoom Lens",
      //Metronome
    685 to "Metronome",
      //Iron Ball
    686 to "Iron Ball",
      //Lagging Tail
    687 to "Lagging Tail",
      //Destiny Knot
    688 to "Destiny Knot",
      //Black Sludge
    689 to "Black Sludge",
      //Icy Rock
    690 to "Icy Rock",
      //Smooth Rock
    691 to "Smooth Rock",
      //Heat Rock
    692 to "Heat Rock",
      //Damp Rock
    693 to "Damp Rock",
      //Grip Claw
    694 to "Grip Claw",
      //Choice Scarf
    695 to "Choice Scarf",
      //Choice Specs
    696 to "Choice Specs",
      //Sticky Barb
    697 to "Sticky Barb",
      //Shed Shell
    698 to "Shed Shell",
      //Big Root
    699 to "Big Root",
      //Eviolite
    700 to "Eviolite",
      //Float Stone
    701 to "Float Stone",
      //Rocky Helmet
    702 to "Rocky Helmet",
      //Air Balloon
    703 to "Air Balloon",
      //Red Card
    704 to "Red Card",
      //Ring Target
    705 to "Ring Target",
      //Binding Band
    706 to "Binding Band",
      //Absorb Bulb
    707 to "Absorb Bulb",
      //Cell Battery
    708 to "Cell Battery",
      //Eject Button
    709 to "Eject Button",
      //Weakness Policy
    710 to "WeaknessPol.",
      //Assault Vest
    711 to "Assault Vest",
      //Luminous Moss
    712 to "LuminousMoss",
      //Snowball
    713 to "Snowball",
      //Safe Goggles
    714 to "Safe Goggles",
      //Adrenal Orb
    715 to "Adrenal Orb",
      //Terrain Extender
    716 to "Terrain Ext.",
      //Protective Pads
    717 to "Protect Pads",
      //Electric Seed
    718 to "Electr. Seed",
      //Grassy Seed
    719 to "Grassy Seed",
      //Misty Seed
    720 to "Misty Seed",
      //Psychic Seed
    721 to "Psychic Seed",
      //Eject Pack
    722 to "Eject Pack",
      //RoomService
    723 to "Room Service",
      //Blunder Policy
    724 to "Blunder Pol.",
      //Heavy-Duty Boots
    725 to "HeavyDBoots",
      //Utility Umbrella
    726 to "Ut. Umbrella",
      //Throat Spray
    727 to "Throat Spray",
      //Ability Pill
    728 to "Ability Pill",
      //Ability Patch
    729 to "AbilityPatch",
      //Fairy Feather
    730 to "FairyFeather",
    731 to "Pure Stone",
    732 to "Power Stone",
    733 to "Cloud Stone",
    734 to "Toxic Stone",
    735 to "Sand Stone",
    736 to "Brick",
    737 to "Hive Stone",
    738 to "Ironic Stone",
    739 to "Dragon Stone",
    740 to "Gay Scarf",
    741 to "Red Hat",
    742 to "Leaf Hat",
    743 to "Eeveestrogen",
    744 to "OrganicRepel",
    745 to "Eeveesterone",
    746 to "Extr EvoMilk",
//OTHERS
    747 to "Music Player",
    748 to "Rainbow Mint",
    749 to "Type Deck",
)

/**
 * Returns the shared map itself through the read-only Map type, so every caller sees the same
 * entries and cannot add or remove any through this reference. Looking up an id with no entry,
 * such as 0, 273 or 750, gives null from get, so callers need a fallback such as getOrDefault or
 * an elvis default.
 */
fun getItemNamesOopsAllEevees(): Map<Int, String> = itemNamesOopsAllEevees
