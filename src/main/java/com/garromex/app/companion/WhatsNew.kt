/*
 * Holds hard-coded release notes as Notes made of titled Sections, lists them newest first in
 * RELEASES, and decides which notes to show after an update. Most releases are private values
 * written out in full. A hotfix entry is built by copying its base release's notes under the
 * hotfix's version, with one extra line at the head of the FIXES section. When the update flag is
 * set, due compares the current version with the last one seen, both as exact strings and as
 * releases cut down by releaseOf. If the release has changed, it looks the notes up through
 * notesFor, which falls back to the version without its '-' suffix.
 */
package com.garromex.app.companion

/** The release notes for each version, shown on the What's New screen. */
object WhatsNew {

    /** A release's notes. */
    class Notes(val version: String, val sections: List<Section>)

    /** One heading's worth of notes. */
    class Section(val title: String, val items: List<String>)

    /** A hotfix's notes: those of the release it fixes, with its own line first among the fixes. */
    private fun hotfix(version: String, notes: Notes, line: String): Notes {
        /**
         * Matches by title, so only the first section titled FIXES gets the hotfix line. The `!==`
         * check below then replaces that exact instance and leaves every other section, even one
         * with the same title, as it was.
         */
        val fixes = notes.sections.firstOrNull { it.title == FIXES }
        val sections =
            if (fixes == null) notes.sections + Section(FIXES, listOf(line))
            else notes.sections.map { section ->
                if (section !== fixes) section
                else Section(FIXES, listOf(line) + section.items)
            }
        /**
         * The result carries the hotfix's version, not the base's, so notesFor finds it by the
         * hotfix number.
         */
        return Notes(version, sections)
    }

    /**
     * Section titles. FIXES is also the title hotfix searches for, so a fixes section written
     * under any other title would not receive the hotfix line.
     */
    const val NEW = "NEW"
    const val FIXES = "FIXES"

    /** Newest first. A hotfix stands in for the release it fixes. */
    val RELEASES: List<Notes> by lazy {
        listOf(
            NOTES_1_7_1,
            NOTES_1_7_0,
            hotfix("1.6.2.2", NOTES_1_6_2, "1.6.2.2 HOTFIX: updates now come from companion-updates.example, and games open again on the Anbernic RG Rotate."),
            hotfix("1.6.2.1", NOTES_1_6_2, "1.6.2.1 HOTFIX: games open again on the Anbernic RG Rotate instead of closing at once."),
            NOTES_1_6_1,
            NOTES_1_6_0,
            hotfix("1.5.0.1", NOTES_1_5_0, "1.5.0.1 HOTFIX: turning a Samsung Galaxy sideways no longer closes the game."),
        ) + OLDER
    }

    /**
     * Newest release, first in RELEASES. It has a NEW section of twelve items and a FIXES section
     * of three.
     */
    private val NOTES_1_7_1 = Notes("1.7.1", listOf(
        Section(NEW, listOf(
            "New games: Royal Sapphire, Hasep, Azoth, Pisces, Super Dark Worship, Platinum Emerald, FireRed & LeafGreen+, Shin Pokémon Red and Blue, Following Platinum and Following Renegade Platinum.",
            "Battle numbers: how much of the foe's HP each move takes, the hits it needs, who moves first, the BEST move and each ball's CATCH chance.",
            "BATTLE COACH and UNDO TURN: advice on your turn's screen, hold a move to see how the turn ends, and take back a turn you regret.",
            "3DS games: MAP, DEX, GUIDE with NEXT BOSS, BOXES and CARD tabs, IVs and EVs in the summary, GAME SPEED and 3DS RESOLUTION.",
            "DS games: a BOXES tab, the DEX's AREA, LEVEL CAP, SOFT RESET in the QUICK MENU and STEADY music on DSperate.",
            "RANDOMIZE and GAME KITS: make a shuffled new run of your own game, and get the official kits, both in TOOLS.",
            "HUD WINGS: your party, the minimap and the battle's matchup fill the black bars beside the game.",
            "AREA maps and MAP ITEMS: towns, routes and every building in the GBA games, with the items to find there.",
            "EXPAND: about twenty more hacks and the Game Boy games' openings, and AUTO ZOOM picks what text, menus and battles do with your zoom.",
            "QUALITY OF LIFE: GAME CLOCK sets each game's time of day, and INSTANT TEXT, REUSABLE TMS, NO HMS NEEDED, EXP SHARE, QUICK HATCH and WILD PIN reach many more games.",
            "Languages: the whole app in Simplified Chinese, and Black's Russian translation in pixel letters.",
            "Saves: EXPORT SAVE in a game's menu copies its save out, and 3DS DATA picks where 3DS games keep theirs.",
        )),
        Section(FIXES, listOf(
            "Smoother play: 1x no longer turns choppy after a while on the Retroid Pocket Nova and similar devices, and SMOOTHING works on Mali GPUs.",
            "DS and 3DS: no white screen on Intel Chromebooks, BananaDS no longer crashes as a game starts, and X and Y Legacy build on phones with less memory.",
            "Freezes: none in the library while it reads your folders, none after fishing from the bag in Red, Blue and Yellow, and a patch too big for your device says so.",
        )),
    ))

    /**
     * Listed as is in RELEASES, with no hotfix derived from it.
     */
    private val NOTES_1_7_0 = Notes("1.7.0", listOf(
        Section(NEW, listOf(
            "3DS games: Pokémon X, Y, Omega Ruby, Alpha Sapphire, Sun and Moon, with their party, bag and map on the companion.",
            "Mystery Dungeon: Red Rescue Team and Explorers of Sky, Time and Darkness, with TEAM, DUNGEON and JOBS.",
            "New games: Boundless Black 2, Generation 3 Evolved, Heart and Soul Legends and Green in English.",
            "VIEW MODERN and CUSTOMIZE: a new look after the newer games, set up step by step.",
            "MY LOOK: your own themes, pictures, moving backgrounds and fonts, and a snowy CHRISTMAS theme.",
            "HOME tab: your party, map and trainer at a glance, with shortcuts to every tab.",
            "SHINY HUNT and SPOILERS: count your hunts, and keep what's ahead hidden.",
            "Backups and AUTO STATE: your save backed up and your resume point kept while you play.",
            "BUILT-IN CHEATS: infinite HP and PP and max money in GBA games, and DS cheat databases.",
            "Battle INFO and GUIDE: how much HP each move takes, and every boss's team.",
            "MISSIONS: Unbound's mission log and the quest menus of other hacks.",
            "Save editor: ROM hacks' saves, PAL PARK, POKé TRANSFER and your whole COLLECTION.",
            "PATCH A ROM: .xdelta, IPS and UPS patches, and X and Y Legacy made from your own games.",
            "Bug reports and offline achievements: SEND A BUG REPORT in SETTINGS, and RetroAchievements offline through RAOfflineProxy.",
        )),
        Section(FIXES, listOf(
            "Starting a game: its name and a spinner show until it's up, instead of a frozen screen.",
        )),
    ))

    /**
     * Base for both 1.6.2 hotfixes. Each hotfix puts its own line ahead of these five fixes, and
     * the NEW list is shared unchanged.
     */
    private val NOTES_1_6_2 = Notes("1.6.2", listOf(
        Section(NEW, listOf(
            "New games: Clover, Elysium, Sacred Gold and Storm Silver, Oops All Eevees!, Rhythm, Ceruleum, RecordKeepers, Red and Yellow with Gen II Graphics, Italian Unbound, and the German Platinum.",
            "New look: the menus in the games' summary style in GarroMex's blue, a move page, and FONT to pick the app's letters.",
            "POKéMON PICTURES: each Pokémon's own picture on PARTY, in the summary, in battle and on the HUD.",
            "Summary: drag a Pokémon's moves into a new order, and see an egg's types and stats before it hatches.",
            "ITEM POPUPS and MOVE ADVICE: a card when you pick up an item, and advice on which move to forget.",
            "Game Boy games: shiny Pokémon, RUNNING SHOES, EXP SHARE, INSTANT TEXT, REUSABLE TMS and NUZLOCKE.",
            "DS games: INSTANT TEXT, REUSABLE TMS, EXP SHARE, SHINY ODDS, NUZLOCKE and IVs and EVs on STATS.",
            "Ruby and Sapphire: HIDE BATTLE MENU, the POKéMON switch, LAST BALL, EXP SHARE, LEVEL CAP and the PC's moves.",
            "DS CORE: BANANADS, a third DS emulator, on Android 10 and up.",
            "BETA UPDATES: try new versions before everyone else, in Settings > APP.",
        )),
        Section(FIXES, listOf(
            "DS on one screen: the music keeps playing through menus, and Gen 5 no longer leaves an empty touch screen after a battle.",
            "DS at normal speed: every frame shows on 120 Hz screens, with the faster DS cores too.",
            "EXPAND: weather now fills the whole view when you zoom out.",
            "Cheats: read when a game starts, not every time you flip one.",
            "Weak devices: games run lighter, with EXPAND on too.",
        )),
    ))

    /**
     * Has only a FIXES section. A hotfix built on it would prepend its line there rather than add
     * a new section.
     */
    private val NOTES_1_6_1 = Notes("1.6.1", listOf(
        Section(FIXES, listOf(
            "Normal speed: games no longer stutter at 1x on 120 Hz screens (AYN Thor, Retroid Pocket 6, many phones), and DS games' top screen no longer stays white.",
            "Library: your games stay listed after an update, and a long folder scan keeps what it has found if you leave.",
            "FLY in Unbound: works with any Pokémon the game's own menu would fly with, even one that doesn't know the move.",
            "DS on one screen: SHADERS now reach the battle buttons and messages too.",
            "Archives: a .zip with no game inside says so instead of closing the app.",
        )),
    ))

    private val NOTES_1_6_0 = Notes("1.6.0", listOf(
        Section(NEW, listOf(
            "FREE FLIGHT: take off from the MAP tab or the quick menu and fly over the map yourself.",
            "Scenic FLY: FLY takes you there through the sky. FLY STYLE brings back the classic way.",
            "FLY ON and RIDE ON: fly in a balloon, a helicopter, a zeppelin or a plane, and ride a motorcycle or a scooter instead of the bike.",
            "New games: Epsilon Emerald, Heartfelt Gold, Pokémon Brown, Blaze Black 2 and Volt White 2 Redux, Team Rocket Edition 2026 v3.1, Monomyth v1.2, and German Red, Blue, Crystal, Gold and Silver.",
            "GAME LOOK: the companion and the HUD in each game's own colours.",
            "GAMEPLAY: NO HMS NEEDED, EXP SHARE, LEVEL CAP, AUTO REFILL, SHINY ALERT and BOSS RETRY.",
            "POKéMON CENTER: heal your party, relearn or forget a move and rename a Pokémon from anywhere.",
            "SAVE EDITOR: a Pokémon's own page (nature, IVs, EVs, level, shiny), box tools and the Pokédex, now for DS saves too.",
            "PAL PARK and POKé TRANSFER: bring Pokémon from your GBA saves to the DS games. COLLECTION lists every save's Pokémon.",
            "HIDE BATTLE MENU: on two screens, pick from the companion and keep the game's battle menu off the top screen.",
            "MAP: caves and big buildings get their own map, floor by floor.",
            "DS CORE: a second DS emulator, faster on weaker devices. AUTO picks it for you.",
        )),
        Section(FIXES, listOf(
            "Smoother play: a game that turns choppy gets smooth again by itself, and DS games skip a frame on devices that can't keep up.",
            "STEADY music: comes back after the screen sleeps, like the AYN Thor's lid closed and opened.",
            "DS battles on one screen: the companion's tab stays where you can tap it.",
        )),
    ))

    private val NOTES_1_5_0 = Notes("1.5.0", listOf(
        Section(NEW, listOf(
            "New games: Monomyth v1.1, Yellow Legacy, Crystal Legacy, Renegade Platinum and Modern Emerald.",
            "Korean: the whole app in Korean.",
            "Fresh look: a refreshed HUD, quick menu and battle buttons, with new animations.",
            "DS in more languages: HeartGold to White 2 in French, German, Spanish, Italian, Japanese and Korean, and Platinum in Spanish.",
            "DS on one screen: menus load faster, behind a steady picture instead of the fades.",
            "CHEATS on DS: Action Replay DS codes.",
            "INSTANT TEXT: the GBA games' dialogue shows all at once.",
            "BATTLE STYLE: a Gen 5 battle screen for the companion, beside the Gen 4 one.",
            "Field moves: teach TMs from the bag, FLASH from the quick menu, and the whole PC menu anywhere.",
            "Library: search your games, show SUPPORTED ONLY, and ADD TO HOME for a game's own icon.",
            "FOLD LAYOUT: a half open foldable puts the game and the companion on either side of the hinge.",
            "Touch controls: new layouts, looks and colours, X and Y buttons, and Delta skins.",
        )),
        Section(FIXES, listOf(
            "SoulGold: switching Pokémon from the companion follows your PARTY MENU option.",
            "Smoother play: steadier frames on the RG DS and other screens that tick unevenly.",
            "Unbound: no more white box behind the text boxes with EXPAND on.",
        )),
    ))

    /** Older releases. */
    private val OLDER: List<Notes> = listOf(
        NOTES_1_5_0,
        Notes("1.4.0", listOf(
            Section(NEW, listOf(
                "DS on one screen: hold your device sideways and the touch screen floats in when the game needs it.",
                "New DS games: Pokémon White, Black 2, White 2, Origin HeartGold, and German HeartGold and SoulSilver.",
                "New GBA games: Let's Go, Monomyth, Team Rocket Edition 2026 (Spanish), and randomized FireRed and Emerald.",
                "BOXES: your PC's boxes in the companion. Move Pokémon between a box and your party.",
                "THEME: colour the app and the companion, with eight new themes and a few for the holidays.",
                "TRADE EVOLUTIONS: evolve a Pokémon that needs a trade, from its summary.",
                "GAME VOLUME: a volume slider, MUTE GAME and a MUTE hotkey.",
                "PATCH A ROM: turn a .bps patch into a game, from the library's TOOLS.",
                "LINK PLAY: two to four GBA games joined by a link cable, to trade and battle between them.",
                "SAVE EDITOR: change a game's boxes, bag and money in its save.",
                "TRADE SAVES: move Pokémon between your games' saves, the way a trade would.",
            )),
            Section(FIXES, listOf(
                "Game Boy sound: no more crackle in Yellow, Crystal and the other Game Boy games.",
                "Sound: no more wobble in the music's pitch while you play.",
                "Black: a party of six no longer blanks the companion.",
                "Black 2 and White 2: the battle's text box looks like the game's, and the bag shows the item you pick.",
            )),
        )),
        Notes("1.3.3", listOf(
            Section(NEW, listOf(
                "New games: Pokémon Black, Wishes of Tomorrow, PureRed / PureBlue and Dreamstone Mysteries.",
                "SHINY ODDS: pick how often wild Pokémon are shiny. Shiny ones get their own icons and marks.",
                "NUZLOCKE: a new tab that keeps score of your run.",
                "DS RESOLUTION: the DS games' 3D drawn sharper, up to 8x.",
            )),
            Section(FIXES, listOf(
                "Hotkeys: one with SELECT or START in it no longer swallows that button in the game.",
                "WILD ENCOUNTERS: turning it back on always brings the wild Pokémon back.",
                "Fast-forward and Game Boy sound: FF takes effect as soon as you turn it on, and loud Game Boy music no longer crackles.",
            )),
        )),
        Notes("1.3.2", listOf(
            Section(NEW, listOf(
                "Phones held upright: the game on top, the companion in the middle and the touch controls at the bottom.",
                "DS games: X and Y on the touch controls, and the buttons in the bottom corners when you hold one screen sideways.",
                "COMPANION hotkey: opens the companion on one screen.",
                "Nicknames: the party shows them in the Game Boy games, R.O.W.E. and Elite Redux too.",
            )),
            Section(FIXES, listOf(
                "GBA games: no longer crash when you close them.",
                "Gold and Silver: listed under GBC.",
                "SoulGold: shiny party icons, and NEXT BOSS follows the Elite Four.",
                "Library: no longer freezes while it reads new games.",
            )),
        )),
    )

    /** A version's own notes, else those of the version without its '-' suffix. */
    fun notesFor(version: String): Notes? =
        RELEASES.firstOrNull { it.version == version }
            ?: RELEASES.firstOrNull { it.version == version.substringBefore('-') }

    /** The release a version belongs to: at most its first three numbers, without any '-' suffix. */
    fun releaseOf(version: String): String {
        val parts = version.substringBefore('-').split('.')
        return if (parts.size > 3) parts.take(3).joinToString(".") else parts.joinToString(".")
    }

    /** The notes to show after an update to a new release, or null when none are due. */
    fun due(current: String, lastSeen: String?, updated: Boolean): Notes? {
        // Notes show only when the caller reports an update. A fresh install or an ordinary launch
        // never gets them.
        if (!updated) return null
        // The exact same version was already seen, so nothing new is due.
        if (lastSeen == current) return null
        if (lastSeen?.let { releaseOf(it) } == releaseOf(current)) return null
        // Can still be null when neither the full version nor its suffix-stripped form matches an
        // entry. "1.6.2" is one such version, since RELEASES holds only its hotfixes.
        return notesFor(current)
    }
}
