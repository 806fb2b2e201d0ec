package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull

/** An unfilled theme definition. It only carries what the maker chose, so
 *  [spec] derives the rest (page, glow, surfaces).
 *
 *  [recolored] swaps the main color and clears the night accent, page,
 *  glows and game tint so they re-derive from the new color; the name,
 *  tint, page mode, font, text colors and secondary accent are kept. */
data class ThemeDraft(
    val name: String,
    val color: Color,
    val tint: Float = 0.5f,
    /** A dark page. */
    val darkPage: Boolean = false,
    /** Night accent; brightened from [color] when null. */
    val darkColor: Color? = null,
    /** The pages' own backdrop; derived from [color] when null. */
    val page: Color? = null,
    /** The drifting light colors (2-5 colors). Derived from [color] when
     *  null. */
    val glows: List<Color>? = null,
    /** Null derives the pastel from the main color, [noGameTint] opts out. */
    val gameTint: Color? = null,
    val noGameTint: Boolean = false,
    /** A custom font's plain file name; null for the default font. */
    val fontFile: String? = null,
    /** The explicit text tones, day and night; a null night tone is derived
     *  from the day one. */
    val textColor: Color? = null,
    val darkTextColor: Color? = null,
    /** The secondary accent; its hue seeds the second glow and rides into
     *  the spec. */
    val secondColor: Color? = null,
) {
    fun spec(id: Int): ThemeSpec {
        val hue = hueOf(color)
        val second = secondColor?.let(::hueOf)
        val page = page ?: if (darkPage) hslColor(hue, 0.35f, 0.12f) else hslColor(hue, 0.6f, 0.97f)
        // Fewer than two given glows fall back to the derived three; more than five are cut to
        // five. The derived hues spread 50° apart on a dark page and 40° on a light one.
        val glows = glows?.take(5)?.takeIf { it.size >= 2 } ?: if (darkPage) {
            listOf(
                hslColor(hue, 0.5f, 0.28f),
                hslColor(second ?: (hue + 50f), 0.45f, 0.26f),
                hslColor(hue - 50f, 0.45f, 0.24f),
            )
        } else {
            listOf(
                hslColor(hue, 0.85f, 0.86f),
                hslColor(second ?: (hue + 40f), 0.85f, 0.88f),
                hslColor(hue - 40f, 0.8f, 0.87f),
            )
        }
        return ThemeSpec(
            id = id, label = name, hue = hue, wash = tint.coerceIn(0f, 1f),
            value = color, valueNight = darkColor ?: brighter(color),
            page = page, blobs = glows, darkPage = darkPage,
            // Explicit text tones pass through; a missing night tone derives
            // from the day one.
            gameWash = if (noGameTint) null else (gameTint ?: hslColor(hue, 0.8f, 0.9f)),
            text = textColor, textNight = darkTextColor ?: textColor?.nightText(),
            accentHue = second,
        )
    }

    /** The same draft with a new main color. The night accent, page, glows
     *  and game tint are cleared so they re-derive from the new color. */
    fun recolored(c: Color): ThemeDraft =
        copy(color = c, darkColor = null, page = null, glows = null, gameTint = null)

    /** JSON for the .pdtheme wire. Derived fields are omitted so the preset
     *  stays minimal; [withFont] is the font written under [fontKey], when
     *  there is one. */
    fun toJson(withFont: String? = fontFile, fontKey: String = "fontFile"): String {
        fun hex(c: Color) = ThemeDraft.hex(c)
        val fields = buildMap<String, JsonElement> {
            put("name", JsonPrimitive(name))
            put("color", JsonPrimitive(hex(color)))
            // Only two decimals are kept, truncated rather than rounded: 0.567 becomes 56.7, then
            // 56, then 0.56. Exactly 0.5 is left out because [of] reads a missing tint as 0.5.
            if (tint != 0.5f) put("tint", JsonPrimitive((tint * 100).toInt() / 100f))
            if (darkPage) put("darkPage", JsonPrimitive(true))
            darkColor?.let { put("darkColor", JsonPrimitive(hex(it))) }
            page?.let { put("page", JsonPrimitive(hex(it))) }
            glows?.let { put("glows", JsonArray(it.map { c -> JsonPrimitive(hex(c)) })) }
            // An explicit null is the only way to say "no game tint"; [of] reads JsonNull as the
            // opt-out. The opt-out wins over a set [gameTint].
            if (noGameTint) put("gameTint", JsonNull)
            else gameTint?.let { put("gameTint", JsonPrimitive(hex(it))) }
            textColor?.let { put("textColor", JsonPrimitive(hex(it))) }
            darkTextColor?.let { put("darkTextColor", JsonPrimitive(hex(it))) }
            secondColor?.let { put("secondColor", JsonPrimitive(hex(it))) }
            // [of] reads only "fontFile", so a font written under another key doesn't come back as
            // [fontFile].
            withFont?.let { put(fontKey, JsonPrimitive(it)) }
        }
        return JsonObject(fields).toString()
    }

    companion object {
        /** The longest name a theme carries. */
        const val MAX_NAME = 20

        /** Parse a theme export back out of text. The inverse of [toJson];
         *  every problem is a [LookImportError] saying what is off rather
         *  than a parser exception. */
        fun of(text: String): ThemeDraft {
            // Themes are colors and a name; anything over 16 KB is refused.
            if (text.length > 16 * 1024) throw LookImportError("That file is too big for a theme")
            val json = text
            // Malformed JSON and valid JSON that isn't an object both end here.
            val obj = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
                ?: throw LookImportError("Not a theme file: it isn't JSON")
            // A missing or blank name is a failure; cleanName drops what
            // can't print.
            val name = cleanName(string(obj, "name") ?: "")
                ?: throw LookImportError("The theme has no name")
            val color = color(obj, "color") ?: throw LookImportError("The theme has no color")
            val tint = number(obj, "tint")?.coerceIn(0f, 1f) ?: 0.5f
            val darkPage = bool(obj, "darkPage") ?: false
            val darkColor = color(obj, "darkColor")
            val page = color(obj, "page")
            // Unlike single colors, glow entries that won't parse are dropped without an error. If
            // fewer than two survive, the glows re-derive.
            val glows = (obj["glows"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content?.let(CustomThemes::parseColor) }
                ?.take(5)
                ?.takeIf { it.size >= 2 }
            // An explicit JSON null opts out of the game tint; a missing key
            // derives it, an explicit color pins it.
            val gameTintEl = obj["gameTint"]
            val gameTint = if (gameTintEl is JsonNull) {
                null
            } else {
                color(obj, "gameTint")
            }
            // Derived from the same element as [gameTint], so the two never disagree.
            val noGameTint = gameTintEl is JsonNull
            // Only a plain file name is accepted; anything blank or with a
            // path separator is dropped.
            val fontFile = string(obj, "fontFile")?.takeIf {
                it.isNotBlank() && !it.contains('/') && !it.contains('\\')
            }
            val textColor = color(obj, "textColor")
            val darkTextColor = color(obj, "darkTextColor")
            val secondColor = color(obj, "secondColor")
            // The arguments are positional and must follow the constructor order.
            return ThemeDraft(name, color, tint, darkPage, darkColor, page, glows, gameTint, noGameTint, fontFile, textColor, darkTextColor, secondColor)
        }

        /** The name a stored theme carries: stripped of controls and the
         *  pipe, trimmed, uppercased and clipped to [MAX_NAME] characters.
         *  Null when nothing printable remains. */
        fun cleanName(raw: String): String? {
            // Uppercasing runs before the clip because it can lengthen text (ß becomes SS). The
            // second trim removes a space the clip leaves at the end.
            val name = raw
                .filter { it != '|' && !it.isISOControl() }
                .trim()
                .uppercase()
                .take(MAX_NAME)
                .trim()
            return name.ifEmpty { null }
        }

        /** ARGB hex for the wire: `#RRGGBB` when opaque, `#AARRGGBB`
         *  otherwise. */
        fun hex(c: Color): String {
            // Each channel is scaled to 0..255 and truncated, so alpha 0.5 becomes 127 (7F). Alpha
            // at 0.5 or above sets the sign bit, and %X still prints it as unsigned hex.
            val argb = (c.alpha * 255).toInt() shl 24 or
                ((c.red * 255).toInt() shl 16) or
                ((c.green * 255).toInt() shl 8) or (c.blue * 255).toInt()
            // Alpha at 0.999 or above counts as opaque, and the mask drops the alpha byte to give
            // six digits.
            return if (c.alpha >= 0.999f) "#%06X".format(argb and 0xFFFFFF)
                else "#%08X".format(argb)
        }

        /**
         * Only JSON strings count, so a number under "color" reads as missing and fails as "no
         * color".
         */
        private fun string(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun number(obj: JsonObject, key: String): Float? =
            (obj[key] as? JsonPrimitive)?.floatOrNull

        private fun bool(obj: JsonObject, key: String): Boolean? =
            (obj[key] as? JsonPrimitive)?.booleanOrNull

        /** A color that is present but won't parse is refused outright
         *  instead of quietly substituting the default. */
        private fun color(obj: JsonObject, key: String): Color? {
            val s = string(obj, key) ?: return null
            return CustomThemes.parseColor(s) ?: throw LookImportError("\"{0}\" isn't a color like #3D6FE0", key)
        }

        /** The derived night accent: a dark color is lifted to a bright tone
         *  of the same hue. */
        private fun brighter(c: Color): Color {
            // Weighted luma: pure blue scores 0.114, so it is lifted to lightness 0.7. Anything at
            // 0.6 or above is bright enough already and is kept as is.
            val lum = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue
            if (lum >= 0.6f) return c
            return hslColor(hueOf(c), 1f, 0.7f)
        }

        /** The derived night text tone: near-white carrying the chosen hue. */
        private fun Color.nightText() = hslColor(hueOf(this), 0.35f, 0.84f)
    }
}
