/*
 * Callers push packed longs with += and take the smallest key with poll; both sift one growable
 * array kept as a binary heap.
 */
package com.garromex.app.companion.data

import java.util.Arrays

// Min-heap of longs, ordered by their upper 32 bits.
internal class LongHeap {
    private var slots = LongArray(64)
    private var size = 0

    val isNotEmpty: Boolean get() = size > 0

    operator fun plusAssign(x: Long) {
        // Capacity doubles when full, for example from 64 to 128.
        if (size == slots.size) slots = slots.copyOf(size * 2)
        var i = size++
        while (i > 0) {
            // Parent index: i = 5 gives p = 2, since children of p sit at 2p+1 and 2p+2.
            val p = (i - 1) ushr 1
            if (x.shr(32) >= slots[p].shr(32)) break
            slots[i] = slots[p]
            i = p
        }
        slots[i] = x
    }

    /**
     * Callers must check isNotEmpty first, because poll does no empty check.
     */
    fun poll(): Long {
        val a = slots
        val top = a[0]
        --size
        if (size > 0) {
            val x = a[size]
            var i = 0
            // Only indices below half have a left child.
            val half = size ushr 1
            while (i < half) {
                var c = (i shl 1) + 1
                var cv = a[c]
                val r = c + 1
                if (r < size && cv.shr(32) > a[r].shr(32)) {
                    c = r
                    cv = a[r]
                }
                if (x.shr(32) <= cv.shr(32)) break
                a[i] = cv
                i = c
            }
            a[i] = x
        }
        return top
    }
}
