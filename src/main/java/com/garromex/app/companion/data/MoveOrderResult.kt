package com.garromex.app.companion.data

/** What a reorder did. */
enum class MoveOrderResult { REORDERED, NOT_NOW, IN_BATTLE, CHANGED, FAILED }
