package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/**
 * The widgets the field HUD can show, and that the user can switch off one by one.
 */
enum class FieldHudPart(val label: String) {
    /**
     * An entry in FieldHudStyle.hidden is not drawn. Note MAP is labelled MINIMAP.
     */
    PARTY(tk("PARTY")), MAP(tk("MINIMAP")), BALLS(tk("POKé BALLS")), REPEL(tk("REPEL STEPS")),
    PC(tk("PC")), BAG(tk("BAG")), WILD(tk("WILD POKéMON")), MOVE_ADVICE(tk("MOVE ADVICE")),
    HUNT(tk("SHINY HUNT")),
}
