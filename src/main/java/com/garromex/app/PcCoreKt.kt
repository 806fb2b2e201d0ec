@file:JvmName("PcCoreKt")

package com.garromex.app

/* Maps the screen's key mask to the one the core takes: bits 2 and 3 are
 * cleared, bit 3 is moved to bit 0 and bit 2 to bit 3. */
fun pcGameMask(mask: Int): Int = (mask and 0xc.inv()) or
    (if (mask and 8 != 0) 1 else 0) or
    (if (mask and 4 != 0) 8 else 0)
