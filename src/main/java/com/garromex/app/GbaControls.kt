/*
 * Keeps each game button's device key names in a properties file under a given folder and turns
 * them into the key-code-to-GBA-bit map that GbaInput reads. rawBindings lays what readStored
 * parses over each button's defaults. setBindingNamed and clearBinding read that merged map,
 * change it and rewrite the whole file through write. resetBindings deletes the file, so every
 * button falls back to its defaults.
 */
package com.garromex.app

import com.garromex.app.companion.KeyCapture
import com.garromex.app.companion.i18n.tk
import okio.FileSystem
import okio.Path

/**
 * The game buttons and the device keys bound to them, kept in `controls.properties` in the
 * controls folder (one `BUTTON=KEY,KEY` line each). A button with no line has its default keys.
 */
object GbaControls {
    const val FILE = "controls.properties"

    enum class Group(val title: String) {
        ALL(tk("EVERY GAME")), GBA(tk("GBA")), APP(tk("APP"));

        /**
         * ALL overlaps every group, so ALL with GBA is true while GBA with APP is false.
         */
        fun overlaps(other: Group): Boolean = this == other || this == ALL || other == ALL
    }

    /** A game button; [bit] is its GBA keypad bit (0 for a button that is not a GBA key). */
    enum class Btn(
        val title: String,
        val bit: Int,
        val group: Group,
        val dpad: Boolean = false,
        val canClear: Boolean = false,
        val subtitle: String? = null,
        val defaults: List<String> = emptyList(),
    ) {
        A(tk("A"), 1, Group.ALL, defaults = listOf("BUTTON_A", "X")),
        B(tk("B"), 2, Group.ALL, defaults = listOf("BUTTON_B", "Z")),
        SELECT(tk("SELECT"), 4, Group.ALL, defaults = listOf("BUTTON_SELECT", "DEL")),
        START(tk("START"), 8, Group.ALL, defaults = listOf("BUTTON_START", "ENTER")),
        RIGHT(tk("RIGHT"), 16, Group.ALL, dpad = true, defaults = listOf("DPAD_RIGHT")),
        LEFT(tk("LEFT"), 32, Group.ALL, dpad = true, defaults = listOf("DPAD_LEFT")),
        UP(tk("UP"), 64, Group.ALL, dpad = true, defaults = listOf("DPAD_UP")),
        DOWN(tk("DOWN"), 128, Group.ALL, dpad = true, defaults = listOf("DPAD_DOWN")),
        R(tk("R"), 256, Group.GBA, defaults = listOf("BUTTON_R1", "S")),
        L(tk("L"), 512, Group.GBA, defaults = listOf("BUTTON_L1", "A")),
        /**
         * START_2 and SELECT_2 reuse START's and SELECT's bits, so their keys press the same GBA
         * key; they have no default keys.
         */
        START_2(tk("START 2"), 8, Group.GBA, canClear = true, subtitle = tk("A second key for START")),
        SELECT_2(tk("SELECT 2"), 4, Group.GBA, canClear = true, subtitle = tk("A second key for SELECT")),
        /**
         * Bit 0 keeps this button out of keyBits, so its keys never reach the keypad mask.
         */
        TO_COMPANION(tk("COMPANION"), 0, Group.APP, canClear = true, subtitle = tk("Opens the companion"), defaults = listOf("BUTTON_Y")),
    }

    private fun file(dir: Path) = dir / FILE

    /**
     * Any read or parse failure yields no stored bindings, so every button gets its defaults.
     */
    private fun readStored(dir: Path): Map<Btn, List<String>> = runCatching {
        val fs = FileSystem.SYSTEM
        if (!fs.exists(file(dir))) return emptyMap()
        fs.read(file(dir)) { readUtf8() }.lines().mapNotNull { line ->
            val name = line.substringBefore('=', "").trim()
            val btn = Btn.entries.firstOrNull { it.name == name } ?: return@mapNotNull null
            // An empty value gives an empty list, and rawBindings keeps that instead of the
            // defaults, so a cleared button stays cleared.
            btn to line.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() }
        }.toMap()
    }.getOrDefault(emptyMap())

    private fun write(dir: Path, stored: Map<Btn, List<String>>): Boolean = runCatching {
        FileSystem.SYSTEM.createDirectories(dir)
        FileSystem.SYSTEM.write(file(dir)) {
            // The file is overwritten with only the buttons in stored.
            for ((btn, keys) in stored) writeUtf8("${btn.name}=${keys.joinToString(",")}\n")
        }
        true
    }.getOrDefault(false)

    /** Every button's key names: the stored ones, else its defaults. */
    fun rawBindings(dir: Path): Map<Btn, List<String>> {
        val stored = readStored(dir)
        return Btn.entries.associateWith { stored[it] ?: it.defaults }
    }

    /** Key code → GBA bits, for [GbaInput]. */
    fun keyBits(bindings: Map<Btn, List<String>>): Map<Int, Int> {
        val out = mutableMapOf<Int, Int>()
        for ((btn, names) in bindings) for (name in names) {
            val code = KeyCapture.keyCode(name) ?: continue
            // A key bound to several buttons gets their bits ORed: X on A (1) and START_2 (8)
            // gives 9. Key names that KeyCapture cannot resolve are skipped.
            if (btn.bit != 0) out[code] = (out[code] ?: 0) or btn.bit
        }
        return out
    }

    /** Binds [key] to [btn] alone, taking it off any other button. */
    fun setBindingNamed(dir: Path, btn: Btn, key: String): Boolean {
        // This starts from the merged bindings, so the file then holds a line for every button,
        // defaults included. Binding X to B drops X from A, leaving A with BUTTON_A.
        val all = rawBindings(dir).mapValues { (b, keys) -> if (b == btn) listOf(key) else keys - key }
        return write(dir, all)
    }

    fun clearBinding(dir: Path, btn: Btn): Boolean {
        // A button not marked canClear returns false and nothing is written.
        if (!btn.canClear) return false
        return write(dir, rawBindings(dir) + (btn to emptyList()))
    }

    fun resetBindings(dir: Path) {
        // Deletion errors are ignored; with no file, every button reads back its defaults.
        runCatching { FileSystem.SYSTEM.delete(file(dir)) }
    }
}
