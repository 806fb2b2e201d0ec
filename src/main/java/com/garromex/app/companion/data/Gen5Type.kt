/*
 * Renumbers a type id so that 0x11 takes slot 9.
 */
package com.garromex.app.companion.data

/**
 * Ids 9 and up move up one to free slot 9, so 9 becomes 10 and 0x11 becomes 9.
 */
fun gen5Type(t: Int) = if (t == 0x11) 9 else t.let { if (it >= 9) it + 1 else it }
