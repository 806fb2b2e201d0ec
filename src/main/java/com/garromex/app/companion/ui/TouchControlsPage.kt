package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.SkinSystem
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchColors
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchLook
import com.garromex.app.companion.TouchPosition
import com.garromex.app.companion.TouchPreset
import com.garromex.app.companion.TouchShow
import com.garromex.app.companion.TouchSize
import com.garromex.app.companion.TouchStage
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr

// The layout name shown for a custom layout that has no name of its own.
val CUSTOM_LAYOUT = tk("CUSTOM")

/** The rows of the touch controls page. */
internal fun touchControlsRows(
    style: TouchControlsStyle,
    set: (TouchControlsStyle) -> Unit,
    onEdit: () -> Unit,
    // Null hides the COMPANION row.
    underGame: Boolean? = null,
    setUnderGame: (Boolean) -> Unit = {},
    expand: Boolean = false,
    touchShown: Boolean = true,
    // Imported deltaskin skins, picked per system.
    skins: List<InstalledSkin> = emptyList(),
    skinUi: TouchSkinUi? = null,
    // The system whose skin decides whether a skin is in use.
    skinSystem: SkinSystem = SkinSystem.GBA,
    onImportSkin: (() -> Unit)? = null,
    // The badge for the skin picker rows and the IMPORT row.
    skinBadge: String? = touchSkinsBadge(),
    // Plays the vibration so a change is felt.
    feel: (Int) -> Unit = {},
    // The buttons this screen drives: only their extras show, and X AND Y needs both X and Y.
    buttons: Set<TouchButton> = TouchButton.entries.toSet(),
    // The X AND Y row's badge; null falls back to the new-feature badge.
    xyBadge: String? = null,
): List<SettingRow> {
    // The entry after the given one, wrapping around; an unknown one gives the first.
    fun <T> next(list: List<T>, item: T): T = list[(list.indexOf(item) + 1) % list.size]

    // Every layout to choose between: the built-ins first, then the ones made here.
    val choices = TouchPreset.entries.map { it.label to { st: TouchControlsStyle -> st.copy(preset = it, useCustom = false) } } +
        style.customs.mapIndexed { i, c -> c.name to { st: TouchControlsStyle -> st.pickCustom(i) } }
    // A current custom layout's own name wins. With useCustom set and no current custom,
    // CUSTOM_LAYOUT shows, otherwise the preset's label.
    val currentName = style.currentCustom?.name
        ?: if (style.useCustom) CUSTOM_LAYOUT else style.preset.label
    // A skin in use takes the layout rows out of use.
    val skinInUse = style.skinFor(skinSystem)?.let { id -> skins.any { it.id == id } } == true
    // listOfNotNull drops the rows that are null for this state.
    return listOfNotNull(
        SettingRow(tk("SHOW"), style.show.label,
            subtitle = "AUTO: hidden with a controller",
            onClick = { set(style.copy(show = next(TouchShow.entries, style.show))) }),
        // Cycles to the next layout; a name not in the list starts from the first.
        SettingRow(tk("LAYOUT"), currentName,
            enabled = !skinInUse, badge = if (style.hasCustom) NewFeatures.badge("touch_layouts") else null,
            subtitle = if (skinInUse) "A skin is in use" else "Where the buttons sit",
            onClick = {
                if (!skinInUse) {
                    // indexOfFirst gives -1 for a name not in the list, so the +1 starts at the
                    // first choice. With 5 choices and the current one at index 4, (4 + 1) % 5
                    // wraps to 0. A current custom layout is found by its place in the list, so
                    // two that share a name are told apart; otherwise choices are matched by name.
                    val own = style.currentCustom?.let { c -> style.customs.indexOfFirst { it === c } } ?: -1
                    val i = (if (own >= 0) TouchPreset.entries.size + own
                        else choices.indexOfFirst { it.first == currentName }) + 1
                    set(choices[i % choices.size].second(style))
                }
            }),
        SettingRow(tk("EDIT LAYOUT"), null, enabled = !skinInUse, opensPage = true,
            onClick = { if (!skinInUse) onEdit() },
            subtitle = when {
                // The skin check comes first, so a skin's hint wins even over a custom layout.
                skinInUse -> "A skin is in use"
                // A custom layout is edited in place. A preset is copied into a new one.
                style.currentCustom != null -> "Drag the buttons into place"
                else -> "Makes a layout of your own from this one"
            }),
        // Another layout to keep alongside the ones already here.
        if (style.hasCustom) SettingRow(tk("NEW LAYOUT"), null, enabled = !skinInUse,
            subtitle = "Another layout of your own, kept with the others",
            onClick = {
                if (!skinInUse) {
                    set(style.newCustom()); onEdit()
                }
            }) else null,
        // Out of use with a custom layout, a skin, or while EXPAND gives the buttons their own space.
        SettingRow(tk("POSITION"), style.position.label, enabled = !style.useCustom && !(expand && underGame == true && touchShown) && !skinInUse,
            onClick = {
                if (!style.useCustom && !(expand && underGame == true && touchShown) && !skinInUse) {
                    set(style.copy(position = next(TouchPosition.entries, style.position)))
                }
            },
            subtitle = if (expand && underGame == true && touchShown) "EXPAND: the buttons fill their own space"
                   else "Upright: top, middle or bottom of their space"),
        if (underGame != null) uprightCompanionRow(
            under = underGame,
            expand = expand,
            touchShown = touchShown,
            set = setUnderGame,
        ) else null,
        SettingRow(tk("SIZE"), style.size.label, enabled = !skinInUse,
            onClick = {
                if (!skinInUse) set(style.copy(size = next(TouchSize.entries, style.size)))
            }),
        // LOOK and COLORS are out of use while a skin is.
        SettingRow(tk("LOOK"), style.look.label, enabled = !skinInUse,
            badge = touchStylesBadge(), subtitle = if (skinInUse) "A skin is in use" else "How the buttons are drawn",
            onClick = {
                if (!skinInUse) set(style.copy(look = next(TouchLook.entries, style.look)))
            }),
        SettingRow(tk("COLORS"), style.colors.label, enabled = !skinInUse,
            badge = touchStylesBadge(), subtitle = if (skinInUse) "A skin is in use" else "The buttons' colors",
            onClick = {
                if (!skinInUse) set(style.copy(colors = next(TouchColors.entries, style.colors)))
            }),
        SettingRow(tk("OPACITY"), "${style.opacity}%", subtitle = "How solid the buttons are"
        ) { set(style.copy(opacity = next(TouchControlsStyle.OPACITIES, style.opacity))) },
        SettingRow(tk("D-PAD"), tk(if (style.eightWay) "8-WAY" else "4-WAY"), subtitle = "4-WAY: one direction at a time"
        ) { set(style.copy(eightWay = !style.eightWay)) },
        SettingRow(tk("FADE WHEN IDLE"), tk(if (style.fadeIdle) "ON" else "OFF"), subtitle = "Fade out when not in use"
        ) { set(style.copy(fadeIdle = !style.fadeIdle)) },
        SettingRow(tk("VIBRATION"), tk(if (style.vibrate) "ON" else "OFF"),
            onClick = { style.copy(vibrate = !style.vibrate).also(set).let { feel(it.vibration) } }, badge = NewFeatures.badge("touch_vibration"),
            subtitle = "A buzz on each press"),
        // How strong, only once it's on.
        if (style.vibrate) SettingRow(tk("STRENGTH"),
            listOf(tk("LIGHT|vibration"), tk("MEDIUM"), tk("STRONG"))[style.vibrationStrength.coerceIn(1, 3) - 1],
            onClick = {
                style.copy(vibrationStrength = style.vibrationStrength.coerceIn(1, 3) % 3 + 1)
                    .also(set).let { feel(it.vibration) }
            },
            subtitle = "How strong each press feels") else null,
        // Only a layout of your own can be deleted.
        if (style.currentCustom != null) SettingRow(tk("DELETE LAYOUT"), null,
            subtitle = tr("Forget {0}, back to the preset", style.currentCustom?.name ?: ""),
            onClick = { set(style.deleteCustom()) }) else null,
    ) + skinRows(style, skins, skinUi, onImportSkin, skinBadge) + listOf(groupTitle(tk("EXTRA BUTTONS"))) + run {
        // Extras keep the order of TouchButton.extras, and ones this screen doesn't drive are left
        // out.
        val extras = TouchButton.extras.filter { it in buttons }.map { b ->
        SettingRow(b.label, tk(if (style.extras.contains(b)) "ON" else "OFF"),
            enabled = !skinInUse,
            badge = when (b) {
                // ZOOM and REWIND share one badge key.
                TouchButton.ZOOM -> NewFeatures.badge("touch_more_buttons")
                TouchButton.REWIND -> NewFeatures.badge("touch_more_buttons")
                else -> null
            },
            subtitle = if (skinInUse) "A skin is in use" else extraSubtitle(b),
            onClick = {
                if (!skinInUse) {
                    set(style.copy(
                        extras = if (style.extras.contains(b)) style.extras - b else style.extras + b))
                }
            }) }
        // X AND Y comes after the extras and shows only when both X and Y are driven.
        extras + listOfNotNull(if (TouchButton.X in buttons && TouchButton.Y in buttons) SettingRow(tk("X AND Y"), tk(if (style.xyButtons) "ON" else "OFF"),
            enabled = !skinInUse,
            badge = xyBadge ?: NewFeatures.badge("touch_more_buttons"),
            subtitle = if (skinInUse) "A skin is in use"
                   else "GBA and Game Boy: X and Y keys for GAME BUTTONS and HOTKEYS",
            onClick = {
                if (!skinInUse) set(style.copy(xyButtons = !style.xyButtons))
            }) else null)
    }
}

// The SKINS group: a picker per system, then importing and deleting.
private fun skinRows(
    style: TouchControlsStyle,
    skins: List<InstalledSkin>,
    ui: TouchSkinUi?,
    onImport: (() -> Unit)?,
    badge: String?,
): List<SettingRow> {
    // Without dialog state the picker rows could not open anything, so the whole group, title
    // included, is left out.
    if (ui == null) return emptyList()
    // name is null when no id is stored or the stored id matches no installed skin, and the row
    // then shows NONE.
    val pick = { title: String, system: SkinSystem ->
        val id = style.skinFor(system)
        val name = id?.let { current -> skins.firstOrNull { it.id == current }?.skin?.name }
        // Nothing to pick from: the row says so rather than opening an empty list.
        val available = skins.any { it.skin.system == system }
        SettingRow(title, name ?: tk("NONE"),
            enabled = available || name != null, badge = badge,
            onClick = { if (available || name != null) ui.picking = system },
            subtitle = when {
                // A usable row needs no hint.
                available || name != null -> null
                // No import here: point at the app's settings.
                onImport == null -> "Import skins in the app's SETTINGS"
                else -> "None imported yet"
            })
    }
    // DELETE SKIN shows only where importing is offered and at least one skin is installed.
    return listOfNotNull(
        groupTitle(tk("SKINS")),
        pick(tk("GBA SKIN"), SkinSystem.GBA),
        pick(tk("GAME BOY SKIN"), SkinSystem.GB),
        onImport?.let { SettingRow(tk("IMPORT SKIN"), null,
            badge = badge, subtitle = "A .deltaskin file", onClick = it) },
        onImport?.let { _ -> if (skins.isEmpty()) null else
            SettingRow(tk("DELETE SKIN"), null, onClick = { ui.deleting = true }) },
    )
}

// The skin dialogs: picking a skin, deleting one, and notices.
@Composable
internal fun TouchSkinDialogs(
    ui: TouchSkinUi,
    skins: List<InstalledSkin>,
    style: TouchControlsStyle,
    m: GbaTextMetrics,
    set: (TouchControlsStyle) -> Unit,
    onDelete: (InstalledSkin) -> Unit,
) {
    // picking holds the system whose picker is open, and null means no picker.
    ui.picking?.let { system ->
        // None first.
        val options = listOf<InstalledSkin?>(null) + skins.filter { it.skin.system == system }
        // A null stored id matches the null option. An id with no installed skin matches nothing,
        // so current is also null, the same as NONE.
        val current = options.firstOrNull { it?.id == style.skinFor(system) }
        // Every system but GBA gets the GAME BOY title.
        OptionSelector(tk(if (system == SkinSystem.GBA) "GBA SKIN" else "GAME BOY SKIN"),
            options, current,
            label = { it?.skin?.name ?: tr("NONE") }, m = m,
            onPick = { skin -> set(style.withSkin(system, skin?.id)); ui.picking = null },
            onDismiss = { ui.picking = null })
    }

    // Which one to delete, then asking for sure.
    if (ui.deleting && skins.isNotEmpty()) {
        // The first skin is only the starting highlight. Choosing one closes this list and opens
        // the confirmation.
        OptionSelector(tk("DELETE SKIN"), options = skins, selected = skins.first(),
            label = { "${it.skin.name} (${tr(it.skin.system?.label ?: "")})" }, m = m,
            onPick = { ui.confirmDelete = it; ui.deleting = false },
            onDismiss = { ui.deleting = false })
    }
    // confirmDelete is cleared after onDelete, on both confirm and dismiss.
    ui.confirmDelete?.let { drop ->
        OptionConfirm(tk("DELETE SKIN?"),
            message = tr("{0} goes from this device. Its file stays where you got it.", drop.skin.name),
            confirmLabel = tk("DELETE"), m = m,
            onConfirm = { onDelete(drop); ui.confirmDelete = null },
            onDismiss = { ui.confirmDelete = null })
    }
    // A notice with only an OK.
    ui.notice?.let { msg ->
        OptionConfirm(msg.first, msg.second, tk("OK"), m,
            onConfirm = { ui.notice = null }, onDismiss = { ui.notice = null }, cancelLabel = null)
    }
}

/**
 * Buttons not listed get no subtitle.
 */
private fun extraSubtitle(b: TouchButton): String? = when (b) {
    TouchButton.FF -> "Tap: on or off. Hold: fast while held"
    TouchButton.QUICK_MENU -> "Opens the QUICK MENU"
    TouchButton.TURBO_A, TouchButton.TURBO_B -> "Presses it over and over while held"
    TouchButton.SAVE_STATE -> "Saves a state to the current slot"
    TouchButton.LOAD_STATE -> "Loads the current slot's state"
    TouchButton.ZOOM -> "EXPAND's zoom. Shows while EXPAND is on"
    TouchButton.REWIND -> "Rewinds while held, once REWIND is on"
    else -> null
}

/** The row for where the companion sits with the phone upright. */
internal fun uprightCompanionRow(under: Boolean, expand: Boolean, touchShown: Boolean, set: (Boolean) -> Unit): SettingRow {
    // With EXPAND on and no buttons shown, the game fills the space and the row is out of use.
    val expandFills = expand && !touchShown
    // With EXPAND on and the buttons shown, the row stays in use and its hint explains UNDER GAME.
    return SettingRow(tk("COMPANION"), portraitPlaceLabel(under),
        enabled = !expandFills,
        onClick = { if (!expandFills) set(!under) },
        subtitle = if (expandFills) "EXPAND: the game fills the space above it"
               else if (expand) "EXPAND: UNDER GAME gives the buttons their own space"
               else "Where it sits with the phone upright")
}

/** The first of the touch controls' new-feature badges. */
fun touchControlsBadge(): String? =
    NewFeatures.badge("touch_controls") ?: NewFeatures.badge("touch_styles") ?: NewFeatures.badge("touch_skins")

/** The badge of the rows for the buttons' looks (LOOK and COLORS). */
fun touchStylesBadge(): String? = NewFeatures.badge(NewFeatures.TOUCH_STYLES)

/** The badge of the skin rows. */
fun touchSkinsBadge(): String? = NewFeatures.badge(NewFeatures.TOUCH_SKINS)

/** Where the companion sits upright: under the game, or at the bottom under the buttons. */
fun portraitPlaceLabel(under: Boolean): String = tk(if (under) "UNDER GAME" else "UNDER BUTTONS")

/**
 * Lays out the preview and the rows side by side when the page is wide and stacked otherwise, with
 * the skin dialogs drawn over both.
 */
@Composable
internal fun TouchControlsPage(
    stage: TouchStage,
    style: TouchControlsStyle,
    bitmap: ImageBitmap?,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier,
    expand: Boolean = true,
    gameScale: Float = 54f / 62f,
    // Whether the controls sit under the game.
    underGame: Boolean = false,
    // Whether the controls are shown at all.
    touchShown: Boolean = true,
    // The installed skins, whose art the preview draws when one is picked.
    skins: List<InstalledSkin> = emptyList(),
    // The skin dialogs' state; null shows none.
    ui: TouchSkinUi? = null,
    set: (TouchControlsStyle) -> Unit = {},
    onDelete: (InstalledSkin) -> Unit = {},
    // The upright stage to preview; without one, one is simulated.
    uprightStage: TouchStage? = null,
    rows: @Composable (Modifier) -> Unit,
) {
    // The system whose skin the preview draws.
    val previewSystem = if (stage.ds) SkinSystem.DS
        else if (stage.gameBoy) SkinSystem.GB else SkinSystem.GBA
    // A stored id whose skin is no longer installed gives null, so the preview draws no skin.
    val previewSkin = style.skinFor(previewSystem)?.let { id -> skins.firstOrNull { it.id == id } }
    // Whether the preview shows the phone upright.
    var upright by remember { mutableStateOf(false) }
    // The stage the preview draws: the real one, or an upright one.
    val previewStage = remember(upright, stage, uprightStage, style, expand, gameScale, underGame, touchShown) {
        // A supplied upright stage is used as it is, and a simulated one is built only when none
        // is given.
        if (!upright) stage else uprightStage ?: run {
            // The stage's height and width are passed in swapped order, so an 800 by 360 sideways
            // stage is simulated as 360 by 800 upright.
            val mirror = stage.h
            // Only a landscape stage gets the natural height under the game.
            val landscape = stage.w > stage.h
            // Zero everywhere else, including on a stage that is already upright.
            val naturalH = if (underGame && expand && touchShown && landscape)
                TouchGeometry.naturalHeight(style, stage.h, stage.dp, stage.gameBoy, stage.ds) else 0
            simulateTouchStage(mirror, stage.w, stage.dp, stage.gameAspect,
                portraitRatio = gameScale, expand = expand,
                gameBoy = stage.gameBoy, underGame = underGame, padStrip = naturalH)
        }
    }
    BoxWithConstraints(modifier) {
        // Wide means more than 1.25 times as wide as tall. A 500 by 400 page is exactly 1.25, so
        // it gets the stacked layout.
        val wide = maxWidth > maxHeight * 1.25f
        // The preview with its orientation toggle.
        val preview: @Composable (Modifier) -> Unit = { pm ->
            Column(pm, horizontalAlignment = Alignment.CenterHorizontally) {
                // weight(1f) gives the preview whatever height the toggle button leaves.
                Box(Modifier.weight(1f).fillMaxWidth().padding(m.u * 4), contentAlignment = Alignment.TopStart) {
                    TouchControlsPreview(previewStage, style, bitmap, Modifier.fillMaxSize(), previewSkin)
                }
                // Toggles between the upright and the sideways preview.
                val buttonMetrics = rememberGbaTextMetrics(1f)
                // The label follows the stage actually drawn, not the upright flag, so a supplied
                // uprightStage decides what it says.
                OptionButton(tk(if (previewStage.portrait) "UPRIGHT" else "SIDEWAYS"), buttonMetrics,
                    onClick = { upright = !upright },
                    iconLayers = PixelIcons.chevronRight)
            }
        }
        // The preview and rows weights add up to 1, so the spacer's width is taken from outside
        // them.
        if (wide) Row(Modifier.fillMaxSize()) {
            preview(Modifier.weight(0.45f).fillMaxHeight())
            Spacer(Modifier.width(m.u * 4))
            rows(Modifier.weight(0.55f).fillMaxHeight())
        } else Column(Modifier.fillMaxSize()) {
            preview(Modifier.fillMaxWidth().weight(0.42f))
            Spacer(Modifier.height(m.u * 4))
            rows(Modifier.fillMaxWidth().weight(0.58f))
        }
        // Drawn over the page.
        ui?.let { TouchSkinDialogs(it, skins, style, m, set, onDelete) }
    }
}
