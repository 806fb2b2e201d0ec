package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk

/** One stop in the tour: which bubble it shows, and which pieces they reach for. */
enum class WizardStep(
    val title: String,
    val line: String,
    val previewTab: String,
    val focus: WizardFocus,
    val fields: Set<LookField>,
    /** Left out of the tour while a game is running. */
    val libraryOnly: Boolean = false,
) {
    /**
     * Declaration order is tour order, since forPlace keeps entries as declared. Moving a constant
     * moves its stop.
     */
    VIEW(tk("VIEW"), tk("The whole app's look: pixel art, or smooth and round like the newer games."),
        "PARTY", WizardFocus.WHOLE, setOf(LookField.VIEW, LookField.FONT)),
    COLORS(tk("COLORS"), tk("A theme colors the app and the companion. DARK MODE dims them for the night."),
        "PARTY", WizardFocus.WHOLE, setOf(LookField.THEME, LookField.DARK, LookField.FONT)),
    IN_GAME(tk("IN A GAME"), tk("While you play: the companion in the game's own colors, or in your theme."),
        "PARTY", WizardFocus.WHOLE, setOf(LookField.GAME_COLORS)),
    TEXT(tk("TEXT"), tk("The letters everywhere in the app: their font and their size."),
        "PARTY", WizardFocus.WHOLE, setOf(LookField.FONT, LookField.SIZE)),
    PICTURES(tk("PICTURES"), tk("A picture of your own behind the companion, and behind the app's screens."),
        "PARTY", WizardFocus.WHOLE, setOf(LookField.BACKGROUND)),
    /**
     * This is the only stop whose focus is the tab bar rather than the whole screen.
     */
    TAB_BAR(tk("TAB BAR"), tk("The companion's tabs: where they sit, how big, names or icons, and which ones."),
        "HOME", WizardFocus.TAB_BAR, setOf(LookField.TAB_BAR)),
    HOME(tk("HOME"), tk("The companion's first tab: which cards it shows, and the shortcuts under them."),
        "HOME", WizardFocus.WHOLE, setOf(LookField.HOME)),
    BATTLE(tk("BATTLE"), tk("The look of the companion's battle screen. Both work the same way."),
        "BATTLE", WizardFocus.WHOLE, setOf(LookField.BATTLE)),
    LIBRARY(tk("LIBRARY"), tk("How the library shows your games, and where its menu bar sits."),
        "HOME", WizardFocus.WHOLE, setOf(LookField.LIBRARY), libraryOnly = true),
    /**
     * The last stop has an empty field set, so it reaches for no piece.
     */
    DONE(tk("ALL SET"), tk("Here's what you changed. KEEP IT, or put everything back."),
        "HOME", WizardFocus.WHOLE, emptySet());

    /** The party slot to preview with; only the TEXT stop picks one. */
    val previewMon: Int?
        get() = if (this == TEXT) 0 else null

    /**
     * Outside a game all ten stops show. In a game only LIBRARY is dropped, leaving nine.
     */
    companion object {
        /** In a game there is no library to set up, so no stop for one. */
        fun forPlace(inGame: Boolean): List<WizardStep> =
            entries.filterNot { inGame && it.libraryOnly }
    }
}
