/*
 * Turns a personality value into an ID by keeping only its low 32 bits.
 */
package com.garromex.app.companion.data

/**
 * Example: 0x100000005 gives 5, and -1 gives 4294967295, so results are never negative.
 */
fun nuzlockeId(personality: Long): Long = personality and 0xFFFFFFFFL
