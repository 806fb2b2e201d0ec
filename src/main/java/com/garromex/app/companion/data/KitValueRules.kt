package com.garromex.app.companion.data

/**
 * Range and checksum rules for values in a kit.
 */
internal object KitValueRules {
    /**
     * A value within the range kit addresses may take.
     */
    fun long_(v: Long, fail: (String) -> Nothing): Long {
        // Allowed range is -0x10000 up to but not including 0x0E010000, so 0x0E010000 itself
        // fails.
        if (v !in -0x10000L until 0x0E010000L) fail("is out of range (${v.toString(16)})")
        return v
    }

    fun int_(v: Long, fail: (String) -> Nothing): Int {
        if (v !in -0x10000L until 0x0E010000L) fail("is out of range (${v.toString(16)})")
        // The range fits in an Int, so toInt never truncates.
        return v.toInt()
    }

    /** Fields the app interprets as CRC32 are 32 bits wide. */
    fun crc(v: Long, fail: (String) -> Nothing): Long {
        if (v !in 0x0L..0xFFFFFFFFL) fail("isn't a CRC32 (${v.toString(16)})")
        return v
    }

    /**
     * Field names ending in Crc or Crcs take the crc rule.
     */
    fun isCrc(name: String): Boolean = name.endsWith("Crc") || name.endsWith("Crcs")
}
