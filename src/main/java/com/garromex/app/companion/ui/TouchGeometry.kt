/*
 * Computes where every on-screen gamepad control sits, in pixels, from the view size, density,
 * style and preset, and answers touch and HUD questions from that same item list. place builds the
 * chosen preset first. Classic and compact are built directly and side wings from the margins
 * beside the game. Mirrored and raised are derived from those layouts. place then applies any user
 * placements, each anchored to a third of the view, and clamps them on screen. placesOf and
 * placeOf go the other way, turning pixel items back into anchored dp placements that place can
 * reproduce on another view size. naturalHeight probes place on a tall frame, and dpadBits, hits
 * and hudClear only read a Placed result.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchLayout
import com.garromex.app.companion.TouchPlace
import com.garromex.app.companion.TouchPosition
import com.garromex.app.companion.TouchPreset
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot

/**
 * Pure geometry for the on-screen gamepad: D-pad + face buttons, L/R at the
 * top, Start/Select, and the extra buttons the game allows. Everything is
 * solved arithmetically from the view's pixel size and the screen density,
 * so drawing and hit testing share the same rectangles.
 */
object TouchGeometry {
    // dp design sizes; scaled by TouchControlsStyle.size.scale and dp.
    private const val DPAD = 136f
    /**
     * Face circles use this diameter; A and B sit FACE_DX and FACE_DY on either side of a shared
     * center, so A lands right and up and B left and down.
     */
    private const val FACE = 66f
    private const val FACE_DX = 36f   // A to the right, B to the left
    private const val FACE_DY = 12f
    private const val SHOULDER_W = 88f
    private const val SHOULDER_H = 36f
    private const val PILL_W = 74f
    private const val PILL_H = 30f
    private const val EXTRA_W = 66f
    private const val EXTRA_H = 30f
    private const val TURBO = 58f
    /** Height band, dp, at the top and bottom edges that hudClear inspects. */
    const val HUD_ROW_GAP = 64f
    /** Gap between the two pad groups in portrait, dp. */
    const val GROUP_GAP = 24f
    /** DS face-button circle and diamond spacing, dp. */
    private const val DS_FACE = 45f
    /** Gap between the pads and the DS Start / Select pills, dp. */
    private const val DS_PILL_GAP = 24f
    /**
     * Margin kept from the view edges, dp; naturalHeight adds it once more below the lowest
     * control.
     */
    const val EDGE = 14f
    /**
     * General spacing between groups, dp; flow uses three quarters of it between grid cells.
     */
    private const val GAP = 8f
    /** Smallest fraction of the base pad size the side-wing preset accepts. */
    private const val SIDES_MIN_FIT = 0.78f

    // Joypad bits for the D-pad directions.
    const val KEY_RIGHT = 16
    const val KEY_LEFT = 32
    const val KEY_UP = 64
    const val KEY_DOWN = 128

    /**
     * Position is the center and size in pixels; the edges are derived, so copying with a new cx
     * or cy moves the whole rectangle. For CROSS and ROUND items, contains treats w as the
     * diameter.
     */
    data class Item(
        val button: TouchButton,
        val cx: Float,
        val cy: Float,
        val w: Float,
        val h: Float,
        val shape: Shape,
    ) {
        val left: Float get() = cx - w / 2
        val top: Float get() = cy - h / 2
        val right: Float get() = cx + w / 2
        val bottom: Float get() = cy + h / 2
    }

    /**
     * Picks the hit test in contains: CROSS and ROUND test a circle, PILL tests a rectangle.
     */
    enum class Shape { CROSS, ROUND, PILL }

    /**
     * Keeps w, h and dp with the items so hudClear and uncovering need nothing else; preset is the
     * one actually built, which can differ from the style's when side wings fall back to classic.
     */
    data class Placed(
        val w: Float,
        val h: Float,
        val items: List<Item>,
        val preset: TouchPreset,
        val dp: Float,
    ) {
        /**
         * Null when the button was hidden by a placement or not shown at all.
         */
        fun item(b: TouchButton) = items.firstOrNull { it.button == b }
        /**
         * Drops items whose rectangle strictly overlaps the given box; because the comparisons are
         * strict, an item spanning 0..100 next to a box starting at 100 is kept.
         */
        fun uncovering(l: Float, t: Float, r: Float, b: Float): Placed =
            copy(items = items.filter { !(it.left < r && it.right > l && it.top < b && it.bottom > t) })
    }

    /** Base size of a button in dp, before style scale and density. */
    fun baseSize(b: TouchButton): Pair<Float, Float> = when (b) {
        // Any button not listed below gets the extra pill size; Builder.size multiplies these by
        // the scale and density.
        TouchButton.DPAD -> DPAD to DPAD
        TouchButton.A, TouchButton.B, TouchButton.X, TouchButton.Y -> FACE to FACE
        TouchButton.L, TouchButton.R -> SHOULDER_W to SHOULDER_H
        TouchButton.START, TouchButton.SELECT -> PILL_W to PILL_H
        TouchButton.TURBO_A, TouchButton.TURBO_B -> TURBO to TURBO
        else -> EXTRA_W to EXTRA_H
    }

    /**
     * Shoulders, Start, Select and all extras other than turbo fall through to PILL.
     */
    fun shape(b: TouchButton): Shape = when (b) {
        TouchButton.DPAD -> Shape.CROSS
        TouchButton.A, TouchButton.B, TouchButton.X, TouchButton.Y,
        TouchButton.TURBO_A, TouchButton.TURBO_B -> Shape.ROUND
        else -> Shape.PILL
    }

    /** Natural height of the portrait controls: lay them out at the TOP
     * position on a tall probe frame, then add one 14dp margin. */
    fun naturalHeight(
        style: TouchControlsStyle,
        w: Float,
        dp: Float,
        gameBoy: Boolean = false,
        ds: Boolean = false,
    ): Int {
        // Forcing TOP makes shiftTo push the group up to the top margin, so the lowest bottom
        // equals the top margin plus the content height.
        val probe = style.copy(position = TouchPosition.TOP)
        // A frame three widths tall keeps the height caps in basePresetItems from binding, so only
        // the width decides the scale; layout = null ignores user placements.
        val placed = place(
            style = probe,
            w = w,
            h = w * 3,
            dp = dp,
            portrait = true,
            gameBoy = gameBoy,
            layout = null,
            ds = ds,
        )
        // No items gives 0, so the result is just the margin.
        val bottom = placed.items.maxOfOrNull { it.bottom } ?: 0f
        // Example: a lowest bottom of 400 px at density 2.5 gives 400 + 35 = 435.
        return (bottom + EDGE * dp).toInt()
    }

    fun place(
        style: TouchControlsStyle,
        w: Float,
        h: Float,
        dp: Float,
        portrait: Boolean,
        gameAspect: Float = 1.5f,
        gameBoy: Boolean = false,
        layout: TouchLayout? = style.layoutFor(portrait),
        ds: Boolean = false,
        unavailable: Set<TouchButton> = emptySet(),
    ): Placed {
        // A zero or negative size returns an empty layout, but still reports the style's preset
        // and the density.
        if (w <= 0f || h <= 0f) return Placed(w, h, emptyList(), style.preset, dp)
        val shown = style.shown(gameBoy, ds, unavailable)
        // Gets the preset actually built and its items in pixels before any user placement.
        val (preset, base) = presetItems(style, shown, w, h, dp, portrait, gameAspect, ds)
        // Placements are keyed by button; when there are none, the preset items are returned
        // unchanged.
        val placements = layout?.forGame(ds).orEmpty()
        if (placements.isEmpty()) return Placed(w, h, base, preset, dp)

        // User placements override the preset position and scale, clamped on screen.
        val items = base.mapNotNull { item ->
            val placement = placements[item.button] ?: return@mapNotNull item
            // A hidden placement removes the item entirely, so hits can never return it.
            if (placement.hidden) return@mapNotNull null
            // The placement scale multiplies the already scaled preset size, so it stacks with the
            // style scale and fit.
            val pw = item.w * placement.scale
            val ph = item.h * placement.scale
            // Offsets are stored in dp and measured from the anchor, so they are converted to
            // pixels before resolving.
            val x0 = resolve(placement.ax, placement.dx * dp, w)
            val xr = pw / 2
            val y0 = resolve(placement.ay, placement.dy * dp, h)
            val yr = ph / 2
            // Keeps the whole item inside the view. maxOf covers an item larger than the view:
            // with w = 100 and pw = 160, xr is 80 and w - xr is 20, so the range becomes 80..80
            // instead of an invalid one.
            item.copy(
                cx = x0.coerceIn(xr, maxOf(xr, w - xr)),
                cy = y0.coerceIn(yr, maxOf(yr, h - yr)),
                w = pw,
                h = ph,
            )
        }
        return Placed(w, h, items, preset, dp)
    }

    /**
     * START counts from the left or top, CENTER from the middle, END inward from the right or
     * bottom; axis in placeAt is the inverse.
     */
    private fun resolve(anchor: TouchPlace.Anchor, offset: Float, size: Float): Float =
        when (anchor) {
            TouchPlace.Anchor.START -> offset
            TouchPlace.Anchor.CENTER -> offset + size / 2
            TouchPlace.Anchor.END -> size - offset
        }

    /**
     * Each item is anchored on its own, by which third of the view its center falls in.
     */
    fun placeOf(item: Item, w: Float, h: Float, dp: Float, scale: Float, hidden: Boolean = false): TouchPlace =
        placeAt(
            item,
            anchorFor(item.cx, w),
            anchorFor(item.cy, h),
            w,
            h,
            dp,
            scale,
            hidden,
        )

    /** Items closer than GROUP_GAP form one cluster that shares its anchors. */
    fun placesOf(
        items: List<Item>,
        w: Float,
        h: Float,
        dp: Float,
        scale: (TouchButton) -> Float,
    ): Map<TouchButton, TouchPlace> {
        // Union-find over item indices; root walks parent links to the representative without
        // compressing the path.
        val parent = IntArray(items.size) { it }
        fun root(i: Int): Int {
            var r = i
            while (parent[r] != r) r = parent[r]
            return r
        }
        val bandGap = GROUP_GAP * dp
        for (i in items.indices) {
            for (j in i + 1 until items.size) {
                val a = items[i]
                val c = items[j]
                // The larger of the horizontal and vertical separations, negative when the
                // rectangles overlap on both axes. Example: x spans 0..100 and 130..200 with
                // overlapping y gives 30, which at density 1 exceeds 24, so the two stay apart.
                val gap = maxOf(
                    maxOf(a.left, c.left) - minOf(a.right, c.right),
                    maxOf(a.top, c.top) - minOf(a.bottom, c.bottom),
                )
                // Joins the two clusters; because the link is transitive, a chain of close items
                // becomes one cluster.
                if (gap <= bandGap) parent[root(i)] = root(j)
            }
        }
        // Anchors come from the center of each cluster's bounding box, so all members share them
        // and keep their spacing when the view size changes; each member still gets its own offset
        // and scale.
        return items.indices.groupBy(::root).values.flatMap { members ->
            val x0 = members.minOf { items[it].left }
            val x1 = members.maxOf { items[it].right }
            val ax = anchorFor((x0 + x1) / 2, w)
            val y0 = members.minOf { items[it].top }
            val y1 = members.maxOf { items[it].bottom }
            val ay = anchorFor((y0 + y1) / 2, h)
            members.map { index ->
                items[index].button to placeAt(
                    items[index],
                    ax,
                    ay,
                    w,
                    h,
                    dp,
                    scale(items[index].button),
                    hidden = false,
                )
            }
        }.toMap()
    }

    private fun anchorFor(center: Float, size: Float): TouchPlace.Anchor =
        when {
            // Example with size 900: a center below 300 is START, above 600 is END, and exactly
            // 300 is CENTER.
            center < size / 3f -> TouchPlace.Anchor.START
            center > size * 2f / 3f -> TouchPlace.Anchor.END
            else -> TouchPlace.Anchor.CENTER
        }

    private fun placeAt(
        item: Item,
        ax: TouchPlace.Anchor,
        ay: TouchPlace.Anchor,
        w: Float,
        h: Float,
        dp: Float,
        scale: Float,
        hidden: Boolean = false,
    ): TouchPlace {
        // Inverse of resolve, divided by dp so offsets are stored in dp. Example: END on 1000 px
        // with center 900 at density 2 gives 50, and resolve returns 1000 - 100 = 900.
        fun axis(center: Float, anchor: TouchPlace.Anchor, size: Float): Float = when (anchor) {
            TouchPlace.Anchor.START -> center / dp
            TouchPlace.Anchor.CENTER -> (center - size / 2f) / dp
            TouchPlace.Anchor.END -> (size - center) / dp
        }
        return TouchPlace(
            ax,
            axis(item.cx, ax, w),
            ay,
            axis(item.cy, ay, h),
            scale,
            hidden,
        )
    }

    private fun presetItems(
        style: TouchControlsStyle,
        buttons: List<TouchButton>,
        w: Float,
        h: Float,
        dp: Float,
        portrait: Boolean,
        gameAspect: Float,
        ds: Boolean,
    ): Pair<TouchPreset, List<Item>> =
        when (style.preset) {
            // Mirrored starts from the side-wing layout and reflects it.
            TouchPreset.MIRRORED -> {
                // The preset returned by the base build is discarded, so a side-wing layout that
                // fell back to classic is still reported as MIRRORED.
                val (_, source) = basePresetItems(
                    style.copy(preset = TouchPreset.SIDES), buttons, w, h, dp, portrait, gameAspect, ds,
                )
                TouchPreset.MIRRORED to mirrored(source, w, portrait, ds)
            }
            // Raised starts from the classic layout and lifts it in landscape.
            TouchPreset.RAISED -> {
                val (_, source) = basePresetItems(
                    style.copy(preset = TouchPreset.CLASSIC), buttons, w, h, dp, portrait, gameAspect, ds,
                )
                // Only landscape is lifted; in portrait the classic items are returned, reported
                // as RAISED.
                TouchPreset.RAISED to if (!portrait) raised(source, h, dp, ds) else source
            }
            else -> basePresetItems(style, buttons, w, h, dp, portrait, gameAspect, ds)
        }

    private fun mirrored(items: List<Item>, w: Float, portrait: Boolean, ds: Boolean): List<Item> {
        // In portrait the turbo rings are placed relative to the face buttons, so they move with
        // that group.
        val abxy = setOf(TouchButton.A, TouchButton.B, TouchButton.X, TouchButton.Y) +
            if (portrait) setOf(TouchButton.TURBO_A, TouchButton.TURBO_B) else emptySet()
        val ref = items.filter { it.button in abxy }
        // Translating by w - (left + right) moves the span [left, right] to [w - right, w - left],
        // its mirror image, while keeping A to the right of B. Example: w = 1000 and a span of
        // 700..950 gives -650, so the group lands on 50..300. With no face buttons the shift is 0.
        val axis = if (ref.isEmpty()) 0f else w - (ref.minOf { it.left } + ref.maxOf { it.right })
        // Every other non-shoulder item is reflected about the vertical center line.
        val mirrored = items.map { item ->
            when (item.button) {
                // Shoulders keep their positions.
                TouchButton.L, TouchButton.R -> item
                in abxy -> item.copy(cx = item.cx + axis)
                else -> item.copy(cx = w - item.cx)
            }
        }
        // Swap Select/Start back so Select stays left of Start.
        val select = mirrored.firstOrNull { it.button == TouchButton.SELECT }
        val start = mirrored.firstOrNull { it.button == TouchButton.START }
        // Reflection reverses the order of the pair, so when Select is not strictly left of Start
        // the two trade both coordinates.
        return if (select != null && start != null && !(select.cx < start.cx)) {
            mirrored.map {
                when (it.button) {
                    TouchButton.START -> it.copy(cx = select.cx, cy = select.cy)
                    TouchButton.SELECT -> it.copy(cx = start.cx, cy = start.cy)
                    else -> it
                }
            }
        } else {
            mirrored
        }
    }

    /**
     * Moves the D-pad and face buttons up by a common shift (only when that
     * shift is upward), parking L above the D-pad and R above the face group.
     */
    private fun raised(items: List<Item>, h: Float, dp: Float, ds: Boolean): List<Item> {
        // Without a D-pad or face buttons the layout is returned unchanged.
        val dpad = items.firstOrNull { it.button == TouchButton.DPAD } ?: return items
        val face = setOf(TouchButton.A, TouchButton.B, TouchButton.X, TouchButton.Y)
        val movable = items.filter { it.button in face }
        if (movable.isEmpty()) return items
        val clear = GAP * dp
        val shoulderL = items.firstOrNull { it.button == TouchButton.L }
        val shoulderR = items.firstOrNull { it.button == TouchButton.R }
        val modulePanel = face + TouchButton.DPAD + TouchButton.L + TouchButton.R
        // The lowest bottom among the other upper-half items, such as the extras row, plus a gap;
        // with none, the top margin plus a gap.
        val moduleBottom = (items
            .filter { it.button !in modulePanel && it.cy < h / 2 }
            .maxOfOrNull { it.bottom } ?: (EDGE * dp)) + clear
        val shoulderHeight = shoulderL?.h ?: 0f
        val topBefore = minOf(dpad.top, movable.minOf { it.top })
        // The top the raised group must not rise above, leaving room for a shoulder above it when
        // L is shown.
        val targetTop = moduleBottom + (if (shoulderL != null) shoulderHeight + clear else 0f)
        // Both candidates are negative for an upward move. Taking the larger picks the smaller
        // lift: either the D-pad center reaches 60% of the height, or the group top reaches
        // targetTop.
        val shift = maxOf(0.6f * h - dpad.cy, targetTop - topBefore)
        // Lifts of one pixel or less, and downward shifts, leave the layout unchanged. Example: h
        // = 1000, dpad.cy = 850, targetTop = 200 and topBefore = 700 give max(-250, -500), a 250
        // px lift.
        if (shift >= -1f) return items
        val faceTop = movable.minOf { it.top } + shift
        val arcCx = (movable.minOf { it.left } + movable.maxOf { it.right }) / 2
        return items.map {
            when {
                it.button == TouchButton.DPAD || it.button in face -> it.copy(cy = it.cy + shift)
                // Identity comparison touches only the exact shoulder items found above.
                it === shoulderL -> it.copy(
                    cx = dpad.cx,
                    cy = dpad.top + shift - clear - it.h / 2,
                )
                // R is centered over the face group's horizontal span, one gap above its raised
                // top.
                it === shoulderR -> it.copy(
                    cx = arcCx,
                    cy = faceTop - clear - it.h / 2,
                )
                else -> it
            }
        }
    }

    private fun basePresetItems(
        style: TouchControlsStyle,
        buttons: List<TouchButton>,
        w: Float,
        h: Float,
        dp: Float,
        portrait: Boolean,
        gameAspect: Float,
        ds: Boolean,
    ): Pair<TouchPreset, List<Item>> {
        val s0 = style.size.scale
        // View-based fit between 0.45 and 1, applied only to the non-wing layouts.
        val shot = fit(w, h, dp, portrait)

        // Side wings only when the free margin beside the game keeps the
        // D-pad at SIDES_MIN_FIT of its base size or more.
        if (style.preset == TouchPreset.SIDES && !portrait && !ds) {
            // Free width, in dp, on each side of a game drawn at full height. Example: 2400×1080
            // px, aspect 1.5 and density 3 give (2400 - 1620) / 2 / 3 = 130 dp. Then fitSides =
            // min(1, 114 / 136) ≈ 0.84 at style scale 1, which passes the 0.78 limit.
            val margin = (w - h * gameAspect) / 2f / dp
            val fitSides = minOf(1f, (margin - 2 * GAP) / (s0 * DPAD))
            if (fitSides >= SIDES_MIN_FIT)
                // The margin is passed back in pixels.
                return TouchPreset.SIDES to sides(buttons, w, h, dp, s0 * fitSides, margin * dp)
        }

        // A side-wing request that did not fit, or came in portrait or for DS, is built as
        // classic.
        val effectivePreset =
            if (style.preset == TouchPreset.SIDES) TouchPreset.CLASSIC else style.preset
        val compact = effectivePreset == TouchPreset.COMPACT
        var s = s0 * shot * (if (compact) 0.82f else 1f)
        if (portrait && !compact) {
            // In portrait the scale is capped so the fixed dp width of the top row (wider when
            // shoulders are shown) fits between the margins and the group gap.
            s = minOf(s, (w / dp - 2 * EDGE - GROUP_GAP) /
                ((if (buttons.contains(TouchButton.L)) 176f else 0f) + 148f))
        }
        val hasExtras = buttons.any { it.extra }
        val extraRowDp = if (portrait && !compact && hasExtras) 60.8f else 0f
        // A width cap for every mode, widened when portrait extras need room between the pads.
        s = minOf(s, (w / dp - 2 * EDGE - GAP) / (extraRowDp + 274f))
        // Height of the extras row above the pads, dp.
        val topRowDp = if (hasExtras) {
            maxOf(
                EXTRA_H,
                if (buttons.contains(TouchButton.TURBO_A) || buttons.contains(TouchButton.TURBO_B)) TURBO else 0f,
            )
        } else 0f
        val rowDp = if (portrait && !compact) maxOf(SHOULDER_H, PILL_H)
            else maxOf(if (buttons.contains(TouchButton.L)) SHOULDER_H else 0f, topRowDp)
        // Height cap: the height left after margins and gaps, divided by the stacked dp heights.
        // Example: 300 dp tall, not compact, rowDp = 36 gives (300 - 28 - 8) / 172 ≈ 1.53.
        s = minOf(
            s,
            (h / dp - 2 * EDGE - ((if (rowDp > 0f) GAP else 0f) + (if (compact) GAP else 0f))) /
                (rowDp + DPAD + (if (compact) PILL_H else 0f)),
        )

        // Items go into the builder unconditionally and are filtered by the shown set at the end.
        val b = Builder(w, h, dp, s, ds)
        val edge = b.px(EDGE)
        fun has(x: TouchButton) = x in buttons
        val dpadR = b.sc(DPAD) / 2
        val faceR = b.sc(FACE) / 2
        val shoulderH = b.sc(SHOULDER_H)
        val shoulderW = b.sc(SHOULDER_W)
        val pillW = b.sc(PILL_W)
        val pillH = b.sc(PILL_H)
        val dpadX = edge + dpadR
        // Bottom of the top row, in pixels.
        val topBand = edge + maxOf(shoulderH, pillH)
        // Reserves half a turbo circle, so a ring can fit between the top row and the face
        // buttons.
        val turboClear = if (has(TouchButton.TURBO_A) || has(TouchButton.TURBO_B)) b.sc(TURBO / 2) else 0f
        // In portrait the D-pad sits right under the top row (and turbo room).
        val dpadY = if (portrait && !compact) {
            // minOf keeps the D-pad from running past the bottom margin on short views.
            minOf(h - edge - dpadR, topBand + b.px(GAP) + turboClear + dpadR)
        } else h - edge - dpadR
        b.at(TouchButton.DPAD, dpadX, dpadY)

        val rightX = w - edge
        val faceCx = rightX - faceR - b.sc(FACE_DX)
        // Chosen so B's bottom, at faceCy + FACE_DY + faceR, lines up with the D-pad's bottom.
        val faceCy = dpadY + dpadR - faceR - b.sc(FACE_DY)
        // A shown X switches to the four-button diamond, centered where a D-pad-sized circle would
        // sit at the right margin.
        val diamond = has(TouchButton.X)
        if (diamond) {
            diamond(b, rightX - dpadR, dpadY)
        } else {
            b.at(TouchButton.A, faceCx + b.sc(FACE_DX), faceCy - b.sc(FACE_DY))
            b.at(TouchButton.B, faceCx - b.sc(FACE_DX), faceCy + b.sc(FACE_DY))
        }
        if (has(TouchButton.L)) {
            val halfW = shoulderW / 2
            val shoulderY = shoulderH / 2 + edge
            b.at(TouchButton.L, edge + halfW, shoulderY)
            // R is placed whenever L is; the final filter removes it if it is not shown.
            b.at(TouchButton.R, rightX - halfW, shoulderY)
        }
        // Top of the face group, used to stack Start above it in compact mode.
        val faceTop = if (diamond) dpadY - dpadR else faceCy - b.sc(FACE_DY) - faceR

        if (compact) {
            // Select above the D-pad, Start above the face group.
            val selectY = dpadY - dpadR - b.px(GAP)
            b.at(TouchButton.SELECT, dpadX, selectY - pillH / 2)
            b.at(
                TouchButton.START,
                if (diamond) rightX - dpadR else faceCx,
                faceTop - b.px(GAP) - pillH / 2,
            )
        } else if (portrait) {
            // Centered in the top row.
            val funcY = pillH / 2 + edge
            // Select and Start straddle the center line, one gap apart.
            b.at(TouchButton.SELECT, w / 2 - b.px(GAP) / 2 - pillW / 2, funcY)
            b.at(TouchButton.START, w / 2 + b.px(GAP) / 2 + pillW / 2, funcY)
        } else if (ds) {
            // Landscape DS: each pill sits beside its pad along the bottom.
            val pillY = h - edge - pillH / 2
            val dpadW = 2 * dpadR
            val gap = b.px(DS_PILL_GAP)
            // Each pill sits one DS gap inside its pad.
            b.at(TouchButton.SELECT, edge + dpadW + gap + pillW / 2, pillY)
            b.at(TouchButton.START, rightX - dpadW - gap - pillW / 2, pillY)
        } else {
            val functionY = h - edge - pillH / 2
            b.at(TouchButton.SELECT, w / 2 - b.px(GAP) / 2 - pillW / 2, functionY)
            b.at(TouchButton.START, w / 2 + b.px(GAP) / 2 + pillW / 2, functionY)
        }

        val extras = buttons.filter { it.extra }
        if (extras.isNotEmpty()) {
            // Extras start to the right of the L shoulder when it is shown.
            val rowLeft = if (has(TouchButton.L)) shoulderW + edge + b.px(GAP) else edge
            if (portrait && !compact) {
                // Turbo rings go above their face buttons when there is room;
                // the rest flow into the band between the pads.
                val rest = extras.toMutableList()
                val gap = b.px(GAP)
                // Candidate ring centers sit directly over A and B.
                for ((button, x, y) in listOf(
                    Triple(TouchButton.TURBO_A, faceCx + b.sc(FACE_DX), faceCy - b.sc(FACE_DY)),
                    Triple(TouchButton.TURBO_B, faceCx - b.sc(FACE_DX), faceCy + b.sc(FACE_DY)),
                )) {
                    if (button !in extras) continue
                    // With the diamond, turbo rings take the diagonal slots, A's up-right and B's
                    // down-left, and are always placed.
                    if (diamond) {
                        val size = b.sc(DS_FACE)
                        val ringCx = rightX - dpadR
                        val (tx, ty) = if (button == TouchButton.TURBO_A) {
                            (ringCx + size) to (dpadY - size)
                        } else {
                            (ringCx - size) to (dpadY + size)
                        }
                        b.items.add(Item(button, tx, ty, size, size, Shape.ROUND))
                        rest.remove(button)
                        continue
                    }
                    val maxR = b.sc(TURBO) / 2
                    val ringBottom = y - faceR - gap
                    // The ring shrinks to fit between the top band and one gap above its face
                    // button. Below the 20.3 dp threshold it is left in rest and goes into the
                    // band instead.
                    val r = minOf(maxR, (ringBottom - topBand - gap) / 2)
                    if (!(r < b.px(20.3f))) {
                        // The ring's bottom sits at ringBottom, one gap above the face button's
                        // top.
                        b.items.add(Item(button, x, ringBottom - r, 2 * r, 2 * r, Shape.ROUND))
                        rest.remove(button)
                    }
                }
                val dpadW = 2 * dpadR
                val bandLeft = edge + dpadW + gap
                val bandRight = (if (diamond) rightX - dpadW else faceCx - b.sc(FACE_DX) - faceR) - gap
                // Half the band's height: at least the D-pad radius, otherwise the smaller of the
                // room above the D-pad center (down from the top band) and the room below it.
                val halfBand = maxOf(dpadR, minOf(dpadY - topBand - gap, h - edge - dpadY))
                flow(b, rest, bandLeft, dpadY - halfBand, bandRight, dpadY + halfBand)
            } else {
                // Extras fill a row along the top margin, starting after L and ending the same
                // distance from the right; landscape DS keeps them in the left half.
                flow(
                    b, extras, rowLeft, edge,
                    if (ds && !portrait) w / 2 - b.px(GAP) else w - rowLeft,
                    edge + b.sc(topRowDp),
                )
            }
        }

        // Drops items placed unconditionally but not shown, such as R without L or A and B.
        val visibleItems = b.items.filter { has(it.button) }
        // Only portrait layouts are moved as a block to the chosen position.
        return effectivePreset to (if (portrait) shiftTo(visibleItems, h, b.px(EDGE), style.position) else visibleItems)
    }

    /**
     * The four circles sit offset from the center, each offset in diameter; neighbours are offset
     * × √2 apart, so they never overlap.
     */
    private fun diamond(b: Builder, rightCx: Float, cy: Float) {
        val offset = DS_FACE * b.s * b.dp
        listOf(
            Triple(TouchButton.X, rightCx, cy - offset),
            Triple(TouchButton.A, rightCx + offset, cy),
            Triple(TouchButton.B, rightCx, cy + offset),
            Triple(TouchButton.Y, rightCx - offset, cy),
        ).forEach { (button, x, y) -> b.items.add(Item(button, x, y, offset, offset, Shape.ROUND)) }
    }

    /**
     * Moves the whole group vertically as one block, keeping its internal spacing.
     */
    private fun shiftTo(items: List<Item>, h: Float, edge: Float, position: TouchPosition): List<Item> {
        if (items.isEmpty()) return items
        val top = items.minOf { it.top }
        val bottom = items.maxOf { it.bottom }
        // When the group already fills the height between the margins, it is left where it is.
        val slack = (h - 2 * edge - (bottom - top)).takeIf { it > 0f } ?: return items
        // Example: h = 1000, margin 35, group 200..600 gives slack 530; MIDDLE yields 35 + 265 -
        // 200 = 100, so the group spans 300..700.
        val offset = edge + when (position) {
            TouchPosition.TOP -> 0f
            TouchPosition.MIDDLE -> slack / 2
            TouchPosition.BOTTOM -> slack
        } - top
        return items.map { it.copy(cy = it.cy + offset) }
    }

    /** Side-wing layout: every group centered in the free margin left and right of the game. */
    private fun sides(
        buttons: List<TouchButton>, w: Float, h: Float, dp: Float, s: Float, margin: Float,
    ): List<Item> {
        val b = Builder(w, h, dp, s)
        val edge = b.px(EDGE)
        fun has(x: TouchButton) = x in buttons
        // Left-wing groups are centered at half the margin and right-wing groups at the mirrored
        // point.
        val shoulderOffset = margin / 2
        val rightCx = w - shoulderOffset
        val shoulderH = b.sc(SHOULDER_H)
        val pillH = b.sc(PILL_H)
        // Shoulders cap the top strip; wing buttons start below them.
        var stripTop = edge
        if (has(TouchButton.L)) {
            val shoulderY = shoulderH / 2f + edge
            b.at(TouchButton.L, shoulderOffset, shoulderY)
            b.at(TouchButton.R, rightCx, shoulderY)
            // Wing extras start one gap below the shoulders.
            stripTop = shoulderH + edge + b.px(GAP)
        }
        val bottomEdge = h - edge
        b.at(TouchButton.SELECT, shoulderOffset, bottomEdge - pillH / 2f)
        b.at(TouchButton.START, rightCx, bottomEdge - pillH / 2f)
        val r = b.sc(DPAD) / 2f
        // Height of the right group, which bounds the right extras box: a fixed dp size for the
        // A/B pair, the D-pad size for the diamond.
        val faceSize = b.sc(if (!has(TouchButton.X)) 90f else DPAD)
        // The pads sit at 60% of the height unless that would collide with the Select and Start
        // pills.
        val centerCy = minOf(0.6f * h, bottomEdge - pillH - b.px(GAP) - r)
        b.at(TouchButton.DPAD, shoulderOffset, centerCy)
        if (has(TouchButton.X)) diamond(b, rightCx, centerCy)
        else {
            b.at(TouchButton.A, b.sc(FACE_DX) + rightCx, centerCy - b.sc(FACE_DY))
            b.at(TouchButton.B, rightCx - b.sc(FACE_DX), b.sc(FACE_DY) + centerCy)
        }

        // Fast-forward and turbo go to the right wing, other extras to the left.
        val extras = buttons.filter { it.extra }
        // These extras fill the right wing above the face group; the rest fill the left wing above
        // the D-pad.
        val benefit = extras.filter {
            it == TouchButton.FF || it == TouchButton.TURBO_A || it == TouchButton.TURBO_B
        }
        val secondary = extras - benefit.toSet()
        val inner = b.px(GAP)
        flow(b, secondary, inner, stripTop, margin - inner, centerCy - r - inner)
        flow(b, benefit, w - margin + inner, stripTop, w - inner, centerCy - faceSize / 2 - inner)
        // Removes items whose buttons are not shown.
        return b.items.filter { it.button in buttons }
    }

    /**
     * Lays [extras] out in a centered grid inside the given box, shrinking
     * them in 5% steps until the grid fits (or down to 35%).
     */
    private fun flow(
        b: Builder, extras: List<TouchButton>, left: Float, top: Float,
        right: Float, bottom: Float,
    ) {
        if (extras.isEmpty()) return
        var factor = 1f
        // Floored at one pixel, so an empty or inverted box still yields a grid.
        val areaW = maxOf(right - left, 1f)
        val areaH = maxOf(bottom - top, 1f)
        val gap = b.px(GAP) * 0.75f
        // Cells are sized by the largest extra so the grid stays uniform; each item keeps its own
        // scaled size.
        val sizes = extras.map { b.size(it) }
        val maxW = sizes.maxOf { it.first }
        val maxH = sizes.maxOf { it.second }
        while (true) {
            val cellW = maxW * factor
            val stepX = cellW + gap
            // The last column needs no trailing gap, hence areaW + gap. Example: areaW = 300, gap
            // = 6, maxW = 100 gives floor(306 / 106) = 2 columns, and 5 extras then need 3 rows.
            val columns = maxOf(1, floor((areaW + gap) / stepX).toInt()).coerceAtMost(extras.size)
            val rows = ceil(extras.size.toFloat() / columns).toInt()
            val cellH = maxH * factor
            val stepY = cellH + gap
            val usedH = rows * stepY - gap
            // The grid is accepted when it fits, or once the factor is no more than 0.35. The loop
            // therefore always ends, possibly with a grid that overflows the box.
            if (usedH <= areaH && cellW <= areaW || factor <= 0.35f) {
                extras.forEachIndexed { i, button ->
                    val row = i / columns
                    val inRow = minOf(columns, extras.size - row * columns)
                    val column = i % columns
                    val (bw, bh) = sizes[i]
                    b.items.add(Item(
                        button,
                        left + (areaW - (inRow * stepX - gap)) / 2 + column * stepX + cellW / 2,
                        top + (areaH - usedH) / 2 + row * stepY + cellH / 2,
                        bw * factor,
                        bh * factor,
                        b.shape(button),
                    ))
                }
                return
            }
            factor -= 0.05f
        }
    }

    /**
     * Joypad direction bits for a touch at ([dx], [dy]) from the D-pad
     * center with radius [r]; y grows downward.
     */
    fun dpadBits(
        dx: Float, dy: Float, r: Float, eightWay: Boolean,
    ): Int {
        val len = hypot(dx, dy)
        // Touches beyond 1.4 radii or within 0.18 of one give no direction.
        if (len > 1.4f * r || len < 0.18f * r) return 0
        val dead = r * 0.2f
        if (!eightWay) {
            // Four-way: only the dominant axis counts.
            return if (abs(dx) > abs(dy)) {
                if (dx < 0f) KEY_LEFT else KEY_RIGHT
            } else if (dy < 0f) KEY_UP else KEY_DOWN
        }
        val ax = abs(dx)
        val ay = abs(dy)
        var bits = 0
        // Each axis counts when it is past the dead zone and at least 0.42 of the other axis.
        // Example with r = 100: dx = 60, dy = -30 gives UP | RIGHT = 80. With dy = -20, 20 is not
        // past the dead zone of 20, so only RIGHT = 16.
        if (ay > dead && ay > ax * 0.42f)
            bits = if (dy < 0f) KEY_UP else KEY_DOWN
        if (ax > dead && ax > ay * 0.42f)
            bits = bits or if (dx < 0f) KEY_LEFT else KEY_RIGHT
        return bits
    }

    /** All items under ([x], [y]) within [slop]. */
    fun hits(placed: Placed, x: Float, y: Float, slop: Float): List<Item> =
        placed.items.filter { it.contains(x, y, slop) }

    /**
     * Pixel heights (top, bottom) that controls overlapping the horizontal
     * span [l]..[r] occupy within HUD_ROW_GAP of the top and bottom edges.
     */
    fun hudClear(placed: Placed, l: Float, r: Float): Pair<Int, Int> {
        // Only items overlapping the span horizontally matter.
        val mine = placed.items.filter { it.right > l && it.left < r }
        val h = placed.h
        val grip = placed.dp * HUD_ROW_GAP
        // The top value is the lowest bottom among upper-half items whose top lies within the
        // band, i.e. the pixels covered from the top edge.
        val top = mine.filter { it.cy < h / 2 && it.top <= grip }.maxOfOrNull { it.bottom } ?: 0f
        // The bottom value is h minus the highest top among lower-half items ending within the
        // band. Example: h = 1000, band 160, an item 880..960 gives 120.
        val bottom = mine.filter { it.cy >= h / 2 && h - it.bottom <= grip }
            .minOfOrNull { it.top }?.let { h - it } ?: 0f
        return top.toInt().coerceAtLeast(0) to bottom.toInt().coerceAtLeast(0)
    }

    fun Item.contains(x: Float, y: Float, slop: Float): Boolean = when (shape) {
        // The cross hit area reaches 1.4 times its half width and ignores slop.
        Shape.CROSS -> hypot(x - cx, y - cy) <= w / 2 * 1.4f
        // A round hit area reaches 1.25 times its radius plus a quarter of the slop.
        Shape.ROUND ->
            hypot(x - cx, y - cy) <= w / 2 * 1.25f + slop * 0.25f
        // A pill hit area is its rectangle grown by the full slop on every side.
        Shape.PILL -> x in (left - slop)..(right + slop) && y in (top - slop)..(bottom + slop)
    }

    /**
     * Collects items in pixel units at scale s for one layout pass; px converts dp to pixels, and
     * sc also applies the scale.
     */
    private class Builder(
        val w: Float, val h: Float, val dp: Float,
        val s: Float,
        val dsGame: Boolean = false,
    ) {
        val items = ArrayList<Item>()
        fun shape(b: TouchButton) = TouchGeometry.shape(b)
        fun size(b: TouchButton): Pair<Float, Float> {
            val (bw, bh) = TouchGeometry.baseSize(b)
            return bw * s * dp to bh * s * dp
        }
        fun at(b: TouchButton, cx: Float, cy: Float) {
            val (bw, bh) = size(b)
            items.add(Item(b, cx, cy, bw, bh, shape(b)))
        }
        fun px(d: Float) = d * dp
        fun sc(d: Float) = d * s * dp
    }

    /** Scale that fits the controls to the view, between 0.45 and 1. */
    fun fit(w: Float, h: Float, dp: Float, portrait: Boolean): Float {
        // A reference dp size of the controls for each orientation.
        val wantW = if (portrait) 380f else 420f
        val wantH = if (portrait) 230f else 260f
        // The fit is the smaller of the available-to-wanted ratios on each axis, capped at 1.
        // Example: a portrait view 360 dp wide gives 360 / 380 ≈ 0.95.
        val fit = minOf(
            1f,
            minOf(w / dp / wantW, h / dp / wantH),
        )
        // Very small views still get at least 0.45, so the controls may then exceed the view.
        return fit.coerceAtLeast(0.45f)
    }

}
