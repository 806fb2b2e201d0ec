/*
 * Builds the questions and choices that the customize wizard shows for each step. Each choice
 * carries a label, a selected flag, preview art and an onSelect action. Most actions write
 * straight to shared settings objects such as AppViews, DarkMode, AppFonts, CustomLook and
 * CompanionSkins, while tab bar arrangement, home cards and shortcuts, battle style and library
 * layout are written to the CustomizeWizard passed in. The selected flags and the lists that
 * actions edit are read when of is called, so the questions must be built again after each
 * selection to stay current. Without a wizard, the questions it keeps are either left out or shown
 * with defaults whose taps change nothing.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.COMPANION_TABS
import com.garromex.app.companion.HomeCard
import com.garromex.app.companion.HomeTab
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppFontSize
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.AppView
import com.garromex.app.companion.ui.theme.AppViews
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.DarkMode
import com.garromex.app.companion.ui.theme.DarkModeSetting
import com.garromex.app.companion.ui.theme.LookBackground
import com.garromex.app.companion.ui.theme.MenuBarPlace
import com.garromex.app.companion.ui.theme.MenuBarSize
import com.garromex.app.companion.ui.theme.TabBarPlace
import com.garromex.app.companion.ui.theme.availableThemes
import com.garromex.app.companion.ui.theme.pickTheme

/**
 * The choices behind each step of the customize wizard. Most choices apply their setting at once;
 * the ones kept by the wizard itself (tab bar arrangement, home, battle style, library layout)
 * go through [CustomizeWizard].
 *
 * @param wizard the running wizard, or null when there is none.
 */
internal object WizardChoices {

    /** The questions for the given step; [WizardStep.DONE] has none. */
    fun of(step: WizardStep, wizard: CustomizeWizard? = null): List<WizardQuestion> = when (step) {
        // Each AppView entry becomes one choice; since the entries are distinct, at most one
        // matches AppViews.current and is marked.
        WizardStep.VIEW -> listOf(
            WizardQuestion(tk("VIEW"), AppView.entries.map { option ->
                WizardChoice(
                    label = option.label,
                    selected = AppViews.current == option,
                    art = WizardArt.View(option),
                    onSelect = { AppViews.set(option) },
                )
            }),
        )

        // Themes are compared by id rather than as whole objects, and availableThemes() is asked
        // again on every build; dark mode is a separate question with its own setting.
        WizardStep.COLORS -> listOf(
            WizardQuestion(tk("THEME"), availableThemes().map { option ->
                WizardChoice(
                    label = option.label,
                    selected = AppColors.chosen.id == option.id,
                    art = WizardArt.Theme(option.label),
                    onSelect = { pickTheme(option) },
                )
            }),
            WizardQuestion(tk("DARK MODE"), DarkModeSetting.entries.map { option ->
                WizardChoice(
                    label = option.label,
                    selected = DarkMode.setting == option,
                    art = WizardArt.Dark(option),
                    onSelect = { DarkMode.set(option) },
                )
            }),
        )

        // The two choices stand for true (game colors) and false (my theme), and the one equal to
        // CompanionSkins.enabled is marked.
        WizardStep.IN_GAME -> listOf(
            WizardQuestion(tk("IN GAME"), listOf(true, false).map { option ->
                WizardChoice(
                    label = tk(if (option) "GAME COLORS" else "MY THEME"),
                    selected = CompanionSkins.enabled == option,
                    art = WizardArt.InGame(option),
                    onSelect = { CompanionSkins.change(option) },
                )
            }),
        )

        // Fonts are matched and picked by label, so the label is the key AppFonts.pick receives;
        // the size question offers a fixed list of three sizes in that order.
        WizardStep.TEXT -> listOf(
            WizardQuestion(tk("FONT TYPE"), AppFonts.menu().map { choice ->
                WizardChoice(
                    label = choice.label,
                    selected = AppFonts.currentLabel == choice.label,
                    font = choice,
                    art = WizardArt.Font(choice),
                    onSelect = { AppFonts.pick(choice.label) },
                )
            }),
            WizardQuestion(tk("FONT SIZE"), listOf(AppFontSize.SMALL, AppFontSize.MEDIUM, AppFontSize.LARGE).map { option ->
                WizardChoice(
                    label = option.label,
                    selected = AppFonts.size == option,
                    art = WizardArt.Size(option),
                    onSelect = { AppFonts.changeSize(option) },
                )
            }),
        )

        // The companion question is always present; the app question becomes null in game and
        // listOfNotNull drops it. A null wizard means no add-picture button in either question.
        WizardStep.PICTURES -> listOfNotNull(
            backgroundQuestion(wizard?.addPicture, forCompanion = true),
            // The app background is only asked about when the wizard is not running in game.
            if (wizard == null || !wizard.inGame) backgroundQuestion(wizard?.addPicture, forCompanion = false) else null,
        )

        // The position, size and show-as questions are always built; each change passes only the
        // one named argument it alters to CustomLook.
        WizardStep.TAB_BAR -> listOfNotNull(
            WizardQuestion(tk("POSITION"), TabBarPlace.entries.map { option ->
                WizardChoice(
                    label = option.label,
                    selected = CustomLook.tabBarPlace == option,
                    art = WizardArt.TabPlace(option),
                    onSelect = { CustomLook.changeTabBar(place = option) },
                )
            }),
            WizardQuestion(tk("SIZE"), listOf(false, true).map { compact ->
                WizardChoice(
                    label = tk(if (compact) "COMPACT" else "NORMAL"),
                    selected = CustomLook.tabBarCompact == compact,
                    art = WizardArt.TabSize(compact),
                    onSelect = { CustomLook.changeTabBar(compact = compact) },
                )
            }),
            WizardQuestion(
                // Three combinations of the two flags: plain icons is only offered with icons on.
                title = tk("SHOW AS"),
                choices = listOf(
                    Triple(false, false, tk("NAMES")),
                    Triple(true, false, tk("ICONS")),
                    Triple(true, true, tk("PLAIN ICONS")),
                ).map { (icons, plain, label) ->
                    WizardChoice(
                        label = label,
                        selected = CustomLook.tabIcons == icons && CustomLook.tabIconsPlain == plain,
                        art = WizardArt.TabShow(icons, plain),
                        onSelect = { CustomLook.changeTabIcons(icons, plain) },
                    )
                },
            ),
            // The tab arrangement is kept by the wizard, so without one this question is left out.
            wizard?.let { w ->
                val picked = w.companionTabs
                // The lock is judged on the list as it was when built: with five tabs picked, new
                // tabs are blocked; with four, one more tap brings it to five.
                val atFive = picked.size >= 5
                // The note is only attached at five, so below the limit no explanation is shown.
                WizardQuestion(tk("ON THE BAR"),
                    // Pokemon-only tabs are offered only when the arrangement already holds them.
                    choices = COMPANION_TABS.filter { it !in PMD_ONLY_TABS || it in picked }.map { tab ->
                        WizardChoice(
                            label = companionTabLabel(tab),
                            selected = tab in picked,
                            art = WizardArt.Tab(tab),
                            onSelect = {
                                if (tab in picked) {
                                    // Removing is always allowed, even at five, and replaces the
                                    // whole list with a copy missing that tab.
                                    wizard.companionTabs = picked - tab
                                } else if (!atFive) {
                                    // When at five and the tab is not on the bar, neither branch
                                    // runs, so the tap does nothing; the blocked flag shows why.
                                    wizard.companionTabs = picked + tab
                                }
                            },
                            // At five, only the tabs not on the bar are locked.
                            blocked = atFive && tab !in picked,
                        )
                    },
                    multi = true,
                    note = tk("Five at most: hide one to show another. The rest are under MORE.").takeIf { atFive },
                )
            },
        )

        // Shortcut and card changes go only to the wizard, so without one the step is shown but
        // taps leave nothing changed.
        WizardStep.HOME -> {
            // With no wizard, the default cards are only used to mark which choices look selected.
            val picked = wizard?.homeCards ?: HomeTab.DEFAULT_CARDS
            listOfNotNull(
                WizardQuestion(tk("CARDS"), HomeCard.entries.map { card ->
                    WizardChoice(
                        label = card.label,
                        selected = card.id in picked,
                        art = WizardArt.Home(card),
                        onSelect = { wizard?.homeCards = HomeTab.toggle(picked, card.id) },
                    )
                }, multi = true),
                wizard?.let { w ->
                    val shortcuts = w.homeShortcuts
                    // An empty string marks a free shortcut slot.
                    val blanks = shortcuts.any { it.isEmpty() }
                    // This question exists only with a wizard, since the shortcut slots live
                    // there.
                    WizardQuestion(tk("SHORTCUTS"),
                        // A new tab fills the first free slot; with no free slot nothing is added.
                        // Pokemon-only tabs are offered only when already a shortcut.
                        choices = HomeTab.shortcutTargets.filter { it !in PMD_ONLY_TABS || it in shortcuts }.map { tab ->
                            WizardChoice(
                                label = companionTabLabel(tab),
                                selected = tab in shortcuts,
                                art = WizardArt.Tab(tab),
                                onSelect = {
                                    val slot = shortcuts.indexOf(tab)
                                    when {
                                        // Keeping the slot as an empty string keeps every other
                                        // shortcut in its place: for [A, B, C], tapping B gives
                                        // [A, "", C].
                                        slot >= 0 -> { // Second tap removes; holes stay put.
                                            // A mutable copy is edited and then assigned, so the
                                            // wizard sees a new list rather than a change inside
                                            // the old one.
                                            val next = shortcuts.toMutableList()
                                            next[slot] = ""
                                            w.homeShortcuts = next
                                        }
                                        // The blanks flag was read at build time; when it is false
                                        // and the tab is not a shortcut, neither branch runs and
                                        // nothing changes.
                                        blanks -> { // Fill the first free slot.
                                            // indexOf("") finds the first free slot: from [A, "",
                                            // C], adding D gives [A, D, C].
                                            val next = shortcuts.toMutableList()
                                            next[next.indexOf("")] = tab
                                            w.homeShortcuts = next
                                        }
                                    }
                                },
                            )
                        },
                        multi = true,
                        // The limit is only explained once every slot is taken.
                        note = tk("Six at most: hide one to add another.").takeIf { !blanks },
                    )
                },
            )
        }

        // The battle style is kept only by the wizard; without one GEN4 is merely marked and taps
        // have no effect.
        WizardStep.BATTLE -> {
            // The fallback only decides which choice looks selected.
            val selected = wizard?.battleStyle ?: BattleStyle.GEN4
            listOf(
                WizardQuestion(tk("BATTLE STYLE"), BattleStyle.entries.map { option ->
                    WizardChoice(
                        label = option.label,
                        selected = selected == option,
                        art = WizardArt.Battle(option),
                        onSelect = { wizard?.battleStyle = option },
                    )
                }),
            )
        }

        // Library layout goes to the wizard, while both menu bar questions write to CustomLook at
        // once.
        WizardStep.LIBRARY -> {
            // Without a wizard, LIST is marked and layout taps do nothing.
            val selected = wizard?.libraryLayout ?: LibraryLayout.LIST
            listOf(
                WizardQuestion(tk("LIBRARY VIEW"), LibraryLayout.entries.map { option ->
                    WizardChoice(
                        label = option.label,
                        selected = selected == option,
                        art = WizardArt.Library(option),
                        onSelect = { wizard?.libraryLayout = option },
                    )
                }),
                WizardQuestion(tk("MENU BAR"), MenuBarPlace.entries.map { option ->
                    WizardChoice(
                        label = option.label,
                        selected = CustomLook.menuBarPlace == option,
                        art = WizardArt.MenuBar(option, CustomLook.menuBarSize == MenuBarSize.COMPACT),
                        onSelect = { CustomLook.changeMenuBar(place = option) },
                    )
                }),
                WizardQuestion(tk("MENU BAR SIZE"), MenuBarSize.entries.map { option ->
                    WizardChoice(
                        label = tk(option.label),
                        selected = CustomLook.menuBarSize == option,
                        art = WizardArt.MenuBar(MenuBarPlace.LEFT, option == MenuBarSize.COMPACT),
                        onSelect = { CustomLook.changeMenuBar(size = option) },
                    )
                }),
            )
        }

        // The last step asks nothing, so it returns no questions.
        WizardStep.DONE -> emptyList()
    }

    /**
     * The addPicture callback receives forCompanion, so the caller knows which background the new
     * picture is for; a null callback leaves the add choice out.
     */
    private fun backgroundQuestion(addPicture: ((Boolean) -> Unit)?, forCompanion: Boolean): WizardQuestion {
        // The current value is read once; if it is not among the options built below, no choice is
        // marked.
        val current = if (forCompanion) CustomLook.companionBackground else CustomLook.appBackground
        // Default always; a picture when one exists; the companion may also follow the app's picture.
        val options = buildList {
            // Default comes first and is offered in every case.
            add(LookBackground.DEFAULT)
            // The picture option depends on whether a picture exists for this same background.
            if (CustomLook.hasPicture(forCompanion)) add(LookBackground.PICTURE)
            // Only the companion can follow the app, and only when the app has a picture: a
            // companion without its own picture but with an app picture gets [DEFAULT,
            // SAME_AS_APP].
            if (forCompanion && CustomLook.hasPicture(false)) add(LookBackground.SAME_AS_APP)
        }
        // The setting choices come first, and the add-picture choice, if any, is appended last.
        return WizardQuestion(
            title = tk(if (forCompanion) "COMPANION BACKGROUND" else "APP BACKGROUND"),
            choices = options.map { option ->
                WizardChoice(
                    label = option.label,
                    selected = current == option,
                    art = WizardArt.Background(option, forCompanion),
                    onSelect = { CustomLook.setBackground(forCompanion, option) },
                )
            } + listOfNotNull(
                addPicture?.let {
                    // This choice is never marked selected, and action = true sets it apart from
                    // the choices that pick a background.
                    WizardChoice(
                        label = tk("ADD A PICTURE"),
                        selected = false,
                        art = WizardArt.AddPicture,
                        onSelect = { it(forCompanion) },
                        action = true,
                    )
                },
            ),
            // Without an add button, point to where pictures can be added.
            note = tk("Add pictures in the library's Settings > MY LOOK.").takeIf { addPicture == null },
        )
    }
}
