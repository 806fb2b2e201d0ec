package com.garromex.app.companion.data

/** This game's move facts. */
class OwnMoveFacts(
    val kind: (Int) -> MoveKind?,
    val stats: (Int) -> MoveStats?,
    val description: (Int) -> String? = { null },
)
