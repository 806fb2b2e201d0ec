package com.garromex.app.companion.ui

import com.garromex.app.companion.TouchButton

/**
 * Merges the hits of the two touch sources ([SOURCE_DRAWN] and [SOURCE_WINDOWS]) into
 * [pressed] and the game input hooks of [input]. Each source's last hits are kept in
 * [bySource] and unioned under one lock, and press edges are detected against the
 * previous union.
 */
internal class TouchPressTracker(val pressed: TouchPressed) {
    /** Set from outside; read by [update] on whichever thread calls it. */
    @Volatile var input = TouchInput()
    @Volatile var xyKeys = false

    /** Last hits per source, unioned in [update]. */
    private val bySource = arrayOf(TouchHits.NONE, TouchHits.NONE)
    /**
     * The union from the previous update. Edges are found against these values, and they change
     * only under lock.
     */
    private var heldWas = 0
    private var dpadWas = 0
    private var gbaWas = 0
    private var turboWas = 0
    private val lock = Any()

    /**
     * Records [source]'s current hits and reconciles the union: new presses, action edges,
     * the published holds in [pressed], and the key bits sent to the game.
     */
    fun update(source: Int, hits: TouchHits) = synchronized(lock) {
        // source indexes bySource directly, so only SOURCE_DRAWN or SOURCE_WINDOWS work; any other
        // value throws.
        bySource[source] = hits
        // Buttons, dpad and skin items held by either source.
        val held = bySource[0].held or bySource[1].held
        val dpad = bySource[0].dpad or bySource[1].dpad
        val skin = bySource[0].skin or bySource[1].skin
        // input and xyKeys are read once, so a single update uses one value even if they are set
        // from outside meanwhile.
        val input = this.input
        // A newly pressed button or dpad direction.
        if (heldWas.inv() and held != 0 || dpadWas.inv() and dpad != 0) input.onPress()

        // Extra buttons other than turbo, and X/Y while xyKeys is on, report their press
        // and release edges as actions.
        val xyKeys = this.xyKeys
        for (b in TouchButton.entries) {
            // Bit i of held stands for the button with ordinal i, e.g. ordinal 3 gives 0b1000.
            val bit = 1 shl b.ordinal
            // && binds tighter than ||, so this matches extras other than turbo, or X/Y when
            // xyKeys is on.
            if (b.extra && b != TouchButton.TURBO_A && b != TouchButton.TURBO_B ||
                xyKeys && (b == TouchButton.X || b == TouchButton.Y)
            ) {
                // Infix calls group left to right, so this tests (heldWas xor held) and bit, i.e.
                // whether b's bit changed. The flag is true on press and false on release.
                if (heldWas xor held and bit != 0) input.onAction(b, held and bit != 0)
            }
        }
        heldWas = held
        dpadWas = dpad
        // Publish the holds, writing only values that changed.
        if (pressed.buttons != held) pressed.buttons = held
        if (pressed.dpad != dpad) pressed.dpad = dpad
        if (pressed.skinItems != skin) pressed.skinItems = skin

        // Key bits: the dpad plus the held buttons' GBA bits, with turbo kept apart and X/Y
        // left out while they act as actions. Sent to the game only when they change.
        var gba = dpad
        var turbo = 0
        for (b in TouchButton.entries) {
            if (held and (1 shl b.ordinal) == 0) continue
            when (b) {
                TouchButton.TURBO_A, TouchButton.TURBO_B -> turbo = turbo or b.gba
                TouchButton.X, TouchButton.Y -> if (!xyKeys) gba = gba or b.gba
                else -> gba = gba or b.gba
            }
        }
        // The previous values are updated before onKeys, so a repeat of the same bits is never
        // sent.
        if (gba != gbaWas || turbo != turboWas) {
            gbaWas = gba
            turboWas = turbo
            input.onKeys(gba, turbo)
        }
    }

    companion object {
        /**
         * These are also the indexes into bySource.
         */
        const val SOURCE_DRAWN = 0
        const val SOURCE_WINDOWS = 1
    }
}
