package com.garromex.app.companion.data.save

/**
 * A decoded bag pocket: its kind, how many slots the save allocates, and the stacks that are
 * actually there.
 */
class SavePocket(
    val kind: PocketKind,
    val slots: Int,
    val stacks: List<ItemStack>,
)
