package com.garromex.app.companion.data

/** v0.8.4 move changes, keyed by move index. */
val moveDataQuetzalV084Changes: Map<Int, MoveInfo> = mapOf(
    163 to MoveInfo("Slash", type = 0, power = 70),
    198 to MoveInfo("Bone Rush", type = 4, power = 25),
    539 to MoveInfo("Night Daze", type = 17, power = 85),
    623 to MoveInfo("First Impression", type = 6, power = 90),
    625 to MoveInfo("Spirit Shackle", type = 7, power = 80),
    643 to MoveInfo("Fire Lash", type = 10, power = 80),
    651 to MoveInfo("Trop Kick", type = 12, power = 70),
    653 to MoveInfo("Beak Blast", type = 2, power = 100),
    691 to MoveInfo("Snipe Shot", type = 11, power = 80),
    707 to MoveInfo("Snap Trap", type = 12, power = 35),
    715 to MoveInfo("Apple Acid", type = 12, power = 80),
    716 to MoveInfo("Grav Apple", type = 12, power = 80),
    722 to MoveInfo("Meteor Assault", type = 1, power = 150),
    756 to MoveInfo("Psyshield Bash", type = 14, power = 70),
    764 to MoveInfo("Mountain Gale", type = 15, power = 100),
    772 to MoveInfo("Infernal Parade", type = 7, power = 60),
)
