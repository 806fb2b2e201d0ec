package com.garromex.app.companion.data

/** The Gen 4 layout of a port: its game's US layout moved to the port's pointers. */
fun DsPorts.gen4Config(port: NdsPort): Gen4Config? {
    val base = when (port.kind) {
        GameKind.PLATINUM -> GEN4_PLATINUM_US
        GameKind.HEARTGOLD -> GEN4_HEARTGOLD_US
        GameKind.SOULSILVER -> GEN4_SOULSILVER_US
        else -> return null
    }
    return base.copy(
        saveDataPtr = port.save,
        battle = base.battle?.copy(fieldSystemPtr = port.system, battleTemplate = port.battle),
        townMap = base.townMap?.copy(fieldSystemPtr = port.system),
    )
}

/** The Gen 5 layout of a port: its game's layout moved to the port's pointers. */
fun DsPorts.gen5Config(port: NdsPort): Gen5Config? {
    val base = when (port.kind) {
        GameKind.BLACK -> GEN5_BLACK
        GameKind.WHITE -> GEN5_WHITE
        GameKind.BLACK2 -> GEN5_BLACK2
        GameKind.WHITE2 -> GEN5_WHITE2
        else -> return null
    }
    return base.copy(
        saveControlPtr = port.save,
        gameSystemPtr = port.system,
        battle = base.battle?.copy(gameSystemPtr = port.system),
    )
}
