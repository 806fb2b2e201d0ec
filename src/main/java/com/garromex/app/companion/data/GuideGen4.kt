/*
 * Builds each Gen 4 version's world from its wild, boss and rematch tables, and wraps a trainer
 * key as a Boss that looks its trainer up only when asked.
 */
package com.garromex.app.companion.data

val PLATINUM_WORLD = Gen4World(PT_WILD_RAW, PT_BOSSES_RAW + PT_REMATCH_RAW, false)
val HEARTGOLD_WORLD = Gen4World(HG_WILD_RAW, HG_BOSSES_RAW + HG_REMATCH_RAW, true)
/**
 * SoulSilver pairs its own wild table with HeartGold's boss and rematch tables.
 */
val SOULSILVER_WORLD = Gen4World(SS_WILD_RAW, HG_BOSSES_RAW + HG_REMATCH_RAW, true)

fun gen4Boss(
    world: Gen4World,
    title: String,
    where: String,
    key: String,
    done: Int,
    doneIf: ((SaveProgress) -> Boolean)? = null,
) = Boss(
    title = title,
    where = where,
    done = done,
    trainer = { world.trainer(key) },
    doneIf = doneIf,
)
