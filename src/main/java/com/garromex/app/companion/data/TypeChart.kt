package com.garromex.app.companion.data

/* ============================================================
 * TYPE EFFECTIVENESS CHART
 * ============================================================
 *
 * Encoding: attackingType * 100 + defendingType = multiplier
 *
 * Multiplier values:
 *   0   = no effect (immune)
 *   50  = not very effective (1/2×)
 *   200 = super effective (2×)
 *
 * Types (Gen III):
 *   0 Normal, 1 Fighting, 2 Flying, 3 Poison, 4 Ground,
 *   5 Rock, 6 Bug, 7 Ghost, 8 Steel, 9 ???,
 *   10 Fire, 11 Water, 12 Grass, 13 Electric, 14 Psychic,
 *   15 Ice, 16 Dragon, 17 Dark
 *
 * Normal matchups (multiplier 100) are explicitly NOT encoded
 * here; absence from the map implies multiplier=100.
 */
val typeEffectiveness: Map<Int, Int> = mapOf(

    // ── Normal attacking ──
    0 * 100 + 5 to 50,    // Normal → Rock: NVE
    0 * 100 + 8 to 50,    // Normal → Steel: NVE

    // ── Fire attacking ──
    10 * 100 + 10 to 50,  // Fire → Fire: NVE
    10 * 100 + 11 to 50,  // Fire → Water: NVE
    10 * 100 + 12 to 200, // Fire → Grass: SE
    10 * 100 + 15 to 200, // Fire → Ice: SE
    10 * 100 + 6 to 200,  // Fire → Bug: SE
    10 * 100 + 5 to 50,   // Fire → Rock: NVE
    10 * 100 + 16 to 50,  // Fire → Dragon: NVE
    10 * 100 + 8 to 200,  // Fire → Steel: SE

    // ── Water attacking ──
    11 * 100 + 10 to 200, // Water → Fire: SE
    11 * 100 + 11 to 50,  // Water → Water: NVE
    11 * 100 + 12 to 50,  // Water → Grass: NVE
    11 * 100 + 4 to 200,  // Water → Ground: SE
    11 * 100 + 5 to 200,  // Water → Rock: SE
    11 * 100 + 16 to 50,  // Water → Dragon: NVE

    // ── Electric attacking ──
    13 * 100 + 11 to 200, // Electric → Water: SE
    13 * 100 + 13 to 50,  // Electric → Electric: NVE
    13 * 100 + 12 to 50,  // Electric → Grass: NVE
    13 * 100 + 4 to 0,    // Electric → Ground: No effect
    13 * 100 + 2 to 200,  // Electric → Flying: SE
    13 * 100 + 16 to 50,  // Electric → Dragon: NVE

    // ── Grass attacking ──
    12 * 100 + 10 to 50,  // Grass → Fire: NVE
    12 * 100 + 11 to 200, // Grass → Water: SE
    12 * 100 + 12 to 50,  // Grass → Grass: NVE
    12 * 100 + 3 to 50,   // Grass → Poison: NVE
    12 * 100 + 4 to 200,  // Grass → Ground: SE
    12 * 100 + 2 to 50,   // Grass → Flying: NVE
    12 * 100 + 6 to 50,   // Grass → Bug: NVE
    12 * 100 + 5 to 200,  // Grass → Rock: SE
    12 * 100 + 16 to 50,  // Grass → Dragon: NVE
    12 * 100 + 8 to 50,   // Grass → Steel: NVE

    // ── Ice attacking ──
    15 * 100 + 11 to 50,  // Ice → Water: NVE
    15 * 100 + 12 to 200, // Ice → Grass: SE
    15 * 100 + 15 to 50,  // Ice → Ice: NVE
    15 * 100 + 4 to 200,  // Ice → Ground: SE
    15 * 100 + 2 to 200,  // Ice → Flying: SE
    15 * 100 + 16 to 200, // Ice → Dragon: SE
    15 * 100 + 8 to 50,   // Ice → Steel: NVE
    15 * 100 + 10 to 50,  // Ice → Fire: NVE

    // ── Fighting attacking ──
    1 * 100 + 0 to 200,   // Fighting → Normal: SE
    1 * 100 + 15 to 200,  // Fighting → Ice: SE
    1 * 100 + 3 to 50,    // Fighting → Poison: NVE
    1 * 100 + 2 to 50,    // Fighting → Flying: NVE
    1 * 100 + 14 to 50,   // Fighting → Psychic: NVE
    1 * 100 + 6 to 50,    // Fighting → Bug: NVE
    1 * 100 + 5 to 200,   // Fighting → Rock: SE
    1 * 100 + 17 to 200,  // Fighting → Dark: SE
    1 * 100 + 8 to 200,   // Fighting → Steel: SE

    // ── Poison attacking ──
    3 * 100 + 12 to 200,  // Poison → Grass: SE
    3 * 100 + 3 to 50,    // Poison → Poison: NVE
    3 * 100 + 4 to 50,    // Poison → Ground: NVE
    3 * 100 + 5 to 50,    // Poison → Rock: NVE
    3 * 100 + 7 to 50,    // Poison → Ghost: NVE
    3 * 100 + 8 to 0,     // Poison → Steel: No effect

    // ── Ground attacking ──
    4 * 100 + 10 to 200,  // Ground → Fire: SE
    4 * 100 + 13 to 200,  // Ground → Electric: SE
    4 * 100 + 12 to 50,   // Ground → Grass: NVE
    4 * 100 + 3 to 200,   // Ground → Poison: SE
    4 * 100 + 2 to 0,     // Ground → Flying: No effect
    4 * 100 + 6 to 50,    // Ground → Bug: NVE
    4 * 100 + 5 to 200,   // Ground → Rock: SE
    4 * 100 + 8 to 200,   // Ground → Steel: SE

    // ── Flying attacking ──
    2 * 100 + 13 to 50,   // Flying → Electric: NVE
    2 * 100 + 12 to 200,  // Flying → Grass: SE
    2 * 100 + 1 to 200,   // Flying → Fighting: SE
    2 * 100 + 6 to 200,   // Flying → Bug: SE
    2 * 100 + 5 to 50,    // Flying → Rock: NVE
    2 * 100 + 8 to 50,    // Flying → Steel: NVE

    // ── Psychic attacking ──
    14 * 100 + 1 to 200,  // Psychic → Fighting: SE
    14 * 100 + 3 to 200,  // Psychic → Poison: SE
    14 * 100 + 14 to 50,  // Psychic → Psychic: NVE
    14 * 100 + 17 to 0,   // Psychic → Dark: No effect
    14 * 100 + 8 to 50,   // Psychic → Steel: NVE

    // ── Bug attacking ──
    6 * 100 + 10 to 50,   // Bug → Fire: NVE
    6 * 100 + 12 to 200,  // Bug → Grass: SE
    6 * 100 + 1 to 50,    // Bug → Fighting: NVE
    6 * 100 + 3 to 50,    // Bug → Poison: NVE
    6 * 100 + 2 to 50,    // Bug → Flying: NVE
    6 * 100 + 14 to 200,  // Bug → Psychic: SE
    6 * 100 + 7 to 50,    // Bug → Ghost: NVE
    6 * 100 + 17 to 200,  // Bug → Dark: SE
    6 * 100 + 8 to 50,    // Bug → Steel: NVE

    // ── Rock attacking ──
    5 * 100 + 10 to 200,  // Rock → Fire: SE
    5 * 100 + 15 to 200,  // Rock → Ice: SE
    5 * 100 + 1 to 50,    // Rock → Fighting: NVE
    5 * 100 + 4 to 50,    // Rock → Ground: NVE
    5 * 100 + 2 to 200,   // Rock → Flying: SE
    5 * 100 + 6 to 200,   // Rock → Bug: SE
    5 * 100 + 8 to 50,    // Rock → Steel: NVE

    // ── Ghost attacking ──
    7 * 100 + 0 to 0,     // Ghost → Normal: No effect
    7 * 100 + 14 to 200,  // Ghost → Psychic: SE
    7 * 100 + 17 to 50,   // Ghost → Dark: NVE
    7 * 100 + 8 to 50,    // Ghost → Steel: NVE
    7 * 100 + 7 to 200,   // Ghost → Ghost: SE

    // ── Dragon attacking ──
    16 * 100 + 16 to 200, // Dragon → Dragon: SE
    16 * 100 + 8 to 50,   // Dragon → Steel: NVE

    // ── Dark attacking ──
    17 * 100 + 1 to 50,   // Dark → Fighting: NVE
    17 * 100 + 14 to 200, // Dark → Psychic: SE
    17 * 100 + 7 to 200,  // Dark → Ghost: SE
    17 * 100 + 17 to 50,  // Dark → Dark: NVE
    17 * 100 + 8 to 50,   // Dark → Steel: NVE

    // ── Steel attacking ──
    8 * 100 + 10 to 50,   // Steel → Fire: NVE
    8 * 100 + 11 to 50,   // Steel → Water: NVE
    8 * 100 + 13 to 50,   // Steel → Electric: NVE
    8 * 100 + 15 to 200,  // Steel → Ice: SE
    8 * 100 + 5 to 200,   // Steel → Rock: SE
    8 * 100 + 8 to 50,    // Steel → Steel: NVE

    // ── Ghost immunities ──
    0 * 100 + 7 to 0,     // Normal → Ghost: No effect
    1 * 100 + 7 to 0,     // Fighting → Ghost: No effect

)
