/*
 * Holds the WRAM addresses and byte counts the guide reads, and can produce a copy with those
 * addresses moved by a fixed offset.
 */
package com.garromex.app.companion.data

/**
 * WRAM addresses read by the guide.
 */
class Gen1GuideRam(
    val eventFlags: Int,
    val eventBytes: Int,
    val missable: Int,
    val missableBytes: Int,
    val hiddenItems: Int,
    val hiddenItemBytes: Int,
    val trades: Int,
    val tradeBytes: Int,
    val badges: Int,
    val teamVar: Int,
) {
    /**
     * Byte counts are carried over unchanged and only address fields pass through shiftIfAbove, so
     * with by = 2 an eventFlags of 0xD747 becomes 0xD749, while a badges address of 0xD000 would
     * stay as it is.
     */
    fun shifted(by: Int) = Gen1GuideRam(
        shiftIfAbove(by, eventFlags), eventBytes, shiftIfAbove(by, missable), missableBytes,
        shiftIfAbove(by, hiddenItems), hiddenItemBytes, shiftIfAbove(by, trades), tradeBytes,
        shiftIfAbove(by, badges), shiftIfAbove(by, teamVar),
    )

    /** Only addresses from 0xD013 up are moved. */
    private fun shiftIfAbove(by: Int, v: Int) = if (v >= 0xD013) v + by else v
}
