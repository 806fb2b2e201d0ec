package com.garromex.app.companion.data

/**
 * Reusable TMs: a [Site] is one place where the ROM takes a TM from the bag after use; the
 * patcher checks [expect] at [at] and writes [value] at [branch].
 */
object ReusableTms {
    class Site(val at: Long, val expect: ByteArray, val branch: Long, val value: ByteArray)
}
