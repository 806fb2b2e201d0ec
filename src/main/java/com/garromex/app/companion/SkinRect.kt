package com.garromex.app.companion

/** A rect in mapping px. */
data class SkinRect(val x: Float, val y: Float, val w: Float, val h: Float) {
    /**
     * Computed on each read, so a copy with a new x or w stays consistent.
     */
    val right: Float get() = x + w
    val bottom: Float get() = y + h
}
