package com.garromex.app.companion

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.i18n.tr

/**
 * Captures the next key (or chord of keys) the player presses, for a binding row. While a
 * [request] runs every key goes here first: a single-key request finishes on the first press, a
 * chord request collects the keys held together and finishes when they are all let go. BACK or
 * Escape cancels.
 */
class KeyCapture {
    /** What to capture: [title] names the row, [onDone] gets the key codes, [onClear] clears the binding. */
    class Request(
        val title: String,
        val chord: Boolean,
        val onDone: (List<Int>) -> Unit,
        val onClear: (() -> Unit)? = null,
    )

    // Snapshot state, so the rows showing a capture redraw when it starts, takes keys and ends.
    var request: Request? by mutableStateOf(null)
        private set

    /** The keys held so far in the running capture, in press order. */
    var keys: List<Int> by mutableStateOf(emptyList())
        private set

    private val down = mutableSetOf<Int>()

    val active: Boolean get() = request != null

    fun isFor(title: String): Boolean = request?.title == title

    fun start(r: Request) {
        request = r
        keys = emptyList()
        down.clear()
    }

    fun cancel() {
        request = null
        keys = emptyList()
        down.clear()
    }

    /** Feeds one key edge; true when the capture took it (it must not reach the game). */
    fun onKey(code: Int, pressed: Boolean, repeat: Int = 0): Boolean {
        val r = request ?: return false
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (pressed && repeat == 0) cancel()
            return true
        }
        if (pressed) {
            if (repeat > 0 || !down.add(code)) return true
            if (code !in keys) keys = keys + code
            if (!r.chord) finish(r)
        } else {
            down.remove(code)
            if (down.isEmpty() && keys.isNotEmpty()) finish(r)
        }
        return true
    }

    /** A key event that is neither a press nor a release: swallowed while capturing. */
    fun onOtherKey(code: Int): Boolean = active

    private fun finish(r: Request) {
        val got = keys
        cancel()
        r.onDone(got)
    }

    companion object {
        /** Name → code of every KEYCODE_ constant, read once from [KeyEvent]. */
        private val codes: Map<String, Int> by lazy {
            KeyEvent::class.java.fields
                .filter { it.name.startsWith("KEYCODE_") && it.type == Int::class.javaPrimitiveType }
                .associate { it.name.removePrefix("KEYCODE_") to it.getInt(null) }
        }
        private val names: Map<Int, String> by lazy {
            codes.entries.groupBy({ it.value }, { it.key }).mapValues { it.value.first() }
        }

        /** The stored name of a key code, e.g. "BUTTON_A"; the number for an unnamed code. */
        fun keyName(code: Int): String = names[code] ?: code.toString()

        /** The key code of a stored name, or null for an unknown one. */
        fun keyCode(name: String): Int? = codes[name] ?: name.toIntOrNull()

        /** A stored key name as shown, e.g. "BUTTON_A" → "A", "DPAD_UP" → "UP". */
        fun label(name: String): String =
            name.removePrefix("BUTTON_").removePrefix("DPAD_").replace('_', ' ')

        /** The slots' key names as one value; "NONE" when nothing is bound. */
        fun labels(bindings: List<String>?): String =
            bindings?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }?.joinToString(" / ") { label(it) } ?: tr("NONE")

        /** Held keys as a chord, e.g. "SELECT + L1". */
        fun chordLabel(keys: List<Int>): String = keys.joinToString(" + ") { label(keyName(it)) }
    }
}
