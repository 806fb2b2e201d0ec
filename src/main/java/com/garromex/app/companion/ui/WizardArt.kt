/*
 * Each case of this sealed set carries settings values, such as dark mode, font, tab bar, menu
 * bar, background, battle style or library layout, and a WizardChoice can hold one of them in its
 * nullable art field.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.BattleStyle
import com.garromex.app.companion.HomeCard
import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.ui.theme.AppFontSize
import com.garromex.app.companion.ui.theme.AppView
import com.garromex.app.companion.ui.theme.DarkModeSetting
import com.garromex.app.companion.ui.theme.FontChoice
import com.garromex.app.companion.ui.theme.LookBackground
import com.garromex.app.companion.ui.theme.MenuBarPlace
import com.garromex.app.companion.ui.theme.TabBarPlace

/**
 * Because the interface is sealed, the cases below are its only implementations, so a when over a
 * WizardArt can cover every case without an else branch; the data classes compare equal when their
 * fields match.
 */
sealed interface WizardArt {
    data class Dark(val setting: DarkModeSetting) : WizardArt
    data class Size(val size: AppFontSize) : WizardArt
    data class Font(val font: FontChoice) : WizardArt
    data class View(val view: AppView) : WizardArt
    data class TabPlace(val place: TabBarPlace) : WizardArt
    data class Tab(val id: String) : WizardArt
    data class TabShow(val icons: Boolean, val plain: Boolean) : WizardArt
    data class TabSize(val compact: Boolean) : WizardArt
    data class MenuBar(val place: MenuBarPlace, val compact: Boolean) : WizardArt
    /**
     * This is the only case with no fields, so it exists as one shared instance.
     */
    data object AddPicture : WizardArt
    data class InGame(val gameColors: Boolean) : WizardArt
    data class Home(val card: HomeCard) : WizardArt
    data class Background(val choice: LookBackground, val companion: Boolean) : WizardArt
    data class Theme(val label: String) : WizardArt
    data class Battle(val style: BattleStyle) : WizardArt
    data class Library(val layout: LibraryLayout) : WizardArt
}
