package com.garromex.app.companion.data

// ── GEN 5 (BLACK/WHITE, BLACK 2/WHITE 2) GUIDE ──────────────────────────────

const val GEN5_VAR_MONTH = 0x10001

/**
 * The trainer lambda looks up key in the world's boss table only when it runs. doneIf, when given,
 * is passed as the boss's check.
 */
fun gen5Boss(
  world: Gen5World,
  title: String,
  where: String,
  key: String,
  done: Int,
  doneIf: ((SaveProgress) -> Boolean)? = null
) = Boss(title, where, done, trainer = { world.trainer(key) }, doneIf = doneIf)

// Each version's world: its wild and boss tables and its game code.
val BLACK_WORLD = Gen5World(BLACK_WILD_RAW, BLACK_BOSSES_RAW, "IRBO")
val WHITE_WORLD = Gen5World(WHITE_WILD_RAW, WHITE_BOSSES_RAW, "IRAO")
val BLACK2_WORLD = Gen5World(BLACK2_WILD_RAW, BLACK2_BOSSES_RAW, "IREO")
val WHITE2_WORLD = Gen5World(WHITE2_WILD_RAW, WHITE2_BOSSES_RAW, "IRDO")
