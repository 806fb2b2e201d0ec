@file:JvmName("Gen3SaveDataKt")

package com.garromex.app.companion.data.save

/** Every [PocketKind] paired with its [BagPocket]. */
internal val ALL_POCKETS = listOf(
    PocketKind.ITEMS to BagPocket.ITEMS, PocketKind.MEDICINE to BagPocket.MEDICINE,
    PocketKind.BATTLE to BagPocket.BATTLE, PocketKind.HELD to BagPocket.HELD,
    PocketKind.MEGA to BagPocket.MEGA, PocketKind.BALLS to BagPocket.BALLS,
    PocketKind.TMHM to BagPocket.TMHM, PocketKind.BERRIES to BagPocket.BERRIES,
    PocketKind.KEY to BagPocket.KEY,
)
