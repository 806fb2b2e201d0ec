/*
 * Lists the on-screen touch buttons, each with a translated label, a gba value and an extra flag.
 * face gives the shorter text drawn on a button, and extras collects the flagged entries.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

enum class TouchButton(val label: String, val gba: Int, val extra: Boolean = false) {
    DPAD(tk("D-PAD"), 0),
    A("A", 1),
    B("B", 2),
    L("L", 512),
    R("R", 256),
    START(tk("START"), 8),
    SELECT(tk("SELECT"), 4),
    X("X", 1024),
    Y("Y", 2048),
    FF(tk("FF"), 0, true),
    QUICK_MENU(tk("QUICK MENU"), 0, true),
    /**
     * The turbo entries reuse the gba values of A and B.
     */
    TURBO_A(tk("TURBO A"), 1, true),
    TURBO_B(tk("TURBO B"), 2, true),
    SAVE_STATE(tk("SAVE STATE"), 0, true),
    LOAD_STATE(tk("LOAD STATE"), 0, true),
    ZOOM(tk("ZOOM"), 0, true),
    REWIND(tk("REWIND"), 0, true);

    val face: String
        get() = when (this) {
            // The D-pad has an empty face, and all other unlisted buttons show their label.
            DPAD -> ""
            QUICK_MENU -> tk("MENU")
            TURBO_A -> tk("TURBO") + "\nA"
            TURBO_B -> tk("TURBO") + "\nB"
            SAVE_STATE -> tk("SAVE")
            LOAD_STATE -> tk("LOAD")
            REWIND -> tk("REWIND|button")
            else -> label
        }

    companion object {
        val extras get() = entries.filter { it.extra }
    }
}
