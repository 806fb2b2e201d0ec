package com.garromex.app.companion.data

/** How a move is delivered: physically (uses Attack), specially (uses Sp.Atk), or as a status move. */
enum class MoveKind(val label: String) { PHYSICAL("PHYSICAL"), SPECIAL("SPECIAL"), STATUS("STATUS") }
