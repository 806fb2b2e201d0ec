package com.garromex.app.companion.ui

import com.garromex.app.companion.HomeCard
import kotlin.math.floor

/**
 * Plans where the home screen's party box, map, cards and shortcut bar go inside a window
 * of the given size.
 *
 * The planner classifies the window itself: short → compact (mini party strip, line cards),
 * taller than wide → tall, wide and long enough → wide columns, otherwise standard columns.
 * A card that doesn't fit in box form falls back to a line, and is dropped when neither fits.
 */
object HomeLayouts {

    enum class Form { BOX, LINE }

    data class Box(val x: Float, val y: Float, val w: Float, val h: Float) {
        val right get() = x + w
        val bottom get() = y + h
        /**
         * The comparisons are strict, so boxes that only share an edge do not overlap.
         */
        fun overlaps(o: Box) = x < o.right && o.x < right && y < o.bottom && o.y < bottom
    }

    data class Placed(val card: HomeCard, val box: Box, val form: Form)

    data class HomeLayout(
        val shape: Shape,
        val party: Box?,
        val partyColumns: Int,
        val partyMini: Boolean,  // slots render as mini pills (dense party on a short strip)
        val map: Box?,
        val cards: List<Placed>,
        val shortcuts: Box?,
        val shortcutCount: Int, // 0 = hidden
        val shortcutLabels: Boolean,
        val dropped: List<HomeCard>,
        // Width of each shortcut tile, px; defaults to 0.
        val shortcutTileW: Float = 0f,
    ) { val boxes: List<Box> get() = listOfNotNull(party, map, shortcuts) + cards.map { it.box } }

    /** Caller passes rendered text sizes so planning matches what will actually draw. */
    data class Text(val line: Float, val small: Float)

    /** Height of a readable party slot: two small text lines (at least the icon size) plus a gap. */
    fun slotHeight(t: Text): Float = maxOf(ICON, t.small * 2 + 7f) + GAP

    fun cardHeight(card: HomeCard, form: Form, t: Text): Float {
        // The map card always uses line height, whatever form is asked for.
        if (card == HomeCard.MAP) return 12f + t.small
        return when (form) {
            Form.LINE -> 12f + t.small
            // A trainer box adds two small-text rows. For example, small=10 gives 12+10+3+24=49.
            Form.BOX -> if (card == HomeCard.TRAINER) 12f + t.small + 3f + 2 * (t.small + 2f)
                        else 12f
        }
    }

    fun layout(
        w: Float, h: Float, forceCompact: Boolean,
        cards: List<HomeCard>, shortcuts: Int, t: Text,
        mapPicture: Boolean = true,
    ): HomeLayout {
        val shape = when {
            forceCompact || h < COMPACT_MAX_H -> Shape.COMPACT
            h > w -> Shape.TALL
            // Shape checks run in order, so a short window is compact even when it is also tall or
            // wide. For example, 900×500 has a ratio of 1.8 and is at least 520 wide, so it is
            // WIDE.
            w / h >= WIDE_ASPECT && w >= WIDE_MIN_W -> Shape.WIDE
            else -> Shape.STANDARD
        }
        val labels = shape != Shape.COMPACT
        val tileW = if (labels) TILE_MIN_W else TILE_MIN_W_ICON
        // Adding one GAP lets n tiles with n−1 gaps divide evenly into n·(tileW+GAP). For example,
        // w=300 with labels gives floor(304/48)=6. The result is never below 1.
        val fit = floor((w - EDGE + GAP) / (tileW + GAP)).toInt().coerceAtLeast(1)
        // At most six shortcuts show, never more than fit, and a negative request gives 0.
        val sc = minOf(shortcuts, minOf(6, fit)).coerceAtLeast(0)
        // Wells spread to fill the width so a few shortcuts don't leave empty gutters.
        val tileWActual =
            if (sc > 0) (w - EDGE - (sc - 1) * GAP) / sc
            else 0f
        // Shortcuts claim a fixed-height footer; the content room ends a gap above it.
        val scBox = if (sc > 0) Box(0f, h - EDGE - shortcutHeight(labels, t), w - EDGE, shortcutHeight(labels, t)) else null
        val content = Box(0f, 0f, w - EDGE, (scBox?.y ?: (h - EDGE)) - (if (scBox == null) 0f else GAP) - EDGE)
        val hasParty = cards.contains(HomeCard.PARTY)
        // The map only gets its own box as a picture; otherwise it stacks with the small cards.
        val hasMap = cards.contains(HomeCard.MAP) && mapPicture
        val smalls = cards.filter { !it.big || (it == HomeCard.MAP && !mapPicture) }
        val raw = when (shape) {
            Shape.COMPACT -> compact(content, hasParty, hasMap, smalls, t)
            Shape.STANDARD -> columns(content, hasParty, hasMap, smalls, t, false)
            Shape.WIDE -> columns(content, hasParty, hasMap, smalls, t, true)
            Shape.TALL -> tall(content, hasParty, hasMap, smalls, t)
        }
        // result() fills the shape and shortcut fields with placeholders, and they are overwritten
        // here. Any new field set by layout() must be added to this copy.
        return raw.copy(
            shape = shape, shortcuts = scBox, shortcutCount = sc, shortcutLabels = labels,
            shortcutTileW = tileWActual,
        )
    }

    // ---- shapes ----

    /** Short: party becomes a mini strip on the left, cards stack beside it as lines. */
    private fun compact(room: Box, party: Boolean, map: Boolean, smalls: List<HomeCard>, t: Text): HomeLayout {
        // Height of one mini row when six rows (five 3 px gaps) share the strip; when that is
        // too short the strip widens and splits into two columns.
        val mRow = (room.h - 12f - 15f) / 6f
        // Example: a room 150 high gives (150−27)/6≈20.5, so one column. A room 110 high gives
        // ≈13.8, so two columns and the wider strip.
        val needRow = mRow < 16f
        val pw = if (!party) 0f else if (needRow) (room.w * .5f).coerceIn(120f, 220f) else (room.w * .36f).coerceIn(72f, 128f)
        val pBox = if (party) Box(room.x, room.y, pw, room.h) else null
        val cx = if (party) room.x + pw + GAP else room.x
        val cw = if (party) room.w - pw - GAP else room.w
        val right = Box(cx, room.y, cw, room.h)
        // With a map, line cards stack up from the bottom and leave at least 52 px for the map above.
        val (placed, used) = stack(right, smalls, t, reserveFooter = if (map) 52f else 0f, fromBottom = map, compactOnly = true)
        // The map takes what the cards leave. Because 52 is reserved and one GAP is removed, it
        // keeps at least 48 (MAP_MIN_H). Compact always marks the party as mini.
        return result(pBox, if (needRow) 2 else 1, true, if (map) Box(cx, room.y, cw, room.h - used - (if (placed.isNotEmpty()) GAP else 0f)) else null, placed, smalls)
    }

    /** Wide/standard: party and map side by side with cards in columns. */
    private fun columns(room: Box, party: Boolean, map: Boolean, smalls: List<HomeCard>, t: Text, wide: Boolean): HomeLayout {
        if (wide && party && map) {
            // Three columns: party, map, and the cards on the right.
            val pw = floor(room.w * .32f)
            val mw = if (smalls.isEmpty()) 0f else floor(room.w * .28f)
            // This simplifies to room.x + room.w − mw, so the card column sits flush with the
            // right edge. For example, room.w=1000 gives pw=320, mw=280 and mx=720.
            val mx = room.x + pw + GAP + (room.w - pw - GAP - mw - (if (mw > 0) GAP else 0f)) + GAP
            // With no small cards there is no card column, and the map takes all the width after
            // the party.
            val (placed, _) = if (mw > 0) stack(Box(mx, room.y, mw, room.h), smalls, t, 0f, false) else (emptyList<Placed>() to 0f)
            val pBox = Box(room.x, room.y, pw, room.h)
            val pCols = partyColumns(pw, 2)
            return result(pBox, pCols, partyMini(pBox, pCols, t), Box(room.x + pw + GAP, room.y, room.w - pw - GAP - mw - (if (mw > 0) GAP else 0f), room.h), placed, smalls)
        }
        val cw = floor((room.w - GAP) / 2f)
        val pane1 = Box(room.x, room.y, cw, room.h)
        val right = Box(room.x + cw + GAP, room.y, room.w - cw - GAP, room.h)
        return when {
            party && map -> {
                // Party on the left; on the right, cards stack up from the bottom and the map
                // keeps at least its minimum height (or 40% of the room) above them.
                val (placed, used) = stack(right, smalls, t, reserveFooter = maxOf(MAP_MIN_H, room.h * .4f) + GAP, fromBottom = true)
                val partyCols = partyColumns(pane1.w, 2)
                result(pane1, partyCols, partyMini(pane1, partyCols, t),
                    Box(right.x, right.y, right.w, right.h - used - (if (placed.isNotEmpty()) GAP else 0f)), placed, smalls)
            }
            !party && !map -> {
                // No anchor box: even-ranked cards go left, odd-ranked ones right.
                val (lc, _) = stack(pane1, smalls.filterIndexed { i, _ -> i % 2 == 0 }, t, 0f, false)
                val (rc, _) = stack(right, smalls.filterIndexed { i, _ -> i % 2 == 1 }, t, 0f, false)
                result(null, 1, false, null, lc + rc, smalls)
            }
            else -> {
                // The left pane takes the party or the map, cards stack beside it; with no cards
                // it gets the whole room.
                val (placed, _) = stack(right, smalls, t, 0f, false)
                // With no cards on the right, the anchor widens to the whole room.
                val cand = if (smalls.isEmpty()) room else pane1
                if (party) {
                    val pCols2 = partyColumns(cand.w, 3)
                    result(cand, pCols2, partyMini(cand, pCols2, t), null, placed, smalls)
                } else result(null, 1, false, cand, placed, smalls)
            }
        }
    }

    /** Tall: with a map, the map fills the top and party and cards sit below it; otherwise party on top, cards under it. */
    private fun tall(room: Box, party: Boolean, map: Boolean, smalls: List<HomeCard>, t: Text): HomeLayout {
        val cols = if (party) partyColumns(room.w, 3) else 1
        // Ceiling of 6/cols: 1 column gives 6 rows, 2 give 3 and 3 give 2.
        val pRows = (cols + 5) / cols
        val pPartyH = if (party) pRows * slotHeight(t) + 12f + (pRows - 1) * SLOT_GAP else 0f
        // Cards go two to a row once the room is wide enough.
        val two = room.w >= 196f
        val cw = if (two) floor((room.w - GAP) / 2f) else room.w
        // The map reserve scales with width here, not height, because tall rooms are narrow.
        val mapH = if (map) maxOf(MAP_MIN_H, room.w * .4f) + GAP else 0f
        val avail = room.h - pPartyH - (if (party) GAP else 0f) - mapH
        val groups = mutableListOf<Pair<List<HomeCard>, Form>>()
        val rest = smalls.toMutableList()
        var used = 0f
        while (rest.isNotEmpty()) {
            val g = rest.take(if (two) 2 else 1)
            // Unlike stack(), a group that fits in neither form ends the loop. Every later card is
            // dropped even if it is smaller.
            val form = listOf(Form.BOX, Form.LINE).firstOrNull {
                used + (if (groups.isEmpty()) 0f else GAP) + g.maxOf { c -> cardHeight(c, it, t) } <= avail
            } ?: break
            groups.add(g to form)
            used += (if (groups.size == 1) 0f else GAP) + g.maxOf { c -> cardHeight(c, form, t) }
            repeat(g.size) { rest.removeAt(0) }
        }
        val map3 = map
        // With a map, the card rows end flush at the room's bottom.
        val rowsTop = if (map3) room.bottom - used else room.y + pPartyH + (if (party) GAP else 0f)
        val placed = mutableListOf<Placed>()
        var y = rowsTop
        for ((gi, pair) in groups.withIndex()) {
            val (g, form) = pair
            if (gi > 0) y += GAP
            val h = g.maxOf { cardHeight(it, form, t) }
            // A group of one card, such as the last of an odd count, spans the full width.
            g.forEachIndexed { i, c -> placed.add(Placed(c, Box(room.x + i * (cw + GAP), y, if (g.size == 1) room.w else cw, h), form)) }
            y += h
        }
        // With a map, the party sits right above the card rows and the map takes what is left on top.
        val pBox = if (!party) null else if (map3) Box(room.x, rowsTop - (if (placed.isEmpty()) 0f else GAP) - pPartyH, room.w, pPartyH) else Box(room.x, room.y, room.w, pPartyH)
        val mBox = if (map3) Box(room.x, room.y, room.w, (pBox?.y?.minus(GAP) ?: (rowsTop - (if (placed.isEmpty()) 0f else GAP))) - room.y) else null
        return result(pBox, cols, partyMini(pBox ?: room, cols, t), mBox, placed, smalls)
    }

    // ---- cascade ----

    /** Stacks cards down a column (or up from its bottom), each in the first form that still fits; cards that fit in neither are skipped. */
    private fun stack(col: Box, smalls: List<HomeCard>, t: Text, reserveFooter: Float, fromBottom: Boolean, compactOnly: Boolean = false): Pair<List<Placed>, Float> {
        val placed = mutableListOf<Placed>()
        var used = 0f
        for (c in smalls) {
            val forms = listOf(Form.BOX, Form.LINE).filter { !compactOnly || it == Form.LINE }
            // The fit test includes the gap before this card. A card that fits in neither form is
            // skipped with continue, so a later, shorter card may still be placed.
            val form = forms.firstOrNull {
                used + cardHeight(c, it, t) + (if (placed.isEmpty()) 0f else GAP) <= col.h - reserveFooter
            } ?: continue
            val h = cardHeight(c, form, t)
            val gap = if (placed.isEmpty()) 0f else GAP
            // Going up from the bottom, each card sits above the ones already placed.
            val bx = if (fromBottom) col.bottom - used - gap - h else col.y + used + gap
            placed.add(Placed(c, Box(col.x, bx, col.w, h), form))
            used += gap + h
        }
        return placed to used
    }

    // ---- helpers ----

    /** Mini form when a slot in [box] comes out noticeably shorter than a readable slot. */
    private fun partyMini(box: Box, columns: Int, t: Text): Boolean = slotHeightIn(box, columns) < slotHeight(t) - 4f
    /** Height of one party slot when six slots are laid out in [columns] columns inside [box]. */
    fun slotHeightIn(box: Box, columns: Int): Float {
        // Ceiling division: 2 columns give 3 rows.
        val rows = (6 + columns - 1) / columns
        // Example: box.h=200 with 2 columns gives (200−12−6)/3≈60.7.
        return (box.h - 12f - (rows - 1) * SLOT_GAP) / rows
    }

    /** Most party columns (up to [max]) whose slots still reach the minimum slot width; at least one. */
    private fun partyColumns(w: Float, max: Int): Int {
        // Example: w=200 with max 2 gives (200−12−3)/2=92.5, which is at least 84, so 2 columns.
        // The value 1 always qualifies, so last() never throws.
        return (1..max).last { it == 1 || (w - 12f - (it - 1) * SLOT_GAP) / it >= SLOT_MIN_W }
    }

    fun shortcutHeight(labels: Boolean, t: Text): Float =
        (if (labels) t.small + 3f else 0f) + ICON

    /**
     * The shape and shortcut values here are placeholders that layout() replaces. dropped lists
     * each small card that was not placed.
     */
    private fun result(party: Box?, columns: Int, mini: Boolean, map: Box?, placed: List<Placed>, smalls: List<HomeCard>): HomeLayout {
        return HomeLayout(
            shape = Shape.STANDARD, party = party, partyColumns = columns, partyMini = mini, map = map, cards = placed,
            shortcuts = null, shortcutCount = 0, shortcutLabels = true,
            dropped = smalls.filter { placed.none { p -> p.card == it } },
        )
    }

    enum class Shape { COMPACT, STANDARD, WIDE, TALL }

    const val EDGE = 0f
    const val SLOT_GAP = 3f
    const val TILE_MIN_W = 44f
    const val TILE_MIN_W_ICON = 26f
    const val TILE_ICON = 16f
    const val FRAME = 6f
    const val MINI_SLOT_MIN_H = 16f
    const val GAP = 4f         // one small unit for every gap
    const val ICON = 24f
    const val CARD_MIN_W = 96f
    const val COMPACT_MAX_H = 230f  // below this height the layout goes compact
    const val WIDE_ASPECT = 1.7f
    /** Minimum width for the wide shape. */
    const val WIDE_MIN_W = 520f
    /** Minimum width of a party slot when picking the column count. */
    const val SLOT_MIN_W = 84f
    const val MAP_MIN_W = 64f
    /** Minimum height of the map band. */
    const val MAP_MIN_H = 48f
}
