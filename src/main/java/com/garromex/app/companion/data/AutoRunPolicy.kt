package com.garromex.app.companion.data

/**
 * Decides whether the run bit of the key mask is toggled for the current frame.
 */
object AutoRunPolicy {
    /** Field state bits checked against the value 1 before auto-run applies. */
    const val BLOCKERS = 0x00040057

    /**
     * Walking requires at least one of bits 0x10 to 0x80 set, e.g. keys 0x40 gives 0x40 and 0xf0 =
     * 0x40.
     */
    private const val DIRECTIONS = 0xf0

    /** [keys] with bit 0x02 toggled when bit 0x01 is clear, [builtIn] is false and [walking] holds. */
    fun apply(keys: Int, field: Int, onField: Boolean, builtIn: Boolean = false): Int =
        if (!builtIn && keys and 1 == 0 && walking(keys, field, onField)) keys xor 2 else keys

    /**
     * The equality with 1 requires bit 0x01 set and 0x02, 0x04, 0x10, 0x40, 0x40000 all clear:
     * field 0x01 passes, 0x03 fails.
     */
    fun walking(keys: Int, field: Int, onField: Boolean): Boolean =
        keys and DIRECTIONS != 0 && field and BLOCKERS == 1 && onField
}
