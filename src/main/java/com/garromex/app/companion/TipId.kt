/*
 * Enumerates the tips, each with a stored key and two flags, and turns a key string back into its
 * tip.
 */
package com.garromex.app.companion

/** Identifiants des tips, avec leur clé. */
enum class TipId(val key: String, val generic: Boolean, val early: Boolean = false) {
    ZOOM("zoom", true), EXPAND("expand", true), QUICK_MENU("quick_menu", true),
    HUD("hud", true), PC("pc", true),
    AUTO_RUN("auto_run", false), WILD("wild", false),
    REUSABLE_TMS("reusable_tms", false), FLY("fly", false),
    /**
     * This is the only tip that sets early; all the others keep the default false.
     */
    DS_TRIGGERS("ds_triggers", false, early = true);

    /**
     * Scans the entries in declaration order and returns null for an unknown key; matching is
     * exact and case-sensitive.
     */
    companion object { fun of(key: String): TipId? = entries.find { it.key == key } }
}
