/*
 * Builds the rows of the My Look settings page and of a single theme's edit page as lists of
 * SettingRow, and draws the overlays those rows open. Clicks do not change anything directly: they
 * store a pending MyLookSelector, naming id, notice or removal Triple on MyLookState, which
 * MyLookOverlays then shows and clears. Confirmed choices write to CustomLook, ThemeFiles or
 * AppFonts, and then call state.bump(). MyLookSubPage calls its row builder on every
 * recomposition, so each rebuilt list reflects the stored data again. File and font picking and
 * theme export go out through MyLookHost.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppFont
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.CustomFont
import com.garromex.app.companion.ui.theme.CustomLook
import com.garromex.app.companion.ui.theme.FontChoice
import com.garromex.app.companion.ui.theme.LookBackground
import com.garromex.app.companion.ui.theme.LookSlot
import com.garromex.app.companion.ui.theme.SideBars
import com.garromex.app.companion.ui.theme.ThemeDraft
import com.garromex.app.companion.ui.theme.ThemeFiles
import com.garromex.app.companion.ui.theme.availableThemes
import com.garromex.app.companion.ui.theme.hslColor
import com.garromex.app.companion.ui.theme.hslOf
import com.garromex.app.companion.ui.theme.hueOf
import com.garromex.app.companion.ui.theme.pickTheme

/** The color choices a theme can use. */
val MY_LOOK_THEME_PRESETS: List<Pair<String, Color>> = listOf(
    tk("BLUE") to Color(0xFF3D6FE0),
    tk("SKY") to Color(0xFF2E9CDB),
    tk("TEAL") to Color(0xFF1E9E8E),
    tk("GREEN") to Color(0xFF3E9E48),
    tk("LIME") to Color(0xFF8AB82A),
    tk("YELLOW") to Color(0xFFE0B020),
    tk("ORANGE") to Color(0xFFE8743C),
    tk("RED") to Color(0xFFD23A3A),
    tk("PINK") to Color(0xFFE0508C),
    tk("PURPLE") to Color(0xFF8A4FD0),
    tk("INDIGO") to Color(0xFF4F4FB8),
    tk("BROWN") to Color(0xFF8E5E3A),
    tk("GREY") to Color(0xFF6E7681),
)

/** Text colors a theme can use. */
val MY_LOOK_TEXT_PRESETS: List<Pair<String, Color>> = listOf(
    tk("CHARCOAL") to Color(0xFF2E2E36),
    tk("SLATE") to Color(0xFF3C4A5C),
    tk("NAVY") to Color(0xFF1F2E5C),
    tk("FOREST") to Color(0xFF1F4A2E),
    tk("WINE") to Color(0xFF5C1F2E),
    tk("PLUM") to Color(0xFF4A2A5C),
    tk("COCOA") to Color(0xFF4A3426),
)

/** A theme's text color: its hue, at a fixed dark saturation and lightness. */
fun myLookThemeTextOf(c: Color): Color =
    hslColor(hueOf(c), 0.55f, 0.28f)

/** The side bars row: opens a pick among the side bar options. */
internal fun myLookSideBarsRow(state: MyLookState): SettingRow {
    val look = CustomLook
    // Read when the row is built. The row text and the selector's current mark use this snapshot,
    // and it is refreshed when the list is rebuilt after a bump.
    val chosen = look.sideBars
    // onPick maps the picked label back to a SideBars entry by its raw label. A label that matches
    // no entry changes nothing but still bumps the state.
    return SettingRow(
        tk("SIDE BARS"), tk(chosen.label),
        subtitle = "The black bars beside the game when it doesn't fill the screen",
        labelBadge = NewFeatures.badge("side_bars"),
        onClick = {
            state.selector = MyLookSelector(
                tk("SIDE BARS"), SideBars.entries.map { it.label }, chosen.label,
                onPick = { label ->
                    SideBars.entries.firstOrNull { it.label == label }?.let { look.changeSideBars(it) }
                    state.bump()
                },
            )
        },
    )
}

/** The rows of the My Look page: the themes, backgrounds, side bars and fonts.
 *  Each row opens its choices in a [MyLookSelector]. */
internal fun myLookRows(
    state: MyLookState,
    host: MyLookHost,
    onOpenTheme: (Int) -> Unit,
): List<SettingRow> {
    val look = CustomLook
    // Id of the theme in use. The row of the theme with this id gets the WORN value; every other
    // theme row gets none.
    val active = AppColors.chosen.id

    // The list is three joined parts: the header and create row, one row per stored theme, then
    // the rest. listOfNotNull drops the REMOVE A FONT row when no fonts are added.
    return listOfNotNull(
        // One row per theme, its swatch beside the name, and the worn one
        // marked. "Create a theme" starts a new one from what you wear now.
        groupTitle(tk("MY THEMES")),
        SettingRow(
            tk("CREATE A THEME"), null,
            subtitle = "Starts from the colors you wear now",
            onClick = {
                runCatching { ThemeFiles.create(AppColors.chosen) }
                    .onSuccess { theme ->
                        pickTheme(theme)
                        // Reached only when ThemeFiles.create succeeds. The id is stored before
                        // onOpenTheme because the edit page reads state.editingTheme to find its
                        // theme. On failure a notice is set instead and no page opens.
                        state.editingTheme = theme.id
                        onOpenTheme(theme.id)
                    }
                    .onFailure { state.notice = tk("NOT ADDED") to state.reason(it) }
                state.bump()
            },
        ),
    ) + look.themes.map { theme ->
        // A theme that carries its own files (a font, pictures) says so.
        val files = if (ThemeFiles.hasFiles(theme.id)) "With its own font or pictures" else null
        // ThemeFiles.hasFiles is asked once per theme on every rebuild, and the subtitle stays
        // null when the theme has no files of its own.
        SettingRow(
            theme.label,
            if (theme.id == active) tk("WORN") else null, labelIcon = themeSwatch(theme.label),
            subtitle = files, opensPage = true,
            onClick = {
                state.editingTheme = theme.id
                onOpenTheme(theme.id)
            },
        )
    } + listOfNotNull(
        // Pick a theme file (.zip or .json) to add.
        SettingRow(
            tk("ADD A THEME"), null,
            subtitle = "A theme file (.zip or .json) someone shared",
            onClick = { host.pickTheme() },
        ),

        groupTitle(tk("BACKGROUNDS")),
        myLookBackgroundRow(look, state, host, false),
        myLookBackgroundRow(look, state, host, true),

        groupTitle(tk("SIDE BARS")),
        myLookSideBarsRow(state),
        myLookBarRow(look, state, host, LookSlot.LEFT_BAR),
        myLookBarRow(look, state, host, LookSlot.RIGHT_BAR),

        groupTitle(tk("FONTS")),
        SettingRow(
            tk("ADD A FONT"), null, subtitle = "A TTF or OTF font file",
            onClick = { host.pickFont(null) },
        ),
        if (look.fonts.isNotEmpty()) SettingRow(
            tk("REMOVE A FONT"), null, subtitle = tr("{0} added", look.fonts.size),
            onClick = {
                state.selector = MyLookSelector(
                    title = tk("REMOVE A FONT"),
                    options = look.fonts.map { it.label },
                    current = "",
                    font = { label -> fontOption(label) },
                    onPick = { label ->
                        look.fonts.firstOrNull { it.label == label }?.let { font ->
                            state.removing =
                                Triple(tk("REMOVE FONT?"), font.label) { look.removeFont(font) }
                        }
                    },
                )
            },
        ) else null,
    )
}

/** One background row: shows what the slot wears, opens its options. */
private fun myLookBackgroundRow(
    look: CustomLook,
    state: MyLookState,
    host: MyLookHost,
    companion: Boolean,
): SettingRow {
    // The companion flag chooses both the background in use and the slot whose picture is checked,
    // so one function serves both background rows.
    val current = if (companion) look.companionBackground else look.appBackground
    val slot = if (companion) LookSlot.COMPANION else LookSlot.APP
    val label = tk(slot.label)
    // The picture-related options depend on what exists when clicked. For example, a companion
    // slot with no picture of its own, while the app slot has one, offers DEFAULT, SAME_AS_APP and
    // CHOOSE A PICTURE.
    return SettingRow(
        label, tk(current.label),
        subtitle = if (companion) "Behind the companion's tabs, in a game too"
        else "Behind the library and settings",
        onClick = {
            val owned = look.hasPicture(slot)
            val choices = listOfNotNull(
                LookBackground.DEFAULT.label,
                if (owned) LookBackground.PICTURE.label else null,
                // The app's picture can serve behind the companion too.
                if (companion && look.hasPicture(LookSlot.APP)) LookBackground.SAME_AS_APP.label else null,
                tk("CHOOSE A PICTURE"),
                if (owned) tk("REMOVE PICTURE") else null,
            )
            state.selector = MyLookSelector(
                title = label, options = choices, current = current.label,
                onPick = { picked ->
                    when (picked) {
                        // The picked label is compared with the same tk calls used to build the
                        // choices. The background options are raw LookBackground labels, so the
                        // else branch can map them back by label; an unmatched label is ignored.
                        tk("CHOOSE A PICTURE") -> host.pickPicture(slot, null)
                        // Nothing is removed yet. The action is parked in state.removing and runs
                        // only if the confirm in MyLookOverlays is accepted.
                        tk("REMOVE PICTURE") ->
                            state.removing = Triple(tk("REMOVE PICTURE?"), tr(label)) {
                                look.removePicture(slot)
                            }
                        else -> LookBackground.entries.firstOrNull { it.label == picked }
                            ?.let { look.setBackground(companion, it) }
                    }
                    state.bump()
                },
            )
        },
    )
}

/** One bar row: nothing worn unless a picture is, shown as what it is. */
private fun myLookBarRow(
    look: CustomLook,
    state: MyLookState,
    host: MyLookHost,
    slot: LookSlot,
): SettingRow {
    // hasPicture decides both the row value and whether REMOVE PICTURE is offered.
    val owned = look.hasPicture(slot)
    val label = tk(slot.label)
    return SettingRow(
        label, tk(when {
            !owned -> "NONE"
            // A slot missing from look.own compares as not animated here. Because owned is true at
            // this point, that only affects the MOVING PICTURE versus PICTURE wording.
            look.own[slot]?.animated == true -> "MOVING PICTURE"
            else -> "PICTURE"
        }),
        onClick = {
            state.selector = MyLookSelector(
                title = label,
                options = listOfNotNull(
                    tk("CHOOSE A PICTURE"),
                    if (owned) tk("REMOVE PICTURE") else null,
                ),
                current = "",
                onPick = { picked ->
                    when (picked) {
                        // Bar rows have no else branch, so only these two actions exist. The null
                        // passed as theme places the picture in the worn look, not in a theme.
                        tk("CHOOSE A PICTURE") -> host.pickPicture(slot, null)
                        tk("REMOVE PICTURE") ->
                            state.removing = Triple(tk("REMOVE PICTURE?"), tr(label)) {
                                look.removePicture(slot)
                            }
                    }
                    state.bump()
                },
            )
        },
    )
}

/** A theme's page: its color (hue / saturation / lightness, or one of the
 *  presets), its text and second colors, its page, and the files it wears with. */
internal fun myLookThemeEditRows(
    state: MyLookState,
    host: MyLookHost,
    onBackToLook: () -> Unit,
): List<SettingRow> {
    val look = CustomLook
    // With no theme being edited, the page has no rows at all.
    val id = state.editingTheme ?: return emptyList()
    // A missing draft still leaves a way back. A theme missing from look.themes, on the next step,
    // yields an empty page instead.
    val draft = ThemeFiles.draft(id) ?: run {
        // No draft for this theme: offer the way back.
        return listOf(SettingRow(tk("BACK"), null, onClick = onBackToLook))
    }
    val theme = look.themes.firstOrNull { it.id == id } ?: return emptyList()
    // hslOf gives integer hue, saturation and lightness, with the last two in percent. Sliders
    // divide those two by 100; for example, a saturation of 40 becomes 0.4f.
    val (hue, sat, light) = draft.color.hslOf()
    // The font is found by the draft's fontFile. When no added font matches, the FONT row shows
    // NONE.
    val worn = look.fontNamed(draft.fontFile)
    // When true, the WEAR IT row is hidden, and a font picked for this theme is worn at once.
    val active = AppColors.chosen.id == id
    // Used both to offer colors and to name the color stored in the second color slot. A stored
    // color matching no preset is shown as hex.
    val presets = MY_LOOK_THEME_PRESETS
    // Every edit on this page goes through save, so a failed update always becomes a NOT SAVED
    // notice.
    fun save(next: ThemeDraft) {
        runCatching { ThemeFiles.update(id, next) }
            .onFailure { state.notice = tk("NOT SAVED") to state.reason(it) }
        // Bumps even after a failure, so the rebuilt page shows whatever draft is actually stored.
        state.bump()
    }

    /** A slider row: each move saves the draft it maps to. */
    fun sliderRow(label: String, value: Int, range: IntRange, step: Int, next: (Int) -> ThemeDraft) =
        SettingRow(
            tk(label), value.toString(),
            slider = SettingSlider(value, range, step) { save(next(it)) },
            onClick = {},
        )

    // Each slider builds its new draft from the draft captured at this build and changes only one
    // part. For example, moving HUE to 120 with saturation 60 and lightness 40 saves
    // hslColor(120f, 0.6f, 0.4f). The next move sees the saved draft only because the bump
    // rebuilds the rows. Tint is kept as a fraction and shown in percent: 0.35 shows as 35 and
    // moves in steps of 10.
    return listOfNotNull(
        // Opens the naming box.
        SettingRow(
            tk("NAME"), draft.name, opensPage = true,
            onClick = { state.themeNaming = id },
        ),

        groupTitle(tk("COLORS")),
        SettingRow(
            tk("COLOR"), ThemeDraft.hex(draft.color),
            labelIcon = themeSwatch(theme.label),
            subtitle = "A ready color, or set it below",
            onClick = {
                myLookColorChoice(state, presets, draft, ::save)
            },
        ),
        sliderRow("HUE", hue, 0..355, 5) { draft.recolored(hslColor(it.toFloat(), sat / 100f, light / 100f)) },
        sliderRow("SATURATION", sat, 0..100, 5) { draft.recolored(hslColor(hue.toFloat(), it / 100f, light / 100f)) },
        sliderRow("LIGHTNESS", light, 15..85, 5) { draft.recolored(hslColor(hue.toFloat(), sat / 100f, it / 100f)) },
        sliderRow("WINDOW TINT", (draft.tint * 100).toInt(), 0..100, 10) { draft.copy(tint = it / 100f) },
        SettingRow(
            tk("TEXT COLOR"),
            draft.textColor?.let { c ->
                MY_LOOK_TEXT_PRESETS.firstOrNull { it.second == c }?.first
                    ?: if (c == myLookThemeTextOf(draft.color)) tk("THEME COLOR") else ThemeDraft.hex(c)
            } ?: tk("AUTO"),
            labelIcon = draft.textColor?.let(::colorSwatch),
            subtitle = "The words in the windows", labelBadge = NewFeatures.badge("theme_colors"),
            onClick = { myLookTextColorChoice(state, draft, ::save) },
        ),
        SettingRow(
            tk("SECOND COLOR"),
            draft.secondColor?.let { c -> presets.firstOrNull { it.second == c }?.first ?: ThemeDraft.hex(c) }
                ?: tk("SAME AS COLOR"),
            labelIcon = draft.secondColor?.let(::colorSwatch),
            subtitle = "The bands, buttons and tabs", labelBadge = NewFeatures.badge("theme_colors"),
            onClick = { mySecondColorChoice(state, presets, draft, ::save) },
        ),
        SettingRow(
            tk("PAGE"), tk(if (draft.darkPage) "DARK" else "LIGHT"),
            subtitle = "The backdrop behind the library and settings",
            onClick = {
                // The page switch also clears the draft's sixth and seventh fields.
                save(
                    draft.copy(
                        draft.name, draft.color, draft.tint, !draft.darkPage, draft.component5(), null, null,
                    ),
                )
            },
        ),

        groupTitle(tk("FONT AND PICTURES")),
        SettingRow(
            tk("FONT"), worn?.label ?: tk("NONE"),
            subtitle = "Worn with the theme",
            onClick = {
                myLookFontChoice(state, look, worn, id, host, active)
            },
        ),
        myLookPictureRow(look, id, state, host, LookSlot.APP),
        myLookPictureRow(look, id, state, host, LookSlot.COMPANION),
        myLookPictureRow(look, id, state, host, LookSlot.LEFT_BAR),
        myLookPictureRow(look, id, state, host, LookSlot.RIGHT_BAR),

        groupTitle(tk("THIS THEME")),
        if (active) null else SettingRow(
            tk("WEAR IT"), null,
            onClick = { pickTheme(theme); state.bump() },
        ),
        SettingRow(
            tk("EXPORT"), null, subtitle = "A file to share: its font and pictures go with it",
            onClick = { host.exportTheme(id, ThemeFiles.exportName(theme)) },
        ),
        SettingRow(
            tk("DELETE THEME"), null,
            onClick = {
                state.removing = Triple(tk("DELETE THEME?"), theme.label) {
                    // Runs later from the removal confirm. The page is left after removal, and the
                    // overlay then bumps the state.
                    look.removeTheme(theme); onBackToLook()
                }
            },
        ),
    )
}

/** A theme page's picture row for one slot. */
private fun myLookPictureRow(
    look: CustomLook,
    theme: Int,
    state: MyLookState,
    host: MyLookHost,
    slot: LookSlot,
): SettingRow {
    // Null when the theme has no picture map or no entry for this slot. That null gives the NONE
    // value and hides REMOVE PICTURE.
    val mine = look.themePictures[theme]?.get(slot)
    val label = tk(slot.label)
    return SettingRow(
        label,
        tk(
            if (mine == null) "NONE"
            else if (mine.animated) "MOVING PICTURE" else "PICTURE",
        ),
        onClick = {
            state.selector = MyLookSelector(
                title = label,
                options = listOfNotNull(
                    tk("CHOOSE A PICTURE"),
                    if (look.hasPicture(slot)) tk("USE MY PICTURE") else null,
                    if (mine != null) tk("REMOVE PICTURE") else null,
                ),
                current = "",
                onPick = { picked ->
                    when (picked) {
                        // Passing the theme id sends the picked picture to this theme. The
                        // worn-look rows pass null here instead.
                        tk("CHOOSE A PICTURE") -> host.pickPicture(slot, theme)
                        // Copies the picture worn in this slot into the theme.
                        tk("USE MY PICTURE") -> {
                            // Offered only when the worn look has a picture in this slot. A failed
                            // copy raises a NOT A PICTURE notice.
                            runCatching { ThemeFiles.copyOwnPicture(theme, slot) }
                                .onFailure { state.notice = tk("NOT A PICTURE") to state.reason(it) }
                        }
                        // The theme's picture is removed at once, with no confirm step, unlike the
                        // worn-look picture rows.
                        tk("REMOVE PICTURE") -> ThemeFiles.removePicture(theme, slot)
                    }
                    state.bump()
                },
            )
        },
    )
}

/** The preset window for a theme's color. */
private fun myLookColorChoice(
    state: MyLookState,
    presets: List<Pair<String, Color>>,
    draft: ThemeDraft,
    save: (ThemeDraft) -> Unit,
) {
    // Options are the preset names, each drawn with its swatch. The empty current marks none of
    // them. A pick recolors the draft captured when the page was built.
    state.selector = MyLookSelector(
        title = tk("COLOR"),
        options = presets.map { it.first },
        current = "",
        icon = { label -> presets.firstOrNull { it.first == label }?.second?.let(::colorSwatch) },
        onPick = { picked -> presets.firstOrNull { it.first == picked }
            ?.let { (_, c) -> save(draft.recolored(c)) } },
    )
}

/** Text color: AUTO clears it, THEME COLOR takes a dark shade of the theme's
 *  hue, or one of the text presets. */
private fun myLookTextColorChoice(
    state: MyLookState,
    draft: ThemeDraft,
    save: (ThemeDraft) -> Unit,
) {
    val auto = tk("AUTO")
    val presets = MY_LOOK_TEXT_PRESETS
    // The edit page shows THEME COLOR only while the stored text color still equals
    // myLookThemeTextOf(draft.color). After the theme's color changes, the same value shows as
    // hex.
    val themed = tk("THEME COLOR")
    // The text color is the draft's eleventh field; the twelfth is cleared with it.
    fun withText(color: Color?) = draft.copy(
        draft.name, draft.color, draft.tint, draft.darkPage, draft.component5(), draft.component6(),
        draft.component7(), draft.component8(), draft.component9(), draft.component10(), color, null,
    )
    // The icon lookup tries text presets first and then THEME COLOR, whose swatch is computed from
    // the draft's current color. AUTO has no swatch.
    state.selector = MyLookSelector(
        title = tk("TEXT COLOR"),
        options = listOf(auto, themed) + presets.map { it.first },
        current = "",
        icon = { label ->
            presets.firstOrNull { it.first == label }?.let { colorSwatch(it.second) }
                ?: if (label == themed) colorSwatch(myLookThemeTextOf(draft.color)) else null
        },
        onPick = { picked ->
            save(
                when (picked) {
                    // A null text color is shown as AUTO on the edit page.
                    auto -> withText(null)
                    // The shade is fixed at pick time. For example, a theme color with hue 210
                    // stores hslColor(210, 0.55f, 0.28f), and later recolors of the theme do not
                    // move it.
                    themed -> withText(myLookThemeTextOf(draft.color))
                    else -> withText(presets.first { it.first == picked }.second)
                },
            )
        },
    )
}

/** The second color: "Same as color" clears it. */
private fun mySecondColorChoice(
    state: MyLookState,
    presets: List<Pair<String, Color>>,
    draft: ThemeDraft,
    save: (ThemeDraft) -> Unit,
) {
    // This label matches no preset, so picking it stores a null secondColor, which the edit page
    // shows as SAME AS COLOR.
    val same = tk("SAME AS COLOR")
    state.selector = MyLookSelector(
        title = tk("SECOND COLOR"),
        options = listOf(same) + presets.map { it.first },
        current = "",
        icon = { label -> presets.firstOrNull { it.first == label }?.second?.let(::colorSwatch) },
        onPick = { picked ->
            // Also clears the draft's seventh field.
            save(
                draft.copy(
                    draft.name, draft.color, draft.tint, draft.darkPage, draft.component5(), draft.component6(),
                    null, secondColor = presets.firstOrNull { it.first == picked }?.second,
                ),
            )
        },
    )
}

/**
 * Opens the font selector for theme id. NONE clears the theme's font, ADD A FONT hands the theme
 * id to the host's font picker, and a font label sets that font on the theme.
 */
private fun myLookFontChoice(
    state: MyLookState,
    look: CustomLook,
    worn: CustomFont?,
    id: Int,
    host: MyLookHost,
    active: Boolean,
) {
    val none = tk("NONE")
    val add = tk("ADD A FONT")
    // Options are NONE, every added font's label, then ADD A FONT, each drawn in its own face
    // through fontOption. The current mark falls back to NONE when the theme wears no font.
    state.selector = MyLookSelector(
        title = tk("FONT"),
        options = listOf(none) + look.fonts.map { it.label } + add,
        current = worn?.label ?: none, font = { label -> fontOption(label) },
        onPick = { picked ->
            when (picked) {
                // Clears only the theme's stored font; nothing is passed to AppFonts here.
                none -> ThemeFiles.setFont(id, null)
                // The theme id lets the host attach the new font to this theme. The main page
                // passes null instead.
                add -> host.pickFont(id)
                else -> {
                    // The label is matched against the added fonts. A label with no match does
                    // nothing beyond the bump.
                    val font = look.fonts.firstOrNull { it.label == picked }
                    if (font != null) {
                        ThemeFiles.setFont(id, font)
                        // Only the theme in use changes the live font. Other themes just store the
                        // choice.
                        if (active) AppFonts.wear(font)
                    }
                }
            }
            state.bump()
        },
    )
}

/** My Look's overlays: the open selector, the theme naming box, a notice and
 *  a removal confirm. */
@Composable
fun MyLookOverlays(
    state: MyLookState,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
) {
    // The selector is cleared before onPick runs. That way, an onPick that opens a removal confirm
    // or a new selector is not wiped out by the clearing.
    state.selector?.let { s ->
    OptionSelector(s.title, s.options, s.current, { it }, m,
        onPick = { label -> state.selector = null; s.onPick(label) },
        onDismiss = { state.selector = null },
        fontOf = s.font, contentOf = s.icon)
    }

    // The dialog opens with the draft's name, or an empty box if the draft is gone. On confirm the
    // draft is read again, so the rename applies to the latest stored draft.
    state.themeNaming?.let { id ->
        val theme = ThemeFiles.draft(id)
        LookNameDialog(
            title = tk("THEME NAME"),
            current = theme?.name ?: "",
            m = m, small = small,
            onConfirm = { name ->
                state.themeNaming = null
                val current = ThemeFiles.draft(id)
                val cleaned = ThemeDraft.cleanName(name)
                if (current != null && cleaned != null) {
                    // Runs only when the draft still exists and cleanName accepts the text. Unlike
                    // save, a failed update here sets no notice.
                    runCatching { ThemeFiles.update(id, current.copy(name = cleaned)) }
                }
                state.bump()
            },
            onDismiss = { state.themeNaming = null },
        )
    }

    // Both buttons only clear the notice. Neither one reruns the action that caused it.
    state.notice?.let { (title, body) ->
        OptionConfirm(title, body, confirmLabel = tk("OK"), m,
            onConfirm = { state.notice = null }, onDismiss = { state.notice = null }, null)
    }

    // Confirm clears the pending removal, runs it, then bumps so the rows rebuild without the
    // removed item. Dismiss clears it without running.
    state.removing?.let { (title, name, remove) ->
        OptionConfirm(title, name, confirmLabel = tk("REMOVE"), m,
            onConfirm = { state.removing = null; remove(); state.bump() },
            onDismiss = { state.removing = null })
    }
}

/** A My Look sub-page: [rows] listed in an option window, with the page's
 *  overlays on top. */
@Composable
internal fun MyLookSubPage(
    state: MyLookState,
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    rows: () -> List<SettingRow>,
) {
    // Read so each bump recomposes the page.
    state.revision
    // Rows are rebuilt on each recomposition, so each list reflects CustomLook and ThemeFiles as
    // they are now.
    val built = rows()
    Box(Modifier.fillMaxSize()) {
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            // Clicks arrive as indices into this same built list and run that row's onClick.
            GroupedRows(built, m, -1, { i -> built[i].onClick() })
        }
        // Drawn after the list inside the Box, so any open overlay lies on top of the rows.
        MyLookOverlays(state, m, small)
    }
}

/** The face an option of MY LOOK's font selectors is drawn in: the built-in or added font with
 *  that label, else the default font. */
fun fontOption(label: String): FontChoice =
    AppFonts.menu().firstOrNull { it.label == label } ?: AppFont.DEFAULT

/** A row's swatch of one color. */
private fun colorSwatch(c: Color): @Composable () -> Unit = { Box(Modifier.size(24.dp).background(c)) }

/** A row's swatch of the theme labelled [label], or null when no theme has that label. */
private fun themeSwatch(label: String): (@Composable () -> Unit)? =
    availableThemes().firstOrNull { it.label == label }?.let { theme -> { ThemeSwatch(theme, Modifier.size(24.dp)) } }
