package com.garromex.app.companion.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.FlaggedFeatures
import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.deleteRecursively
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.data.readText
import com.garromex.app.companion.data.writeBytes
import com.garromex.app.companion.ui.decodeImage
import okio.Path
import java.util.Locale

/**
 * Things you brought to the app instead of taking from its themes: your own
 * background and side bars, your fonts.
 */
object CustomLook {
    private val FONT_EXTENSIONS = listOf(".ttf", ".otf")
    const val FIRST_CUSTOM_THEME_ID = 1000

    /**
     * Null until set; while it is null, load finds no fonts or pictures and adds throw
     * LookImportError.
     */
    @Volatile
    var dir: Path? = null

    var previewApp: ImageBitmap? = null
    var previewCompanion: ImageBitmap? = null
    var previewBars: Pair<ImageBitmap, ImageBitmap>? = null

    var fonts by mutableStateOf<List<CustomFont>>(emptyList())
        private set

    var themes by mutableStateOf<List<ThemeSpec>>(emptyList())
        internal set

    /** The look as it stands. */
    var appBackground by mutableStateOf(LookBackground.DEFAULT)
        private set
    var companionBackground by mutableStateOf(LookBackground.DEFAULT)
        private set
    var sideBars by mutableStateOf(SideBars.DEFAULT)
        private set
    /** Pictures on the tabs. */
    var tabIcons by mutableStateOf(false)
        private set
    /** Tab pictures drawn plain; only set while tab pictures are on. */
    var tabIconsPlain by mutableStateOf(false)
        private set

    /** Where the tabs live. */
    var tabBarPlace by mutableStateOf(TabBarPlace.BOTTOM)
        private set
    var tabBarCompact by mutableStateOf(false)
        private set

    /** Where the menu bar lives, and its size. */
    var menuBarPlace by mutableStateOf(MenuBarPlace.AUTO)
        private set
    var menuBarSize by mutableStateOf(MenuBarSize.AUTO)
        private set

    internal val fontsDir: Path? get() = dir?.resolve("fonts")
    internal val themesDir: Path? get() = dir?.resolve("themes")

    /** Fonts first, then own pictures, then themes and the stored look. */
    fun load() {
        // With the flag off nothing is read, and every field keeps its empty or default value.
        if (!FlaggedFeatures.modernLook) return
        val files = fontsDir?.listFiles().orEmpty()
            .filter { it.isFile && FONT_EXTENSIONS.any { x -> it.name.endsWith(x, true) } }
        fonts = files.mapNotNull {
            // A font that can't be read or measured is left out rather than failing the whole
            // load.
            runCatching { CustomFont(fontName(it.name), it, FontFileInfo.capHeight(it.readBytes())) }.getOrNull()
        }.sortedBy { it.label }
        own = dir?.let { picturesIn(it) }.orEmpty()
        ThemeFiles.load()
        val t = ThemeStore.current
        appBackground = LookBackground.of(t?.appBackground ?: 0)
            .takeIf { it != LookBackground.SAME_AS_APP } ?: LookBackground.DEFAULT
        companionBackground = LookBackground.of(t?.companionBackground ?: 0)
        sideBars = SideBars.of(t?.sideBars ?: 0)
        tabIcons = t?.tabIcons ?: false
        tabIconsPlain = t?.tabIconsPlain ?: false
        tabBarPlace = TabBarPlace.of(t?.tabBarPlace ?: 0)
        tabBarCompact = t?.tabBarCompact ?: false
        menuBarPlace = MenuBarPlace.of(t?.menuBarPlace ?: 0)
        menuBarSize = MenuBarSize.of(t?.menuBarSize ?: 0)
    }

    /** Tab bar and menu bar choices are also kept in ThemeStore. */
    fun changeTabBar(
        place: TabBarPlace = tabBarPlace, compact: Boolean = tabBarCompact,
    ) {
        // With no current ThemeStore the choice applies only until the next load.
        ThemeStore.current?.tabBarPlace = place.ordinal
        ThemeStore.current?.tabBarCompact = compact
        tabBarPlace = place
        tabBarCompact = compact
    }

    fun changeMenuBar(
        place: MenuBarPlace = menuBarPlace, size: MenuBarSize = menuBarSize,
    ) {
        ThemeStore.current?.menuBarPlace = place.ordinal
        ThemeStore.current?.menuBarSize = size.ordinal
        menuBarPlace = place
        menuBarSize = size
    }

    // ==================== Pictures ====================

    var own by mutableStateOf<Map<LookSlot, LookPicture>>(emptyMap())
        private set
    /** The theme's own pictures, by theme id. */
    var themePictures by mutableStateOf<Map<Int, Map<LookSlot, LookPicture>>>(emptyMap())
        internal set
    /** A theme's font, by theme id. */
    var themeFonts by mutableStateOf<Map<Int, String>>(emptyMap())
        internal set
    /** A counter bumped whenever a picture changes. */
    var pictures by mutableIntStateOf(0)
        private set

    internal fun picturesIn(folder: Path): Map<LookSlot, LookPicture> =
        folder.listFiles().mapNotNull { file ->
            val (slot, kind) = LookSlot.parse(file.name) ?: return@mapNotNull null
            // A folder named like a slot is skipped.
            if (!file.isFile) return@mapNotNull null
            // Only a GIF or WebP is read to see whether it moves.
            slot to LookPicture(file, (kind == PictureKind.GIF || kind == PictureKind.WEBP) &&
                isMoving(file), pictures)
        }.toMap()

    private fun isMoving(f: Path): Boolean =
        runCatching { PictureMotion.isAnimated(f.readBytes()) }.getOrDefault(false)

    /** Keeps a font file under a safe name; a font of the same name is replaced. */
    fun addFont(fileName: String, bytes: ByteArray): CustomFont {
        val folder = fontsDir ?: throw LookImportError("Can't keep it here")
        FontFileInfo.check(bytes)
        // A name with no usable characters, such as "#@!.ttf", is kept as "font".
        val base = safeBase(fileName.substringBeforeLast('.')).ifEmpty { "font" }
        // At 30 fonts a new name is refused, but a file whose base name is already kept still goes
        // through because it replaces that one.
        if (fonts.size >= 30 && fonts.none { it.file.name.substringBeforeLast('.') == base })
            throw LookImportError("You have {0} fonts already: remove one first", "30")
        val ext = FontFileInfo.extension(bytes)!!
        val capHeight = FontFileInfo.capHeight(bytes)
        folder.mkdirs()
        // The same name with the other extension would be a second copy.
        for (x in FONT_EXTENSIONS) {
            if (x != ext) folder.resolve(base + x).delete()
        }
        val file = folder.resolve(base + ext)
        file.writeBytes(bytes)
        val font = CustomFont(fontName(file.name), file, capHeight)
        fonts.filter { it.file != file && it.label == font.label }.forEach {
            AppFonts.forget(it)
            it.file.delete()
        }
        // Labels stay unique: "my_font.ttf" and "my-font.otf" both give "MY FONT", so the newer
        // one takes the older one's place in the list.
        fonts = (fonts.filter { it.file != file && it.label != font.label } + font).sortedBy { it.label }
        return font
    }

    fun removeFont(font: CustomFont) {
        AppFonts.forget(font)
        font.file.delete()
        fonts = fonts - font
    }

    fun fontNamed(fileName: String?): CustomFont? =
        fileName?.let { name -> fonts.firstOrNull { it.file.name == name } }

    /** Replace. A new picture clears what was on that slot: one slot, one thing. */
    fun setPicture(slot: LookSlot, bytes: ByteArray, animated: Boolean) {
        val file = writePicture(dir ?: throw LookImportError("Can't keep it here"), slot, bytes, animated)
        // The count is bumped before the LookPicture is built, so a new file under the same name
        // carries a new number.
        pictures++
        own = own + (slot to LookPicture(file, animated, pictures))
        // The slot is the setting: putting a picture behind it is wanting it.
        when (slot) {
            LookSlot.APP -> setBackground(false, LookBackground.PICTURE)
            LookSlot.COMPANION -> setBackground(true, LookBackground.PICTURE)
            LookSlot.LEFT_BAR, LookSlot.RIGHT_BAR -> changeSideBars(SideBars.PICTURES)
        }
    }

    /** Write only after the checks: a bad file leaves the old one standing. */
    internal fun writePicture(folder: Path, slot: LookSlot, bytes: ByteArray, animated: Boolean): Path {
        // This throws before the folder is touched, so a rejected file leaves the current picture
        // in place.
        val kind = checkPicture(bytes, animated)
        folder.mkdirs()
        // Every file for this slot is removed, whatever its extension, so a PNG replacing a GIF
        // leaves no GIF behind for picturesIn to find.
        folder.listFiles()
            .filter { LookSlot.parse(it.name)?.first == slot }
            .forEach(Path::delete)
        val file = folder.resolve(slot.base + kind.extension)
        file.writeBytes(bytes)
        return file
    }

    /** Must fail before anything is written. Size first. */
    fun checkPicture(bytes: ByteArray, animated: Boolean): PictureKind {
        val kind = PictureKind.of(bytes)
            ?: throw LookImportError("Not a picture: PNG, JPEG, WebP or GIF")
        if (animated) {
            if (kind != PictureKind.GIF && kind != PictureKind.WEBP)
                throw LookImportError("Not a picture: PNG, JPEG, WebP or GIF")
            // Moving pictures get 30 MiB (31,457,280 bytes) and still ones 40 MiB; they are
            // measured from their header here rather than decoded.
            LookLimits.checkSize(bytes.size, 30 * 1024 * 1024, "moving picture")
            val (w, h) = PictureMotion.size(bytes)
                ?: throw LookImportError("Not a picture: PNG, JPEG, WebP or GIF")
            LookLimits.checkPictureSize(w, h, animated = true)
        } else {
            LookLimits.checkSize(bytes.size, 40 * 1024 * 1024, "picture")
            val img = decodeImage(bytes) ?: throw LookImportError("Not a picture: PNG, JPEG, WebP or GIF")
            LookLimits.checkPictureSize(img.width, img.height, animated = false)
        }
        return kind
    }

    fun removePicture(slot: LookSlot) {
        // The slot may be empty; the counter is bumped anyway so anything drawing it redraws.
        own[slot]?.file?.delete()
        own = own - slot
        pictures++
        // A choice that pointed at the gone: otherwise the back stays blank,
        // with one's own choice written on it.
        when (slot) {
            LookSlot.APP -> {
                if (appBackground == LookBackground.PICTURE) setBackground(false, LookBackground.DEFAULT)
                // The companion may have been following the app picture that was just deleted, so
                // it goes back to DEFAULT as well.
                if (companionBackground == LookBackground.SAME_AS_APP) setBackground(true, LookBackground.DEFAULT)
            }
            LookSlot.COMPANION -> if (companionBackground == LookBackground.PICTURE)
                setBackground(true, LookBackground.DEFAULT)
            LookSlot.LEFT_BAR, LookSlot.RIGHT_BAR ->
                if (sideBars == SideBars.PICTURES && !own.containsKey(LookSlot.LEFT_BAR) &&
                    !own.containsKey(LookSlot.RIGHT_BAR))
                    changeSideBars(SideBars.DEFAULT)
        }
    }

    fun hasPicture(slot: LookSlot) = own.containsKey(slot)
    fun hasPicture(companion: Boolean) = hasPicture(if (companion) LookSlot.COMPANION else LookSlot.APP)

    // ==================== Choices ====================

    /** Also writes the choice to the current ThemeStore. */
    fun setBackground(companion: Boolean, choice: LookBackground) {
        if (companion) {
            ThemeStore.current?.companionBackground = choice.ordinal
            companionBackground = choice
        } else {
            ThemeStore.current?.appBackground = choice.ordinal
            appBackground = choice
        }
    }

    fun changeSideBars(choice: SideBars) {
        ThemeStore.current?.sideBars = choice.ordinal
        sideBars = choice
    }

    /** Pictures on the tabs; plain only counts with them on. */
    fun changeTabIcons(on: Boolean, plain: Boolean = false) {
        ThemeStore.current?.tabIcons = on
        // Plain is stored as false whenever tab pictures are off, matching the field below.
        ThemeStore.current?.tabIconsPlain = on && plain
        tabIcons = on
        tabIconsPlain = on && plain
    }

    // ==================== What paints ====================

    /** One of a theme's own pictures. */
    private fun themePicture(spec: ThemeSpec, slot: LookSlot): LookPicture? =
        themePictures[spec.id]?.get(slot)

    /** What is actually behind the app: own picture, or the theme's. */
    val appPicture: LookPicture?
        get() = when (appBackground) {
            LookBackground.PICTURE -> own[LookSlot.APP]
            else -> themePicture(AppColors.theme, LookSlot.APP)
        }

    val companionPicture: LookPicture?
        get() = when (companionBackground) {
            LookBackground.PICTURE -> own[LookSlot.COMPANION]
            LookBackground.DEFAULT -> themePicture(AppColors.theme, LookSlot.COMPANION)
            // This follows only the user's own app picture, never the theme's; removing that
            // picture resets this choice in removePicture.
            LookBackground.SAME_AS_APP -> own[LookSlot.APP]
        }

    /** The side bars to paint: black, or pictures. */
    data class Bars(val first: LookPicture?, val second: LookPicture?, val black: Boolean)

    val bars: Bars?
        get() {
            val (l, r) = when (sideBars) {
                // Black needs no pictures, so it returns before any lookup.
                SideBars.BLACK -> return Bars(null, null, black = true)
                SideBars.PICTURES -> own[LookSlot.LEFT_BAR] to own[LookSlot.RIGHT_BAR]
                SideBars.DEFAULT -> themePicture(AppColors.theme, LookSlot.LEFT_BAR) to
                    themePicture(AppColors.theme, LookSlot.RIGHT_BAR)
            }
            if (l == null && r == null) {
                // Choosing PICTURES with neither bar picture on disk gives black bars rather than
                // none, so the choice still shows.
                return if (sideBars == SideBars.PICTURES) Bars(null, null, black = true) else null
            }
            // Only one picture: the same one on both sides.
            return Bars(first = l ?: r, second = r ?: l, black = false)
        }

    /** A label from a font file name: no extension, separators as spaces, upper case. */
    internal fun fontName(file: String): String =
        file.substringBeforeLast('.').replace('_', ' ').replace('-', ' ').trim()
            .uppercase(Locale.ROOT).take(24)

    /** Keeps only letters, digits, spaces, '-' and '_'. */
    internal fun safeBase(name: String): String =
        name.filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }.trim().take(48)

    /**
     * Gives the bumped value so a caller can stamp a new LookPicture with it.
     */
    internal fun bumpPictures(): Int {
        pictures++
        return pictures
    }

    /**
     * A missing or unreadable file gives null.
     */
    internal fun themeText(id: Int): String? =
        themesDir?.resolve("theme-$id.json")?.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }

    fun removeTheme(spec: ThemeSpec) {
        themesDir?.let {
            it.resolve("theme-${spec.id}.json").delete()
            // The theme's folder goes along with its JSON.
            it.resolve("theme-${spec.id}").deleteRecursively()
        }
        themes = themes.filter { it.id != spec.id }
        themePictures = themePictures - spec.id
        themeFonts = themeFonts - spec.id
        // Removing the theme in use falls back to theme 8 so the chosen theme never points at one
        // that is gone.
        if (AppColors.chosen.id == spec.id) {
            pickTheme(themeById(8))
        }
    }

}
