package com.garromex.app.companion.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The live font state: the stored choice, an optional temporary override,
 * the chosen text size and the worn custom font. Changes are written to the
 * current [ThemeStore] when there is one.
 */
object AppFonts {
    var setting by mutableStateOf(AppFont.DEFAULT)
    /**
     * Not snapshot state, so setting it alone does not trigger recomposition.
     */
    var override: AppFont? = null

    /** The text-size step, independent of the font. */
    var size by mutableStateOf(AppFontSize.DEFAULT)

    /** The custom text-size percent, kept within 50–200. */
    var customPercent by mutableStateOf(100)

    /** A temporary size that wins over [size] while set. */
    var sizeOverride: AppFontSize? = null

    /** The effective size choice. */
    val currentSize: AppFontSize get() = sizeOverride ?: size

    /** Saves a size choice and applies it. */
    fun changeSize(s: AppFontSize) {
        // Stored by ordinal, so reordering AppFontSize changes what saved values mean.
        ThemeStore.current?.fontSize = s.ordinal
        size = s
    }

    /** Saves the custom percent and switches the size to [AppFontSize.CUSTOM]. */
    fun changeCustomPercent(percent: Int) {
        // Out-of-range input is clamped: 250 becomes 200, 10 becomes 50.
        val n = percent.coerceIn(50, 200)
        ThemeStore.current?.fontSizePercent = n
        customPercent = n
        // Only switches when needed, so a repeat call does not rewrite the stored size.
        if (size != AppFontSize.CUSTOM) changeSize(AppFontSize.CUSTOM)
    }

    /** The size's display text: its label, or the custom percent. */
    val sizeLabel: String get() =
        if (size == AppFontSize.CUSTOM) "${customPercent}%" else size.label

    /** The custom font currently worn, if any. */
    var custom by mutableStateOf<CustomFont?>(null)
        private set

    /** Saves and wears a custom font. */
    fun wear(font: CustomFont) {
        // Only the file name is stored; load matches it back against CustomLook.fonts.
        ThemeStore.current?.customFont = font.file.name
        custom = font
        set(AppFont.CUSTOM)
    }

    /** Drops [font] if it is the worn one, falling back to the default font. */
    fun forget(font: CustomFont) {
        // Equality is by file, so another instance for the same file also matches.
        if (custom == font) {
            custom = null
            if (setting == AppFont.CUSTOM) set(AppFont.DEFAULT)
        }
    }

    /** The built-in fonts followed by the custom ones. */
    fun menu(): List<FontChoice> = AppFont.menu + CustomLook.fonts

    /** Selects the font with the given label, custom fonts included. */
    fun pick(label: String): Boolean {
        // Built-in fonts are checked first, so a custom font sharing a built-in label can't be
        // picked by label.
        AppFont.menu.firstOrNull { it.label == label }?.let { set(it); return true }
        CustomLook.fonts.firstOrNull { it.label == label }
            ?.let { wear(it); return true }
        return false
    }

    val current: AppFont get() = override ?: setting
    /**
     * CUSTOM with no worn font shows the default font's label.
     */
    val currentLabel: String get() = if (current == AppFont.CUSTOM) custom?.label ?: AppFont.DEFAULT.label else current.label

    fun load() {
        val store = ThemeStore.current
        size = AppFontSize.entries.getOrElse(store?.fontSize ?: AppFontSize.DEFAULT.ordinal) { AppFontSize.DEFAULT }
        customPercent = (store?.fontSizePercent ?: 100).coerceIn(50, 200)
        // A stored ordinal outside the entries falls back to DEFAULT instead of throwing.
        setting = runCatching { AppFont.entries[store?.appFont ?: AppFont.DEFAULT.ordinal] }.getOrDefault(AppFont.DEFAULT)
        custom = store?.customFont?.takeIf { it.isNotEmpty() }
            ?.let { name -> CustomLook.fonts.find { it.file.name == name } }
        // Must run after custom is resolved: a stored CUSTOM whose file is no longer listed falls
        // back to DEFAULT.
        if (setting == AppFont.CUSTOM && custom == null) setting = AppFont.DEFAULT
    }

    /** Saves and applies a built-in font. */
    fun set(font: AppFont) {
        ThemeStore.current?.appFont = font.ordinal
        setting = font
    }
}
