/*
 * Gives each icon glyph a pair of fill colors and turns three kinds of key into a glyph: tab id
 * strings, tool id strings and PixelIcons bitmaps. forTab and forTool are exact, case-sensitive
 * string matches that return null for any unknown id. forPixel instead scans a lazily built table
 * of bitmap-to-glyph pairs and compares bitmaps by reference, not by content.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * Modern glyphs for the pixel-art tab/tool icons, each with a top and a low fill color.
 * Icons without a colored glyph use [Color.Unspecified] for both.
 */
enum class ModernGlyph(val top: Color, val low: Color) {
    // Top icon-row tabs
    GAMES(Color(0xFF6A9BF4), Color(0xFF3463D6)),
    /**
     * Each color is an ARGB literal whose leading FF makes it fully opaque, and in every colored
     * entry top is the lighter shade and low the darker one.
     */
    TOOLS(Color(0xFFFFAE5C), Color(0xFFEE6A1E)),
    /**
     * SETTINGS has exactly the same two colors as MORE, so these two glyphs differ only in shape.
     */
    SETTINGS(Color(0xFF97A3BC), Color(0xFF5C6780)),
    // Tools
    PATCH(Color(0xFF5ED49A), Color(0xFF1F9E62)),
    LINK(Color(0xFFB08AF5), Color(0xFF7246D6)),
    EDIT(Color(0xFF5CCBF8), Color(0xFF1E7FE0)),
    TRADE(Color(0xFFFF9474), Color(0xFFE2471F)),
    PALPARK(Color(0xFF86D263), Color(0xFF3A9A2C)),
    TRANSFER(Color(0xFF52D6C8), Color(0xFF00897B)),
    COLLECTION(Color(0xFFF69BBE), Color(0xFFD5205F)),
    /**
     * Reached from the tool id "PC", not from "PCGAME".
     */
    PCGAME(Color(0xFF8E9CFF), Color(0xFF4652D6)),
    KITS(Color(0xFFFFD45C), Color(0xFFE09A1E)),
    RANDOM(Color(0xFF7ADB86), Color(0xFF2F8A3E)),
    // Per-game tabs
    HOME(Color(0xFF7FB2FF), Color(0xFF3D6FE0)),
    PARTY(Color(0xFFFF7A7A), Color(0xFFD63838)),
    DEX(Color(0xFFFF9466), Color(0xFFDD4A26)),
    MAP(Color(0xFF66D2A4), Color(0xFF1C9A6A)),
    /**
     * Reached from the tab id "ITEMS", not from "BAG".
     */
    BAG(Color(0xFFFFC85C), Color(0xFFEE861A)),
    BOXES(Color(0xFF7AB0FF), Color(0xFF3B6CE0)),
    GUIDE(Color(0xFFA596FF), Color(0xFF5848DE)),
    NUZLOCKE(Color(0xFFA2AABB), Color(0xFF5E6676)),
    HUNT(Color(0xFFFFE07A), Color(0xFFE8A010)),
    MISSIONS(Color(0xFF8FE08A), Color(0xFF2E9E46)),
    CARD(Color(0xFF5AD8EC), Color(0xFF169ABD)),
    STATES(Color(0xFFCB96F4), Color(0xFF8A48D6)),
    ACHIEVEMENTS(Color(0xFFFFD866), Color(0xFFE09C14)),
    BATTLE(Color(0xFFFF8A6B), Color(0xFFD23A2A)),
    DUNGEON(Color(0xFFE0A468), Color(0xFF9C5A24)),
    JOBS(Color(0xFF7FC8FF), Color(0xFF2E7FD8)),
    MORE(Color(0xFF97A3BC), Color(0xFF5C6780)),
    // Small app-wide icons without colors
    SORT(Color.Unspecified, Color.Unspecified),
    /**
     * Glyphs in this group carry Color.Unspecified for both fills, so reading top or low gives no
     * concrete color. forTab and forTool never return any of them, and only some are reachable
     * through forPixel.
     */
    SEARCH(Color.Unspecified, Color.Unspecified),
    GRID(Color.Unspecified, Color.Unspecified),
    LIST(Color.Unspecified, Color.Unspecified),
    ADD(Color.Unspecified, Color.Unspecified),
    REFRESH(Color.Unspecified, Color.Unspecified),
    HELP(Color.Unspecified, Color.Unspecified),
    BACK(Color.Unspecified, Color.Unspecified),
    STAR(Color.Unspecified, Color.Unspecified),
    STAR_OUTLINE(Color.Unspecified, Color.Unspecified),
    SAVE(Color.Unspecified, Color.Unspecified),
    CHEVRON(Color.Unspecified, Color.Unspecified),
    CLOSE(Color.Unspecified, Color.Unspecified),
    CHECK(Color.Unspecified, Color.Unspecified),
    FILTER(Color.Unspecified, Color.Unspecified),
    ARROW_UP(Color.Unspecified, Color.Unspecified),
    INFO(Color.Unspecified, Color.Unspecified),
    ZOOM_IN(Color.Unspecified, Color.Unspecified),
    ZOOM_OUT(Color.Unspecified, Color.Unspecified),
    EXPAND(Color.Unspecified, Color.Unspecified),
    SHRINK(Color.Unspecified, Color.Unspecified),
    HEART(Color.Unspecified, Color.Unspecified),
    LOCK(Color.Unspecified, Color.Unspecified),
    CLOCK(Color.Unspecified, Color.Unspecified),
    CURSOR_LEFT(Color.Unspecified, Color.Unspecified),
    CURSOR_RIGHT(Color.Unspecified, Color.Unspecified),
    ROTATE(Color.Unspecified, Color.Unspecified),
    RESIZE(Color.Unspecified, Color.Unspecified);

    companion object {
        /**
         * Exact, case-sensitive match, so "home" returns null. "SETTINGS" is accepted here even
         * though that glyph sits with the top-row tabs, while GAMES and TOOLS come back from
         * neither lookup.
         */
        fun forTab(id: String): ModernGlyph? = when (id) {
            "HOME" -> HOME; "PARTY" -> PARTY; "DEX" -> DEX; "MAP" -> MAP; "ITEMS" -> BAG
            "BOXES" -> BOXES; "GUIDE" -> GUIDE; "NUZLOCKE" -> NUZLOCKE; "HUNT" -> HUNT
            "MISSIONS" -> MISSIONS; "CARD" -> CARD; "STATES" -> STATES
            "ACHIEVEMENTS" -> ACHIEVEMENTS; "BATTLE" -> BATTLE; "DUNGEON" -> DUNGEON
            "JOBS" -> JOBS; "SETTINGS" -> SETTINGS; "MORE" -> MORE
            else -> null
        }

        /**
         * Tool ids are matched the same way as tabs. Any id not listed, including "PCGAME" itself,
         * yields null.
         */
        fun forTool(id: String): ModernGlyph? = when (id) {
            "PATCH" -> PATCH; "LINK" -> LINK; "EDIT" -> EDIT; "TRADE" -> TRADE
            "PALPARK" -> PALPARK; "TRANSFER" -> TRANSFER; "COLLECTION" -> COLLECTION
            "PC" -> PCGAME; "KITS" -> KITS; "RANDOM" -> RANDOM
            else -> null
        }

        /** The PixelIcons bitmaps that play the same role as a ModernGlyph, matched by
         *  reference in [forPixel]. */
        private val PIXEL_TWINS: List<Pair<List<String>, ModernGlyph>> by lazy {
            // Built on the first read of PIXEL_TWINS, so the PixelIcons values are captured at
            // that moment. Both back and arrowBack map to BACK, and both check and tick map to
            // CHECK, so a glyph can have several bitmaps. If the same bitmap were listed twice,
            // the earlier pair would win.
            listOf(
                PixelIcons.gear to SETTINGS,
                PixelIcons.more to MORE,
                PixelIcons.home to HOME,
                PixelIcons.arrowUp to ARROW_UP,
                PixelIcons.back to BACK,
                PixelIcons.arrowBack to BACK,
                PixelIcons.expand to EXPAND,
                PixelIcons.shrink to SHRINK,
                PixelIcons.filter to FILTER,
                PixelIcons.star to STAR,
                PixelIcons.starOutline to STAR_OUTLINE,
                PixelIcons.clock to CLOCK,
                PixelIcons.close to CLOSE,
                PixelIcons.check to CHECK,
                PixelIcons.tick to CHECK,
                PixelIcons.trophy to ACHIEVEMENTS,
                PixelIcons.chevronRight to CHEVRON,
                PixelIcons.info to INFO,
                PixelIcons.search to SEARCH,
                PixelIcons.zoomIn to ZOOM_IN,
                PixelIcons.zoomOut to ZOOM_OUT,
                PixelIcons.heart to HEART,
                PixelIcons.lockClosed to LOCK,
                PixelIcons.cursorLeft to CURSOR_LEFT,
                PixelIcons.cursorRight to CURSOR_RIGHT,
                PixelIcons.rotate to ROTATE,
                PixelIcons.resizeVertical to RESIZE,
            )
        }

        /**
         * Uses === so only the very list object held in PixelIcons matches. A new list with
         * identical rows returns null, and the lookup is a linear scan over the 27 pairs.
         */
        fun forPixel(bitmap: List<String>): ModernGlyph? =
            PIXEL_TWINS.firstOrNull { it.first === bitmap }?.second
    }
}
