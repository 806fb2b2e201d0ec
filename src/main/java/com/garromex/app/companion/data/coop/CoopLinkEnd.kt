package com.garromex.app.companion.data.coop

/** What one side reads back once its battle ends: the result, who caught something and what was caught, and
 *  whether this side [left]. */
class CoopLinkEnd(
    val result: ByteArray?,
    val caughtBy: Int,
    val caught: ByteArray?,
    val left: Boolean,
)
