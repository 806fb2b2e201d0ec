package com.garromex.app.companion.ui

/** A growable float buffer that doubles its capacity when full. */
class FloatList {
    var data = FloatArray(32)
    var size = 0
    fun add(v: Float) {
        // Capacity grows 32, 64, 128 and so on, so appends stay amortised constant time.
        if (size == data.size) data = data.copyOf(size * 2)
        data[size++] = v
    }
}
