/*
 * Defines two lazily built, read-only lookup tables that map an integer move number to a MoveInfo
 * holding a display name, a small integer type code and a further integer value. The first table
 * covers every key from 1 to 255 with no gaps; the second holds 12 alternate entries under keys
 * that also exist in the first. Neither table depends on the other or on any call order, and both
 * are top-level values shared by every caller. A lookup with a key outside a table's key set, such
 * as 0 or 256, returns null from get, so callers must handle the missing case.
 */
package com.garromex.app.companion.data

/**
 * Move database for Pokémon Polished Crystal.
 */
val moveDataPolishedCrystal: Map<Int, MoveInfo> by lazy {
    // Keys run from 1 to 255 in order, each listed once; mapOf keeps the last pair for a repeated
    // key, so a duplicated number here would silently drop the earlier entry. The trailing
    // comments tie each type code to a name: 0 Normal, 1 Fighting, 2 Flying, 3 Poison, 4 Ground, 5
    // Rock, 6 Bug, 7 Ghost, 8 Steel, 9 Fire, 10 Water, 11 Grass, 12 Electric, 13 Psychic, 14 Ice,
    // 15 Dragon, 16 Dark, 17 Fairy and 18 Unknown. The codes used run from 0 to 18. Some names are
    // spelled in shortened forms such as "DazzlinGleam" and "DrainingKiss". Any lookup code that
    // matches on these exact strings must match the spelling used here.
    mapOf(
        1 to MoveInfo("Acrobatics", 2, 55),        // Flying
        2 to MoveInfo("Karate Chop", 1, 50),       // Fighting
        3 to MoveInfo("DoubleSlap", 0, 15),      // Normal
        4 to MoveInfo("Aerial Ace", 2, 60),        // Flying
        5 to MoveInfo("Dragon Claw", 15, 80),       // Dragon
        6 to MoveInfo("Pay Day", 0, 40),           // Normal
        7 to MoveInfo("Fire Punch", 9, 75),        // Fire
        8 to MoveInfo("Ice Punch", 14, 75),        // Ice
        9 to MoveInfo("ThunderPunch", 12, 75),     // Electric
        10 to MoveInfo("Scratch", 0, 40),         // Normal
        11 to MoveInfo("X-Scissor", 6, 80),        // Bug
        12 to MoveInfo("Night Slash", 16, 70),     // Dark
        13 to MoveInfo("Air Slash", 2, 75),        // Flying
        14 to MoveInfo("Swords Dance", 0, 0),     // Normal
        15 to MoveInfo("Cut", 8, 60),             // Steel
        16 to MoveInfo("Gust", 2, 40),             // Flying
        17 to MoveInfo("Wing Attack", 2, 60),      // Flying
        18 to MoveInfo("Sucker Punch", 16, 70),    // Dark
        19 to MoveInfo("Fly", 2, 90),              // Flying
        20 to MoveInfo("DazzlinGleam", 17, 80),    // Fairy
        21 to MoveInfo("Volt Switch", 12, 70),     // Electric
        22 to MoveInfo("Vine Whip", 11, 45),       // Grass
        23 to MoveInfo("Stomp", 0, 65),            // Normal
        24 to MoveInfo("Double Kick", 1, 30),      // Fighting
        25 to MoveInfo("Flare Blitz", 9, 120),     // Fire
        26 to MoveInfo("Stone Edge", 5, 100),      // Rock
        27 to MoveInfo("Focus Blast", 1, 120),     // Fighting
        28 to MoveInfo("Toxic Spikes", 3, 0),      // Poison
        29 to MoveInfo("Headbutt", 0, 70),         // Normal
        30 to MoveInfo("Horn Attack", 0, 65),      // Normal
        31 to MoveInfo("Trick", 13, 0),            // Psychic
        32 to MoveInfo("Hex", 7, 65),              // Ghost
        33 to MoveInfo("Tackle", 0, 40),           // Normal
        34 to MoveInfo("Body Slam", 0, 85),        // Normal
        35 to MoveInfo("Wrap", 0, 15),             // Normal
        36 to MoveInfo("Take Down", 0, 90),        // Normal
        37 to MoveInfo("Thrash", 0, 120),          // Normal
        38 to MoveInfo("Double-Edge", 0, 120),     // Normal
        39 to MoveInfo("Hail", 14, 0),             // Ice
        40 to MoveInfo("Poison Sting", 3, 15),     // Poison
        41 to MoveInfo("U-turn", 6, 70),          // Bug
        42 to MoveInfo("Pin Missile", 6, 25),      // Bug
        43 to MoveInfo("Leer", 0, 0),             // Normal
        44 to MoveInfo("Bite", 16, 60),           // Dark
        45 to MoveInfo("Growl", 0, 0),            // Normal
        46 to MoveInfo("Roar", 0, 0),             // Normal
        47 to MoveInfo("Sing", 0, 0),             // Normal
        48 to MoveInfo("Supersonic", 0, 0),       // Normal
        49 to MoveInfo("Sonic Boom", 0, 20),      // Normal
        50 to MoveInfo("Disable", 0, 0),          // Normal
        51 to MoveInfo("Acid", 3, 40),            // Poison
        52 to MoveInfo("Ember", 9, 40),           // Fire
        53 to MoveInfo("Flamethrower", 9, 90),     // Fire
        54 to MoveInfo("Calm Mind", 13, 0),       // Psychic
        55 to MoveInfo("Water Gun", 10, 40),       // Water
        56 to MoveInfo("Hydro Pump", 10, 110),     // Water
        57 to MoveInfo("Surf", 10, 90),            // Water
        58 to MoveInfo("Ice Beam", 14, 90),        // Ice
        59 to MoveInfo("Blizzard", 14, 110),       // Ice
        60 to MoveInfo("Psybeam", 13, 65),         // Psychic
        61 to MoveInfo("Bubble Beam", 10, 65),     // Water
        62 to MoveInfo("Aurora Beam", 14, 65),     // Ice
        63 to MoveInfo("Hyper Beam", 0, 150),      // Normal
        64 to MoveInfo("Peck", 2, 35),             // Flying
        65 to MoveInfo("Drill Peck", 2, 80),       // Flying
        66 to MoveInfo("Close Combat", 1, 120),    // Fighting
        67 to MoveInfo("Low Kick", 1, 1),         // Fighting
        68 to MoveInfo("Counter", 1, 1),          // Fighting
        69 to MoveInfo("Seismic Toss", 1, 1),     // Fighting
        70 to MoveInfo("Strength", 1, 80),        // Fighting
        71 to MoveInfo("Absorb", 11, 20),         // Grass
        72 to MoveInfo("Mega Drain", 11, 40),      // Grass
        73 to MoveInfo("Leech Seed", 11, 0),      // Grass
        74 to MoveInfo("Growth", 0, 0),           // Normal
        75 to MoveInfo("Razor Leaf", 11, 55),      // Grass
        76 to MoveInfo("Solar Beam", 11, 120),     // Grass
        77 to MoveInfo("PoisonPowder", 3, 0),     // Poison
        78 to MoveInfo("Stun Spore", 11, 0),      // Grass
        79 to MoveInfo("Sleep Powder", 11, 0),    // Grass
        80 to MoveInfo("Petal Dance", 11, 120),   // Grass
        81 to MoveInfo("String Shot", 6, 0),      // Bug
        82 to MoveInfo("Dragon Rage", 15, 40),    // Dragon
        83 to MoveInfo("Fire Spin", 9, 40),       // Fire
        84 to MoveInfo("ThunderShock", 12, 40),    // Electric
        85 to MoveInfo("Thunderbolt", 12, 90),     // Electric
        86 to MoveInfo("Thunder Wave", 12, 0),    // Electric
        87 to MoveInfo("Thunder", 12, 110),        // Electric
        88 to MoveInfo("Rock Throw", 5, 50),       // Rock
        89 to MoveInfo("Earthquake", 4, 100),       // Ground
        90 to MoveInfo("Avalanche", 14, 60),       // Ice
        91 to MoveInfo("Dig", 4, 90),              // Ground
        92 to MoveInfo("Toxic", 3, 0),           // Poison
        93 to MoveInfo("Confusion", 13, 50),      // Psychic
        94 to MoveInfo("Psychic", 13, 90),        // Psychic
        95 to MoveInfo("Hypnosis", 13, 0),        // Psychic
        96 to MoveInfo("Hone Claws", 16, 0),      // Dark
        97 to MoveInfo("Agility", 13, 0),         // Psychic
        98 to MoveInfo("Quick Attack", 0, 40),    // Normal
        99 to MoveInfo("Rage", 0, 20),            // Normal
        100 to MoveInfo("Teleport", 13, 0),        // Psychic
        101 to MoveInfo("Night Shade", 7, 1),      // Ghost
        102 to MoveInfo("Dragon Pulse", 15, 85),   // Dragon
        103 to MoveInfo("Screech", 0, 0),         // Normal
        104 to MoveInfo("Double Team", 0, 0),     // Normal
        105 to MoveInfo("Recover", 0, 0),         // Normal
        106 to MoveInfo("Rock Blast", 5, 25),      // Rock
        107 to MoveInfo("Minimize", 0, 0),        // Normal
        108 to MoveInfo("Smokescreen", 0, 0),     // Normal
        109 to MoveInfo("Confuse Ray", 7, 0),      // Ghost
        110 to MoveInfo("Aqua Tail", 10, 90),      // Water
        111 to MoveInfo("Defense Curl", 0, 0),    // Normal
        112 to MoveInfo("Barrier", 13, 0),         // Psychic
        113 to MoveInfo("Light Screen", 13, 0),  // Psychic
        114 to MoveInfo("Haze", 14, 0),            // Ice
        115 to MoveInfo("Reflect", 13, 0),         // Psychic
        116 to MoveInfo("Focus Energy", 0, 0),    // Normal
        117 to MoveInfo("Flash Cannon", 8, 80),  // Steel
        118 to MoveInfo("Metronome", 18, 0),      // Unknown
        119 to MoveInfo("Scald", 10, 70),          // Water
        120 to MoveInfo("Trick Room", 13, 0),     // Psychic
        121 to MoveInfo("Skill Swap", 13, 0),     // Psychic
        122 to MoveInfo("Lick", 7, 30),         // Ghost
        123 to MoveInfo("Gunk Shot", 3, 120),     // Poison
        124 to MoveInfo("Venoshock", 3, 65),    // Poison
        125 to MoveInfo("Earth Power", 4, 90),   // Ground
        126 to MoveInfo("Fire Blast", 9, 110),     // Fire
        127 to MoveInfo("Waterfall", 10, 80),      // Water
        128 to MoveInfo("Icicle Crash", 14, 85),  // Ice
        129 to MoveInfo("Swift", 0, 60),         // Normal
        130 to MoveInfo("Iron Head", 8, 80),      // Steel
        131 to MoveInfo("Icicle Spear", 14, 25),   // Ice
        132 to MoveInfo("Bulldoze", 4, 60),      // Ground
        133 to MoveInfo("Amnesia", 13, 0),        // Psychic
        134 to MoveInfo("Roost", 2, 0),          // Flying
        135 to MoveInfo("Fresh Snack", 0, 0),    // Normal
        136 to MoveInfo("Hi Jump Kick", 1, 130),  // Fighting
        137 to MoveInfo("Glare", 0, 0),          // Normal
        138 to MoveInfo("Dream Eater", 13, 100),  // Psychic
        139 to MoveInfo("Poison Jab", 3, 80),      // Poison
        140 to MoveInfo("Bullet Punch", 8, 40),    // Steel
        141 to MoveInfo("Leech Life", 6, 80),      // Bug
        142 to MoveInfo("DrainingKiss", 17, 50), // Fairy
        143 to MoveInfo("Brave Bird", 2, 120),     // Flying
        144 to MoveInfo("Transform", 0, 0),     // Normal
        145 to MoveInfo("Water Pulse", 10, 60),    // Water
        146 to MoveInfo("Dizzy Punch", 0, 70),    // Normal
        147 to MoveInfo("Spore", 11, 0),        // Grass
        148 to MoveInfo("Flash", 0, 0),          // Normal
        149 to MoveInfo("Extrasensory", 13, 80),// Psychic
        150 to MoveInfo("Splash", 0, 0),          // Normal
        151 to MoveInfo("Dragon Dance", 15, 0),   // Dragon
        152 to MoveInfo("Crabhammer", 10, 100),    // Water
        153 to MoveInfo("Explosion", 0, 250),    // Normal
        154 to MoveInfo("Fury Strikes", 0, 20),    // Normal
        155 to MoveInfo("Bonemerang", 4, 50),      // Ground
        156 to MoveInfo("Rest", 13, 0),           // Psychic
        157 to MoveInfo("Rock Slide", 5, 75),      // Rock
        158 to MoveInfo("Hyper Fang", 0, 80),    // Normal
        159 to MoveInfo("Bulk Up", 1, 0),         // Fighting
        160 to MoveInfo("Conversion", 0, 0),     // Normal
        161 to MoveInfo("Tri Attack", 0, 80),     // Normal
        162 to MoveInfo("Super Fang", 0, 1),    // Normal
        163 to MoveInfo("Slash", 0, 70),          // Normal
        164 to MoveInfo("Substitute", 0, 0),    // Normal
        165 to MoveInfo("Giga Impact", 0, 150),  // Normal
        166 to MoveInfo("Sketch", 0, 0),        // Normal
        167 to MoveInfo("Drain Punch", 1, 75),    // Fighting
        168 to MoveInfo("Thief", 16, 60),          // Dark
        169 to MoveInfo("Will-O-Wisp", 9, 0),     // Fire
        170 to MoveInfo("Zen Headbutt", 13, 80),// Psychic
        171 to MoveInfo("Facade", 0, 70),        // Normal
        172 to MoveInfo("Flame Charge", 9, 50),   // Fire
        173 to MoveInfo("Hyper Voice", 0, 90),   // Normal
        174 to MoveInfo("Curse", 7, 0),         // Ghost
        175 to MoveInfo("Gyro Ball", 8, 1),     // Steel
        176 to MoveInfo("Energy Ball", 11, 90),   // Grass
        177 to MoveInfo("Aeroblast", 2, 100),    // Flying
        178 to MoveInfo("Seed Bomb", 11, 80),      // Grass
        179 to MoveInfo("Reversal", 1, 1),      // Fighting
        180 to MoveInfo("Astonish", 7, 30),      // Ghost
        181 to MoveInfo("Ice Shard", 14, 40),      // Ice
        182 to MoveInfo("Protect", 0, 0),        // Normal
        183 to MoveInfo("Mach Punch", 1, 40),   // Fighting
        184 to MoveInfo("Scary Face", 0, 0),    // Normal
        185 to MoveInfo("Feint Attack", 16, 60),   // Dark
        186 to MoveInfo("Sweet Kiss", 17, 0),    // Fairy
        187 to MoveInfo("Belly Drum", 0, 0),     // Normal
        188 to MoveInfo("Sludge Bomb", 3, 90),      // Poison
        189 to MoveInfo("Mud-Slap", 4, 20),        // Ground
        190 to MoveInfo("Octazooka", 10, 75),      // Water
        191 to MoveInfo("Spikes", 4, 0),         // Ground
        192 to MoveInfo("Zap Cannon", 12, 120),    // Electric
        193 to MoveInfo("Foresight", 0, 0),     // Normal
        194 to MoveInfo("Destiny Bond", 7, 0),     // Ghost
        195 to MoveInfo("Perish Song", 0, 0),  // Normal
        196 to MoveInfo("Icy Wind", 14, 55),       // Ice
        197 to MoveInfo("Power Gem", 5, 80),       // Rock
        198 to MoveInfo("Wild Charge", 12, 90),   // Electric
        199 to MoveInfo("Power Whip", 11, 120),   // Grass
        200 to MoveInfo("Outrage", 15, 120),       // Dragon
        201 to MoveInfo("Sandstorm", 5, 0),      // Rock
        202 to MoveInfo("Giga Drain", 11, 75),     // Grass
        203 to MoveInfo("Endure", 0, 0),       // Normal
        204 to MoveInfo("Charm", 17, 0),       // Fairy
        205 to MoveInfo("Rollout", 5, 30),         // Rock
        206 to MoveInfo("False Swipe", 0, 40),  // Normal
        207 to MoveInfo("Swagger", 0, 0),       // Normal
        208 to MoveInfo("Shell Smash", 0, 0),   // Normal
        209 to MoveInfo("Spark", 12, 65),          // Electric
        210 to MoveInfo("Bug Bite", 6, 60),       // Bug
        211 to MoveInfo("Steel Wing", 8, 70),   // Steel
        212 to MoveInfo("Mean Look", 0, 0),      // Normal
        213 to MoveInfo("Attract", 0, 0),        // Normal
        214 to MoveInfo("Sleep Talk", 0, 0),      // Normal
        215 to MoveInfo("Heal Bell", 0, 0),       // Normal
        216 to MoveInfo("Return", 0, 1),        // Normal
        217 to MoveInfo("Psystrike", 13, 100),    // Psychic
        218 to MoveInfo("Bug Buzz", 6, 90),       // Bug
        219 to MoveInfo("Safeguard", 0, 0),      // Normal
        220 to MoveInfo("Pain Split", 7, 0),       // Ghost
        221 to MoveInfo("Sacred Fire", 9, 100),    // Fire
        222 to MoveInfo("Magnitude", 4, 1),     // Ground
        223 to MoveInfo("DynamicPunch", 1, 100),   // Fighting
        224 to MoveInfo("Megahorn", 6, 120),      // Bug
        225 to MoveInfo("DragonBreath", 15, 60),  // Dragon
        226 to MoveInfo("Baton Pass", 0, 0),     // Normal
        227 to MoveInfo("Encore", 0, 0),       // Normal
        228 to MoveInfo("Pursuit", 16, 40),        // Dark
        229 to MoveInfo("Rapid Spin", 0, 50),      // Normal
        230 to MoveInfo("Shadow Claw", 7, 70),     // Ghost
        231 to MoveInfo("Iron Tail", 8, 100),    // Steel
        232 to MoveInfo("Metal Claw", 8, 50),      // Steel
        233 to MoveInfo("Aura Sphere", 1, 80),     // Fighting
        234 to MoveInfo("HealingLight", 0, 0), // Normal
        235 to MoveInfo("Hurricane", 2, 110),      // Flying
        236 to MoveInfo("Knock Off", 16, 65),      // Dark
        237 to MoveInfo("Hidden Power", 18, 70),  // Unknown
        238 to MoveInfo("Cross Chop", 1, 100),   // Fighting
        239 to MoveInfo("Aqua Jet", 10, 40),   // Water
        240 to MoveInfo("Rain Dance", 10, 0),      // Water
        241 to MoveInfo("Sunny Day", 9, 0),      // Fire
        242 to MoveInfo("Crunch", 16, 80),         // Dark
        243 to MoveInfo("Mirror Coat", 13, 1),    // Psychic
        244 to MoveInfo("Nasty Plot", 16, 0),   // Dark
        245 to MoveInfo("ExtremeSpeed", 0, 80), // Normal
        246 to MoveInfo("AncientPower", 5, 60),    // Rock
        247 to MoveInfo("Shadow Ball", 7, 80),  // Ghost
        248 to MoveInfo("Future Sight", 13, 120), // Psychic
        249 to MoveInfo("Brick Break", 1, 75),    // Fighting
        250 to MoveInfo("Whirlpool", 10, 40),   // Water
        251 to MoveInfo("Dark Pulse", 16, 80),  // Dark
        252 to MoveInfo("Moonblast", 17, 95),      // Fairy
        253 to MoveInfo("Play Rough", 17, 90),    // Fairy
        254 to MoveInfo("Disarm Voice", 17, 40), // Fairy
        255 to MoveInfo("Struggle", 18, 50),       // Unknown
    )
}

/**
 * The `by lazy` delegate builds this map once, on first read, and returns the same instance
 * afterwards; Kotlin's default lazy mode synchronizes that first build across threads. Each key
 * here also exists in moveDataPolishedCrystal, but this map alone holds only those 12 keys. For
 * example, get(1) returns null here, while the base table returns Acrobatics. Nothing in this
 * declaration merges the two tables, so any caller that wants these values in place of the base
 * ones has to do the lookup here itself.
 */
val moveDataPolishedCrystalFaithfulChanges: Map<Int, MoveInfo> by lazy {
    // Each entry differs from the base entry under the same key in its type code, its third value,
    // or its name. Key 15 changes from (8, 60) to (0, 50). Key 118 changes from code 18 to 0. Key
    // 249 is named "Rock Smash" here but "Brick Break" in the base table, with 40 in place of 75.
    // Keys 83 and 250 both drop from 40 to 35. Keys 154 and 190 are lowered, while key 119 rises
    // from 70 to 80. If a key is added here without a matching base key, this map would no longer
    // be a subset of the base key set.
    mapOf(
        15 to MoveInfo("Cut", 0, 50),
        70 to MoveInfo("Strength", 0, 80),
        83 to MoveInfo("Fire Spin", 9, 35),
        91 to MoveInfo("Dig", 4, 80),
        118 to MoveInfo("Metronome", 0, 0),
        119 to MoveInfo("Scald", 10, 80),
        154 to MoveInfo("Fury Strikes", 0, 18),
        190 to MoveInfo("Octazooka", 10, 65),
        220 to MoveInfo("Pain Split", 0, 0),
        237 to MoveInfo("Hidden Power", 0, 60),
        249 to MoveInfo("Rock Smash", 1, 40),
        250 to MoveInfo("Whirlpool", 10, 35),
    )
}
