package com.garromex.app.companion.data

/**
 * toUInt makes negatives print as two's complement, so (-1).hex() gives "ffffffff" and (-1).hex(2)
 * stays eight digits.
 */
fun Int.hex(width: Int = 0, upper: Boolean = false) =
    toUInt().toString(16).padStart(width, '0').let { if (upper) it.uppercase(java.util.Locale.ROOT) else it }

/** Unsigned hexadecimal text; zeros at left up to [width]. */
fun Long.hex(width: Int = 0, upper: Boolean = false) =
    toULong().toString(16).padStart(width, '0').let { if (upper) it.uppercase(java.util.Locale.ROOT) else it }

/** Two hex digits per byte. */
fun ByteArray.hex(upper: Boolean = false) = joinToString("") { (it.toInt() and 0xFF).hex(2, upper) }

/** Zero-padded decimal; sign counted in [width]. */
fun Int.pad(width: Int): String = if (this < 0) "-" + (-toLong()).toString().padStart(width - 1, '0')
    else toString().padStart(width, '0')

/** Long variant, see [Int.pad]; sign counted in [width]. */
fun Long.pad(width: Int): String = if (this < 0) "-" + (-this).toString().padStart(width - 1, '0')
    else toString().padStart(width, '0')

/** Fixed point without locale; a value that rounds to zero gets no sign. */
fun Double.fixed(decimals: Int): String {
    // Long holds 10^18 at most, so decimals above 18 overflow scale.
    var scale = 1L; repeat(decimals) { scale *= 10 }
    val neg = this < 0
    // Rounds half up on the magnitude: 2.5.fixed(0) gives 3 and -2.5 gives -3; -0.004.fixed(2)
    // gives frac 0 and prints "0.00".
    val frac = kotlin.math.floor(kotlin.math.abs(this) * scale + .5).toLong()
    return (if (neg && frac != 0L) "-" else "") + (frac / scale) +
        if (decimals == 0) "" else "." + (frac % scale).toString().padStart(decimals, '0')
}

/** [Double.fixed] for a Float. */
fun fixed(value: Float, decimals: Int): String = value.toDouble().fixed(decimals)
