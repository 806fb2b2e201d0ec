package com.garromex.app

/**
 * The GBA keypad state built from device keys, the analog stick/hat and touch presses. [keys] is
 * the mask handed to the core.
 */
class GbaInput(
    /** Key code → GBA bits; by default the default bindings. */
    var keyBits: Map<Int, Int> = GbaControls.keyBits(GbaControls.Btn.entries.associateWith { it.defaults }),
) {
    private val held = mutableMapOf<Int, Int>()
    private var axes = 0
    private var press = 0

    /** Turbo buttons' bits; nonzero while turbo is on for some button. */
    var turboLatch: Int = 0

    /** The pressed GBA bits from every source. */
    val keys: Int get() = held.values.fold(axes or press) { acc, bits -> acc or bits }

    /** A device key edge; true when the key is a game key and its state changed. */
    fun onKey(code: Int, down: Boolean): Boolean {
        val bits = keyBits[code] ?: return false
        return if (down) held.put(code, bits) == null else held.remove(code) != null
    }

    fun isKeyHeld(code: Int): Boolean = code in held

    fun releaseAll() {
        held.clear()
        axes = 0
        press = 0
    }

    /** The stick/hat d-pad bits, from [axisBits]. */
    fun setAxes(bits: Int) {
        axes = bits
    }

    /** The bits pressed from the touch controls. */
    fun setPress(bits: Int) {
        press = bits
    }

    companion object
}

/** Past this deflection a stick or hat axis presses its direction. */
private const val AXIS_DEAD_ZONE = 0.5f

/** The d-pad bits (RIGHT 16, LEFT 32, UP 64, DOWN 128) for a hat and stick position. */
fun axisBits(hatX: Float, hatY: Float, stickX: Float, stickY: Float): Int {
    var bits = 0
    if (hatX > AXIS_DEAD_ZONE || stickX > AXIS_DEAD_ZONE) bits = bits or GbaControls.Btn.RIGHT.bit
    if (hatX < -AXIS_DEAD_ZONE || stickX < -AXIS_DEAD_ZONE) bits = bits or GbaControls.Btn.LEFT.bit
    if (hatY < -AXIS_DEAD_ZONE || stickY < -AXIS_DEAD_ZONE) bits = bits or GbaControls.Btn.UP.bit
    if (hatY > AXIS_DEAD_ZONE || stickY > AXIS_DEAD_ZONE) bits = bits or GbaControls.Btn.DOWN.bit
    return bits
}
