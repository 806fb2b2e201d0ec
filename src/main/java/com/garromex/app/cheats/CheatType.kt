package com.garromex.app.cheats

import com.garromex.app.companion.i18n.tk

/** What kind of code a written cheat is; [native] is the engine's type id. */
enum class CheatType(val label: String, val native: Int) {
    /**
     * Declaration order is not native order; pass native, not ordinal, to the engine.
     */
    AUTO(tk("AUTO"), 0),
    GAMESHARK(tk("GAMESHARK"), 2),
    ACTION_REPLAY(tk("ACTION REPLAY"), 3),
    CODEBREAKER(tk("CODEBREAKER"), 1),
}
