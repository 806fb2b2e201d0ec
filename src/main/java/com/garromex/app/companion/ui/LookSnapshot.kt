package com.garromex.app.companion.ui

import com.garromex.app.Prefs
import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.HomeTab
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppFont
import com.garromex.app.companion.ui.theme.AppFontSize
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.AppView
import com.garromex.app.companion.ui.theme.AppViews
import com.garromex.app.companion.ui.theme.CustomFont
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.DarkMode
import com.garromex.app.companion.ui.theme.DarkModeSetting
import com.garromex.app.companion.ui.theme.LookBackground
import com.garromex.app.companion.ui.theme.MenuBarPlace
import com.garromex.app.companion.ui.theme.MenuBarSize
import com.garromex.app.companion.ui.theme.TabBarPlace
import com.garromex.app.companion.ui.theme.ThemeStore
import com.garromex.app.companion.ui.theme.themeById

// The look and feel of the app at one moment, as a value that can be restored
// later and compared with another.
//
// A LookField names one slice of the look, so [restore] can put back just the
// slices it is given and leave the rest alone.
data class LookSnapshot(
    val view: AppView,
    val themeId: Int,
    // The theme chosen before a seasonal theme took over.
    val themeBefore: Int,
    val dark: DarkModeSetting,
    val font: AppFont,
    /** The custom font worn while [font] is CUSTOM. */
    val customFont: CustomFont?,
    val fontRetro: Int,
    val size: AppFontSize,
    /** The percentage used while [size] is CUSTOM. */
    val sizePercent: Int,
    val tabPlace: TabBarPlace,
    val tabCompact: Boolean,
    val tabIcons: Boolean,
    val tabPlain: Boolean,
    val gameColors: Boolean,
    /** The app and companion backgrounds. */
    val appBackground: LookBackground = LookBackground.DEFAULT,
    val companionBackground: LookBackground = LookBackground.DEFAULT,
    /** Where the menu bar sits, and its size. */
    val menuPlace: MenuBarPlace = MenuBarPlace.AUTO,
    val menuSize: MenuBarSize = MenuBarSize.AUTO,
    /** The Home tab's card order, one id per card, top to bottom. */
    val homeCards: List<String>? = null,
    /** The chosen battle style. */
    val battleStyle: BattleStyle? = null,
    val libraryLayout: LibraryLayout? = null,
    /** The companion screen's tabs shown on the bar. */
    val companionTabs: List<String>? = null,
    /** The Home shortcuts' places. */
    val homeShortcuts: List<String>? = null,
) {
    /** Write the given [fields] back into the engines so the look matches this
     *  snapshot. Values kept in [prefs] are only written when [prefs] is given. */
    fun restore(fields: Set<LookField> = LookField.entries.toSet(), prefs: Prefs? = null) {
        // With no current record, the record-side values are skipped but the engines below are
        // still updated.
        val rec = ThemeStore.current
        if (LookField.VIEW in fields) {
            rec?.appView = view.ordinal
            AppViews.setting = view
        }
        if (LookField.THEME in fields) {
            rec?.appTheme = themeId
            rec?.themeBeforeSeasonal = themeBefore
            AppColors.applyTheme(themeById(themeId))
        }
        if (LookField.DARK in fields) DarkMode.set(dark)
        if (LookField.FONT in fields) {
            rec?.appFontRetro = fontRetro
            // A custom font is only worn again if it is still among the saved fonts.
            val clone = customFont.takeIf { font == AppFont.CUSTOM && it in CustomLook.fonts }
            // A CUSTOM font whose font is missing or no longer saved falls back to DEFAULT, so the
            // engine is never set to CUSTOM without a font to wear.
            if (clone != null) AppFonts.wear(clone) else AppFonts.set(if (font == AppFont.CUSTOM) AppFont.DEFAULT else font)
        }
        if (LookField.SIZE in fields) {
            // The percent is written before changeSize runs, so it is already in place when a
            // CUSTOM size is applied.
            rec?.fontSizePercent = sizePercent
            AppFonts.customPercent = sizePercent
            AppFonts.changeSize(size)
        }
        if (LookField.TAB_BAR in fields) {
            CustomLook.changeTabBar(tabPlace, tabCompact)
            CustomLook.changeTabIcons(tabIcons, tabPlain)
            companionTabs?.let { prefs?.companionTabs = it }
        }
        // The change is only made when the setting actually differs, so restoring the same value
        // does nothing.
        if (LookField.GAME_COLORS in fields && CompanionSkins.enabled != gameColors) {
            CompanionSkins.change(gameColors)
        }
        if (LookField.BACKGROUND in fields) {
            CustomLook.setBackground(false, appBackground)
            CustomLook.setBackground(true, companionBackground)
        }
        if (LookField.LIBRARY in fields) {
            // The menu bar travels with LIBRARY, not with TAB_BAR, so restoring only TAB_BAR
            // leaves the menu bar as it is.
            CustomLook.changeMenuBar(menuPlace, menuSize)
            libraryLayout?.let { prefs?.libraryViewMode = it.ordinal }
        }
        if (LookField.HOME in fields) {
            homeCards?.let { prefs?.homeCards = it }
            homeShortcuts?.let { prefs?.homeShortcuts = it }
        }
        // The battle style is written only when both the snapshot holds one and [prefs] is given.
        // The same holds for the other prefs-backed fields above.
        if (LookField.BATTLE in fields) battleStyle?.let { prefs?.battleStyle = it.id }
    }

    /** What changed between this snapshot and a later one [now]. */
    fun changes(now: LookSnapshot): List<LookChange> = buildList {
        // Labels are compared, not values, so two settings that show the same label count as
        // unchanged. For example, a CUSTOM font with no custom font and DEFAULT both show
        // DEFAULT's label.
        fun chg(field: String, a: String, b: String) { if (a != b) add(LookChange(field, a, b)) }
        chg(tk("VIEW"), view.label, now.view.label)
        chg(tk("THEME"), themeById(themeId).label, themeById(now.themeId).label)
        chg(tk("DARK MODE"), dark.label, now.dark.label)
        chg(tk("IN GAME"), gameColorsLabel(gameColors), gameColorsLabel(now.gameColors))
        chg(tk("FONT TYPE"), fontLabel(), now.fontLabel())
        chg(tk("FONT SIZE"), sizeLabel(), now.sizeLabel())
        chg(tk("TAB BAR"), tabPlace.label, now.tabPlace.label)
        chg(tk("SIZE"), if (tabCompact) tk("COMPACT") else tk("NORMAL"), if (now.tabCompact) tk("COMPACT") else tk("NORMAL"))
        // "Show as" folds icons + the plain-icon variant into one choice.
        chg(tk("SHOW AS"), showLabel(), now.showLabel())
        // Which tabs made the bar, by their own labels, in order.
        if (companionTabs != null && now.companionTabs != null) {
            // This is only compared when both snapshots were taken with prefs. A null on either
            // side skips the row rather than showing a change.
            chg(tk("ON THE BAR"),
                companionTabs.joinToString(", ") { companionTabLabel(it) },
                now.companionTabs.joinToString(", ") { companionTabLabel(it) })
        }
        chg(tk("COMPANION BACKGROUND"), companionBackground.label, now.companionBackground.label)
        chg(tk("APP BACKGROUND"), appBackground.label, now.appBackground.label)
        if (homeCards != null && now.homeCards != null) {
            chg(tk("HOME TAB"), cardsLabel(homeCards), cardsLabel(now.homeCards))
        }
        if (homeShortcuts != null && now.homeShortcuts != null) {
            // The shortcuts by label; "None" when there are none.
            chg(tk("SHORTCUTS"), shortcutsLabel(homeShortcuts), shortcutsLabel(now.homeShortcuts))
        }
        if (battleStyle != null && now.battleStyle != null) {
            chg(tk("BATTLE STYLE"), battleStyle.label, now.battleStyle.label)
        }
        if (libraryLayout != null && now.libraryLayout != null) {
            chg(tk("LIBRARY VIEW"), libraryLayout.label, now.libraryLayout.label)
        }
        chg(tk("MENU BAR"), menuPlace.label, now.menuPlace.label)
        // Unlike the other labels, the menu-bar size label goes through tk here.
        chg(tk("MENU BAR SIZE"), tk(menuSize.label), tk(now.menuSize.label))
    }

    // The Home shortcuts by their own tab labels, joined; "None" when empty.
    private fun shortcutsLabel(places: List<String>): String =
        HomeTab.places(places).filter { it.isNotEmpty() }.joinToString(", ") { companionTabLabel(it) }.ifEmpty { tk("NONE") }

    // The Home tab's cards by their own labels, joined top to bottom.
    private fun cardsLabel(ids: List<String>): String =
        HomeTab.cards(ids).joinToString(" + ") { it.label }.ifEmpty { tk("NONE") }

    private fun gameColorsLabel(on: Boolean): String = tk(if (on) "GAME COLORS" else "MY THEME")

    /**
     * A CUSTOM font with a null custom font reads as DEFAULT, the same font restore would fall
     * back to.
     */
    private fun fontLabel(): String =
        if (font == AppFont.CUSTOM) customFont?.label ?: AppFont.DEFAULT.label else font.label

    /**
     * A CUSTOM size shows its percent, so 115 reads "115%". Other sizes use their own label.
     */
    private fun sizeLabel(): String =
        if (size == AppFontSize.CUSTOM) "$sizePercent%" else size.label

    /**
     * When icons are off, tabPlain has no effect on the label.
     */
    private fun showLabel(): String = tk(when {
        !tabIcons -> "NAMES"
        tabPlain -> "PLAIN ICONS"
        else -> "ICONS"
    })

    /**
     * With no current record, themeBefore falls back to the chosen theme's id and fontRetro falls
     * back to DEFAULT's ordinal. A snapshot taken then therefore restores those values instead of
     * leaving them unset.
     */
    companion object {
        /** Grab the current look from the engines. Without [prefs] the fields
         *  kept there stay null (and are skipped on restore). */
        fun take(prefs: Prefs? = null): LookSnapshot = LookSnapshot(
            view = AppViews.setting,
            themeId = AppColors.chosen.id,
            themeBefore = ThemeStore.current?.themeBeforeSeasonal ?: AppColors.chosen.id,
            dark = DarkMode.setting,
            font = AppFonts.setting,
            customFont = AppFonts.custom,
            fontRetro = ThemeStore.current?.appFontRetro ?: AppFont.DEFAULT.ordinal,
            size = AppFonts.size,
            sizePercent = AppFonts.customPercent,
            tabPlace = CustomLook.tabBarPlace,
            tabCompact = CustomLook.tabBarCompact,
            tabIcons = CustomLook.tabIcons,
            tabPlain = CustomLook.tabIconsPlain,
            gameColors = CompanionSkins.enabled,
            appBackground = CustomLook.appBackground,
            companionBackground = CustomLook.companionBackground,
            menuPlace = CustomLook.menuBarPlace,
            menuSize = CustomLook.menuBarSize,
            homeCards = prefs?.homeCards,
            battleStyle = prefs?.let { BattleStyle.of(it.battleStyle) },
            libraryLayout = prefs?.let { LibraryLayout.of(it.libraryViewMode) },
            companionTabs = prefs?.companionTabs,
            homeShortcuts = prefs?.let { HomeTab.places(it.homeShortcuts) },
        )
    }
}
