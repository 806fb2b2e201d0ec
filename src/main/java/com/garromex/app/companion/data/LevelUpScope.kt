package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.tk

/** Which mons a level-up pick applies to: party, PC, or both. */
enum class LevelUpScope(val label: String) {
    ALL(tk("PARTY AND PC")),
    PARTY(tk("PARTY ONLY")),
    PC(tk("PC ONLY"));

    /**
     * ALL accepts every slot; the others split on whether the slot sits in the party.
     */
    fun takes(isParty: Boolean) = when (this) {
        ALL -> true
        PARTY -> isParty
        PC -> !isParty
    }
}
