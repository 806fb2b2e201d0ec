package com.garromex.app.companion.data

/**
 * Lazarus type chart.
 *
 * Lazarus uses a different type enum than vanilla:
 *   - Normal=1, Fighting=2, Flying=3, Poison=4, Ground=5,
 *   - Rock=6, Bug=7, Ghost=8, Steel=9, unused10=10,
 *   - Fire=11, Water=12, Grass=13, Electric=14, Psychic=15,
 *   - Ice=16, Dragon=17, Dark=18, Fairy=19
 *
 * Multiplier encoding (same as vanilla): attackerType*100 + defenderType
 * → multiplier where 100 = normal, 200 = SE, 50 = NVE, 0 = immune.
 */
val typeNamesLazarus = mapOf(
    1 to "Normal",
    2 to "Fighting",
    3 to "Flying",
    4 to "Poison",
    5 to "Ground",
    6 to "Rock",
    7 to "Bug",
    8 to "Ghost",
    9 to "Steel",
    // 10 unused
    11 to "Fire",
    12 to "Water",
    13 to "Grass",
    14 to "Electric",
    15 to "Psychic",
    16 to "Ice",
    17 to "Dragon",
    18 to "Dark",
    19 to "Fairy",
)

/** Only the NON-normal (×100) matchups. Anything missing = normal damage. */
val typeEffectivenessLazarus = mapOf(
    // ── Normal (attacker 1) ──
    1 * 100 + 6 to 50,    // Normal → Rock: NVE
    1 * 100 + 8 to 0,     // Normal → Ghost: No effect
    1 * 100 + 9 to 50,    // Normal → Steel: NVE

    // ── Fighting (attacker 2) ──
    2 * 100 + 1 to 200,   // Fighting → Normal: SE
    2 * 100 + 3 to 50,    // Fighting → Flying: NVE
    2 * 100 + 4 to 50,    // Fighting → Poison: NVE
    2 * 100 + 6 to 200,   // Fighting → Rock: SE
    2 * 100 + 7 to 50,    // Fighting → Bug: NVE
    2 * 100 + 8 to 0,     // Fighting → Ghost: No effect
    2 * 100 + 9 to 200,   // Fighting → Steel: SE
    2 * 100 + 15 to 50,   // Fighting → Psychic: NVE
    2 * 100 + 16 to 200,  // Fighting → Ice: SE
    2 * 100 + 18 to 200,  // Fighting → Dark: SE
    2 * 100 + 19 to 50,   // Fighting → Fairy: NVE

    // ── Flying (attacker 3) ──
    3 * 100 + 2 to 200,   // Flying → Fighting: SE
    3 * 100 + 6 to 50,    // Flying → Rock: NVE
    3 * 100 + 7 to 200,   // Flying → Bug: SE
    3 * 100 + 9 to 50,    // Flying → Steel: NVE
    3 * 100 + 13 to 200,  // Flying → Grass: SE
    3 * 100 + 14 to 50,   // Flying → Electric: NVE

    // ── Poison (attacker 4) ──
    4 * 100 + 4 to 50,    // Poison → Poison: NVE
    4 * 100 + 5 to 50,    // Poison → Ground: NVE
    4 * 100 + 6 to 50,    // Poison → Rock: NVE
    4 * 100 + 8 to 50,    // Poison → Ghost: NVE
    4 * 100 + 9 to 0,     // Poison → Steel: No effect
    4 * 100 + 13 to 200,  // Poison → Grass: SE
    4 * 100 + 19 to 200,  // Poison → Fairy: SE

    // ── Ground (attacker 5) ──
    5 * 100 + 3 to 0,     // Ground → Flying: No effect
    5 * 100 + 4 to 200,   // Ground → Poison: SE
    5 * 100 + 6 to 200,   // Ground → Rock: SE
    5 * 100 + 7 to 50,    // Ground → Bug: NVE
    5 * 100 + 9 to 200,   // Ground → Steel: SE
    5 * 100 + 11 to 200,  // Ground → Fire: SE
    5 * 100 + 13 to 50,   // Ground → Grass: NVE
    5 * 100 + 14 to 200,  // Ground → Electric: SE

    // ── Rock (attacker 6) ──
    6 * 100 + 2 to 50,    // Rock → Fighting: NVE
    6 * 100 + 3 to 200,   // Rock → Flying: SE
    6 * 100 + 5 to 50,    // Rock → Ground: NVE
    6 * 100 + 7 to 200,   // Rock → Bug: SE
    6 * 100 + 9 to 50,    // Rock → Steel: NVE
    6 * 100 + 11 to 200,  // Rock → Fire: SE
    6 * 100 + 16 to 200,  // Rock → Ice: SE

    // ── Bug (attacker 7) ──
    7 * 100 + 2 to 50,    // Bug → Fighting: NVE
    7 * 100 + 3 to 50,    // Bug → Flying: NVE
    7 * 100 + 4 to 50,    // Bug → Poison: NVE
    7 * 100 + 8 to 50,    // Bug → Ghost: NVE
    7 * 100 + 9 to 50,    // Bug → Steel: NVE
    7 * 100 + 11 to 50,   // Bug → Fire: NVE
    7 * 100 + 13 to 200,  // Bug → Grass: SE
    7 * 100 + 15 to 200,  // Bug → Psychic: SE
    7 * 100 + 18 to 200,  // Bug → Dark: SE
    7 * 100 + 19 to 50,   // Bug → Fairy: NVE

    // ── Ghost (attacker 8) ──
    8 * 100 + 1 to 0,     // Ghost → Normal: No effect
    8 * 100 + 8 to 200,   // Ghost → Ghost: SE
    8 * 100 + 15 to 200,  // Ghost → Psychic: SE
    8 * 100 + 18 to 50,   // Ghost → Dark: NVE

    // ── Steel (attacker 9) ──
    9 * 100 + 6 to 200,   // Steel → Rock: SE
    9 * 100 + 9 to 50,    // Steel → Steel: NVE
    9 * 100 + 11 to 50,   // Steel → Fire: NVE
    9 * 100 + 12 to 50,   // Steel → Water: NVE
    9 * 100 + 14 to 50,   // Steel → Electric: NVE
    9 * 100 + 16 to 200,  // Steel → Ice: SE
    9 * 100 + 19 to 200,  // Steel → Fairy: SE

    // 10 is unused, skip

    // ── Fire (attacker 11) ──
    11 * 100 + 6 to 50,   // Fire → Rock: NVE
    11 * 100 + 7 to 200,  // Fire → Bug: SE
    11 * 100 + 9 to 200,  // Fire → Steel: SE
    11 * 100 + 11 to 50,  // Fire → Fire: NVE
    11 * 100 + 12 to 50,  // Fire → Water: NVE
    11 * 100 + 13 to 200, // Fire → Grass: SE
    11 * 100 + 16 to 200, // Fire → Ice: SE
    11 * 100 + 17 to 50,  // Fire → Dragon: NVE

    // ── Water (attacker 12) ──
    12 * 100 + 5 to 200,  // Water → Ground: SE
    12 * 100 + 6 to 200,  // Water → Rock: SE
    12 * 100 + 11 to 200, // Water → Fire: SE
    12 * 100 + 12 to 50,  // Water → Water: NVE
    12 * 100 + 13 to 50,  // Water → Grass: NVE
    12 * 100 + 17 to 50,  // Water → Dragon: NVE

    // ── Grass (attacker 13) ──
    13 * 100 + 3 to 50,   // Grass → Flying: NVE
    13 * 100 + 4 to 50,   // Grass → Poison: NVE
    13 * 100 + 5 to 200,  // Grass → Ground: SE
    13 * 100 + 6 to 200,  // Grass → Rock: SE
    13 * 100 + 7 to 50,   // Grass → Bug: NVE
    13 * 100 + 9 to 50,   // Grass → Steel: NVE
    13 * 100 + 11 to 50,  // Grass → Fire: NVE
    13 * 100 + 12 to 200, // Grass → Water: SE
    13 * 100 + 13 to 50,  // Grass → Grass: NVE
    13 * 100 + 17 to 50,  // Grass → Dragon: NVE

    // ── Electric (attacker 14) ──
    14 * 100 + 3 to 200,  // Electric → Flying: SE
    14 * 100 + 5 to 0,    // Electric → Ground: No effect
    14 * 100 + 12 to 200, // Electric → Water: SE
    14 * 100 + 13 to 50,  // Electric → Grass: NVE
    14 * 100 + 14 to 50,  // Electric → Electric: NVE
    14 * 100 + 17 to 50,  // Electric → Dragon: NVE

    // ── Psychic (attacker 15) ──
    15 * 100 + 2 to 200,  // Psychic → Fighting: SE
    15 * 100 + 4 to 200,  // Psychic → Poison: SE
    15 * 100 + 9 to 50,   // Psychic → Steel: NVE
    15 * 100 + 15 to 50,  // Psychic → Psychic: NVE
    15 * 100 + 18 to 0,   // Psychic → Dark: No effect

    // ── Ice (attacker 16) ──
    16 * 100 + 3 to 200,  // Ice → Flying: SE
    16 * 100 + 5 to 200,  // Ice → Ground: SE
    16 * 100 + 9 to 50,   // Ice → Steel: NVE
    16 * 100 + 11 to 50,  // Ice → Fire: NVE
    16 * 100 + 12 to 50,  // Ice → Water: NVE
    16 * 100 + 13 to 200, // Ice → Grass: SE
    16 * 100 + 16 to 50,  // Ice → Ice: NVE
    16 * 100 + 17 to 200, // Ice → Dragon: SE

    // ── Dragon (attacker 17) ──
    17 * 100 + 9 to 50,   // Dragon → Steel: NVE
    17 * 100 + 17 to 200, // Dragon → Dragon: SE
    17 * 100 + 19 to 0,   // Dragon → Fairy: No effect

    // ── Dark (attacker 18) ──
    18 * 100 + 2 to 50,   // Dark → Fighting: NVE
    18 * 100 + 8 to 200,  // Dark → Ghost: SE
    18 * 100 + 15 to 200, // Dark → Psychic: SE
    18 * 100 + 18 to 50,  // Dark → Dark: NVE
    18 * 100 + 19 to 50,  // Dark → Fairy: NVE

    // ── Fairy (attacker 19) ──
    19 * 100 + 2 to 200,  // Fairy → Fighting: SE
    19 * 100 + 4 to 50,   // Fairy → Poison: NVE
    19 * 100 + 9 to 50,   // Fairy → Steel: NVE
    19 * 100 + 11 to 50,  // Fairy → Fire: NVE
    19 * 100 + 17 to 200, // Fairy → Dragon: SE
    19 * 100 + 18 to 200, // Fairy → Dark: SE
)
