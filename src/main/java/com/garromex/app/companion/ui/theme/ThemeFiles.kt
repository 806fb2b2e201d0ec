package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.data.readText
import com.garromex.app.companion.data.writeBytes
import java.io.IOException
import okio.Path

/**
 * Saving, renaming and packing the user's own themes. A theme is the
 * `theme-N.json` written from [ThemeDraft.toJson], with its pictures kept in
 * `theme-N` and its font if it brings one.
 */
object ThemeFiles {

    /** The file [id] saves to. Null when there is no files directory to write. */
    private fun jsonFile(id: Int) = CustomLook.themesDir?.resolve("theme-$id.json")
    private fun picturesDir(id: Int) = CustomLook.themesDir?.resolve("theme-$id")

    /** Every valid theme found on disk: an unreadable file is skipped rather
     * than thrown.
     *
     * Replaces the running themes, fonts and pictures with what the files hold,
     * sorted by id. */
    fun load() {
        val files = (CustomLook.themesDir?.listFiles() ?: emptyList())
            .filter { it.isFile && it.name.startsWith("theme-") && it.name.endsWith(".json") }
        val loaded = files
            .mapNotNull { file ->
                val id = file.name.removePrefix("theme-").removeSuffix(".json").toIntOrNull()
                // A file whose id isn't a number, or whose text won't parse, is dropped without
                // throwing.
                id?.let { runCatching { it to ThemeDraft.of(file.readText()) }.getOrNull() }
            }
            .sortedBy { it.first }

        CustomLook.themes = loaded.map { (id, draft) -> draft.spec(id) }
        CustomLook.themeFonts = loaded.mapNotNull { (id, draft) ->
            draft.fontFile?.let { id to it }
        }.toMap()
        // Every loaded theme gets an entry, even one with no pictures.
        CustomLook.themePictures = loaded.associate { (id, _) ->
            id to (picturesDir(id)?.let { CustomLook.picturesIn(it) } ?: emptyMap())
        }
    }

    /** The editable form of a saved theme, or null when there isn't one. */
    fun draft(id: Int): ThemeDraft? = CustomLook.themeText(id)
        ?.let { runCatching { ThemeDraft.of(it) }.getOrNull() }

    /** Names are unique, stock themes included; a taken name gets a number. */
    fun freeName(name: String, except: Int? = null): String {
        val taken = (APP_THEMES + SEASONAL_THEMES + CustomLook.themes)
            .filter { it.id != except }
            .map { it.label }
            .toSet()
        if (name !in taken) return name
        // Suffixes count up from 2, and the name is cut so that it, a space and the number fit in
        // 20 characters: "MY THEME" becomes "MY THEME 2", and at 10 the name keeps 17 characters.
        return generateSequence(2) { it + 1 }
            .map { "${name.take(19 - it.toString().length)} $it" }
            .first { it !in taken }
    }

    /** The id a new theme saves under: one past the largest in use. */
    private fun nextId(): Int = (CustomLook.themes.maxOfOrNull { it.id } ?: 999) + 1

    @Throws(LookImportError::class)
    private fun checkRoom() {
        if (CustomLook.themesDir == null)
            throw LookImportError("Can't keep it here")
        // The limit is checked before anything is written; "60" fills the {0}.
        if (CustomLook.themes.size >= 60)
            throw LookImportError("You have {0} themes already: remove one first", "60")
    }

    /** Saves a new theme started from [from]; a theme without a hue of its own
     * gives the default colour and wash instead. */
    @Throws(LookImportError::class)
    fun create(from: ThemeSpec): ThemeSpec {
        checkRoom()
        // Colour and wash fall back together when the source has no hue.
        val color = from.value.takeIf { from.hue != null } ?: Color(0xFF3D6FE0)
        val name = freeName("MY THEME")
        val wash = from.wash.takeIf { from.hue != null } ?: 0.5f
        val draft = ThemeDraft(name, color, wash, from.darkPage)
        return save(nextId(), draft)
    }

    /** Saves [draft] over theme [id], renaming it when its name is taken. */
    fun update(id: Int, draft: ThemeDraft): ThemeSpec = save(id, draft.copy(name = freeName(draft.name, id)))

    private fun save(id: Int, draft: ThemeDraft): ThemeSpec {
        val file = jsonFile(id) ?: throw LookImportError("Can't keep it here")
        // Creates the themes directory on the first save.
        file.parent?.mkdirs()
        file.writeBytes(draft.toJson().encodeToByteArray())

        val spec = draft.spec(id)
        // Any entry with this id is replaced, and the list stays sorted by id, as load leaves it.
        CustomLook.themes = (CustomLook.themes.filterNot { it.id == id } + spec).sortedBy { it.id }
        // Clearing the font drops the entry, which keeps hasFiles in step.
        CustomLook.themeFonts = draft.fontFile
            ?.let { CustomLook.themeFonts + (id to it) }
            ?: (CustomLook.themeFonts - id)
        // Pictures already saved are kept; a new theme starts with none.
        if (id !in CustomLook.themePictures)
            CustomLook.themePictures = CustomLook.themePictures + (id to emptyMap())
        // Repaint at once when the saved theme is the one in use.
        if (AppColors.chosen.id == id) AppColors.applyTheme(spec)
        return spec
    }

    /** Stores [bytes] as [id]'s [slot] picture, replacing any the slot held. */
    @Throws(LookImportError::class)
    fun setPicture(id: Int, slot: LookSlot, bytes: ByteArray, animated: Boolean) {
        val dir = picturesDir(id) ?: throw LookImportError("Can't keep it here")
        val path = CustomLook.writePicture(dir, slot, bytes, animated)
        val current = CustomLook.themePictures[id].orEmpty()
        CustomLook.themePictures = CustomLook.themePictures +
            (id to (current + (slot to LookPicture(path, animated, CustomLook.bumpPictures()))))
    }

    /** Uses the chosen picture in [slot] for [id]. The copy is independent: it
     * keeps the theme's look when the shared one changes or is swapped out. */
    @Throws(LookImportError::class)
    fun copyOwnPicture(id: Int, slot: LookSlot) {
        // When nothing is chosen in the slot, the theme is left as it is.
        val picture = CustomLook.own[slot] ?: return
        setPicture(id, slot, picture.file.readBytes(), picture.animated)
    }

    fun removePicture(id: Int, slot: LookSlot) {
        CustomLook.themePictures[id]?.get(slot)?.file?.let { it.delete() }
        CustomLook.themePictures = CustomLook.themePictures +
            (id to ((CustomLook.themePictures[id].orEmpty()) - slot))
        CustomLook.bumpPictures()
    }

    fun setFont(id: Int, font: CustomFont?) {
        // When the theme can't be read, its font stays unchanged.
        val draft = draft(id) ?: return
        update(id, draft.copy(fontFile = font?.file?.name))
    }

    /**
     * Saves an unzipped theme pack as a new theme and returns it. Throws
     * [LookImportError] — with text the UI shows — when there is no free slot,
     * a name isn't one a pack is allowed to carry, the pack has no theme.json,
     * or its font or a picture fails its check.
     */
    @Throws(LookImportError::class, IOException::class)
    fun import(files: Map<String, ByteArray>): ThemeSpec {
        checkRoom()
        // The name in the message is cut to 40 characters.
        files.keys.firstOrNull { !ThemePack.allowedName(it) }
            ?.let { throw LookImportError("A theme pack can't hold \"{0}\"", it.take(40)) }
        val draft = ThemeDraft.of(
            (files["theme.json"] ?: throw LookImportError("That theme pack has no theme.json"))
                .decodeToString()
        )
        // Only the first font name in FONT_FILES that the pack holds is used; any other is
        // ignored.
        val fontBytes = ThemePack.FONT_FILES.firstNotNullOfOrNull(files::get)
            ?.also(FontFileInfo::check)
        val pictures = files.mapNotNull { (name, bytes) ->
            val slot = LookSlot.parse(name)?.first ?: return@mapNotNull null
            val animated = PictureMotion.isAnimated(bytes)
            CustomLook.checkPicture(bytes, animated)
            Triple(slot, bytes, animated)
        }

        // The name is settled first because the font file is named after it.
        val name = freeName(draft.name)
        // Every check above runs before this first write, so a rejected pack writes nothing.
        val font = fontBytes?.let { CustomLook.addFont(name + FontFileInfo.extension(it), it) }
        val id = nextId()
        val spec = save(id, draft.copy(name = name, fontFile = font?.file?.name))
        for ((slot, bytes, animated) in pictures) setPicture(id, slot, bytes, animated)
        return spec
    }

    /** [id]'s theme packed the way [import] reads one back. */
    @Throws(LookImportError::class)
    fun export(id: Int): Map<String, ByteArray> {
        val draft = draft(id) ?: throw LookImportError("That theme couldn't be read")
        val files = LinkedHashMap<String, ByteArray>()

        // A theme without a font ships no font file.
        val font = CustomLook.fontNamed(draft.fontFile)
        // The pack names the font "font" plus its extension, falling back to ".ttf".
        val fontStem = font?.let { "font${FontFileInfo.extension(it.file.readBytes()) ?: ".ttf"}" }
        files["theme.json"] = draft.toJson(fontStem, "font")
            .encodeToByteArray()
        if (font != null && fontStem != null) files[fontStem] = font.file.readBytes()

        for ((slot, picture) in CustomLook.themePictures[id].orEmpty()) {
            // Each picture keeps the part of its stored name after the slot's base.
            val suffix = picture.file.name.substring(slot.base.length)
            files["${slot.base}$suffix"] = picture.file.readBytes()
        }
        return files
    }

    /** The zip's file name: the label without its punctuation. */
    fun exportName(spec: ThemeSpec): String =
        spec.label.filter { it.isLetterOrDigit() || it == ' ' || it == '-' }.trim()
            .ifEmpty { "MY THEME" } + " theme.zip"

    /** Whether the theme brings any file, a font or a picture. */
    fun hasFiles(id: Int): Boolean =
        id in CustomLook.themeFonts || CustomLook.themePictures[id].orEmpty().isNotEmpty()
}
