package com.garromex.app.companion.data

/**
 * The per-cartridge data: the wild lists, per-slot type rows, trainer party lists, and
 * the secondary captions beside them.
 */
internal class CartView(
    val wild: List<List<Int>>,
    /** Trainer `(class, team)` pairs. */
    val trainers: List<Pair<Int, Int>>,
    val types: (Int) -> Set<Int>,
    /** Evolution edges, or empty. */
    val evolutions: List<Triple<Int, Int, Int>> = emptyList(),
    /** Ability lists by key, or empty. */
    val abilities: Map<Int, List<Int>> = emptyMap(),
    /** The wild levels, or empty. */
    val wildLevels: List<Int> = emptyList(),
    /** The water wild table, or empty. */
    val waterWild: List<Int> = emptyList(),
    /** Boss captions, or empty. */
    val bosses: List<String?> = emptyList(),
    /** Per battle: whether it is a rival one, or empty. */
    val rivals: List<Boolean> = emptyList(),
    /** Starter ids, or empty. */
    val starters: List<Int> = emptyList(),
    /** The wild tables by zone name, or empty. */
    val zoned: Map<String, List<Int>> = emptyMap(),
    /** The cave names, or empty. */
    val caves: Set<String> = emptySet(),
)
