package com.garromex.app

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.compose.ui.geometry.Rect as GeometryRect
import com.garromex.app.companion.DsArrangement
import com.garromex.app.companion.ui.fittedGamePicture

class GameViewportView(
    context: Context,
    private val game: View,
    private val bar: View
) : FrameLayout(context) {

    /**
     * Only matters when topAligned: it then fills the whole inset width instead of fitting the
     * aspect.
     */
    var expand = false
        set(value) { if (value != field) { field = value; requestLayout() } }

    // places the top and touch screens for the available width and height
    var dsArrange: ((availW: Int, availH: Int) -> DsArrangement)? = null
        set(value) {
            if (value !== field) {
                field = value; requestLayout()
            }
        }
    var dsBackdrop: View? = null   // fills the whole inset area behind a ds layout

    var dsTouch: View? = null  // the touch screen view, padded by dsTouchFrame on each side
    var dsTouchFrame = 0

    // pins the game to the top instead of centering it vertically
    var topAligned = false
        set(value) {
            if (value != field) {
                field = value; requestLayout()
            }
        }

    /**
     * Fills the whole inset when not topAligned; ignored once topAligned is set.
     */
    var stretch = false
        set(value) {
            if (value != field) {
                field = value; requestLayout()
            }
        }
    var onContent: ((Rect) -> Unit)? = null

    // measured and laid out over the whole view
    var sideBars: View? = null
    var gameDim: View? = null

    // width / height of the game picture
    var aspect = 1.5f
        set(value) {
            // Zero or negative values are dropped because width is divided by aspect when
            // measuring.
            if (value > 0f && value != field) {
                field = value; requestLayout()
            }
        }

    var gameCover: View? = null

    /**
     * Returns the picture rect inside the inset, relative to the game margins; null turns wings
     * off.
     */
    var wings: ((sw: Int, sh: Int) -> Rect?)? = null
        set(value) {
            if (value != field) {
                field = value; requestLayout()
            }
        }

    // the skin's game rect for the controls area size, relative to that area
    var skinGame: ((w: Int, h: Int) -> GeometryRect?)? = null
        set(value) {
            if (value != field) {
                field = value; requestLayout()
            }
        }
    var skinHost: View? = null
    /**
     * The skin rect is shifted by this area's left and top and then used without the game margins.
     */
    var controlsArea: GeometryRect? = null

    private var barHeight = 0

    private var ds: DsArrangement? = null
    private var wingsOn = false

    private val picture = Rect()  // where the top lands
    private val backdrop = Rect() // the whole inset area with a ds layout or wings
    private val barRect = Rect()

    val wingsPlaced: Boolean get() = wingsOn

    // how much of the top screen the touch screen covers, from 0 to 1
    val dsTouchOverGame: Float
        get() {
            val a = ds ?: return 0f
            val t = a.touch ?: return 0f
            val top = a.top
            if (top.height <= 0) return 0f
            if (t.left >= top.right || t.right <= top.left ||
                t.top >= top.bottom || t.bottom <= top.top) return 0f
            // Overlap runs from the touch top to the top screen's bottom plus three frame widths.
            // For example, a top screen 200 tall, a touch top 20 above its bottom and a frame of 4
            // give (20 + 12) / 200 = 0.16.
            val over = (top.bottom - t.top) + dsTouchFrame * 3
            return (over.toFloat() / top.height).coerceIn(0f, 1f)
        }

    /**
     * top of the rect the hud floats over: below the bar on the backdrop with a ds
     * layout, the backdrop with wings, otherwise the picture.
     */
    val hudTop: Int
        get() = when {
            ds != null -> backdrop.top + barHeight
            wingsOn -> backdrop.top
            else -> picture.top
        }

    /**
     * For example, width 300 at aspect 1.5 gives 200, plus the bar's measured height when the bar
     * is shown.
     */
    fun gameHeightFor(width: Int): Int =
        (width / aspect).toInt() + if (bar.visibility != GONE) bar.measuredHeight else 0

    /**
     * the rect the shell and hud float over: the backdrop with a ds layout or wings,
     * otherwise the picture.
     */
    fun overlayBounds(): Rect =
        Rect(if (ds != null || wingsOn) backdrop else picture)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        val lp = game.layoutParams as LayoutParams
        val insetW = (width - lp.leftMargin - lp.rightMargin).coerceAtLeast(0)
        val insetH = (height - lp.topMargin - lp.bottomMargin).coerceAtLeast(0)
        val originX = lp.leftMargin
        val originY = lp.topMargin
        val oldBarHeight = barHeight

        // a top-aligned game never uses the ds layout
        val arrange = if (topAligned) null else dsArrange
        // the skin's game rect applies only when there's no ds layout
        val shapeRect: GeometryRect? =
            if (arrange != null || topAligned) null
            else controlsArea?.takeIf { skinHost?.visibility != GONE }?.let { area ->
                skinGame?.invoke(area.width.toInt(), area.height.toInt())?.translate(
                    area.left, area.top)
            }
        // barHeight still holds the previous pass's value here; it only picks the width the bar is
        // measured at.
        val slotH = (insetH - barHeight).coerceAtLeast(0)
        var arrangement: DsArrangement? = arrange?.invoke(insetW, slotH)
        // wings apply only when neither a ds layout nor a skin rect places the game
        val sides = if (arrangement == null && shapeRect == null && !topAligned)
            wings?.invoke(insetW, insetH) else null
        val gameW = when {
            arrangement != null -> arrangement.top.width
            sides != null -> sides.width()
            shapeRect != null && shapeRect.width > 0f && shapeRect.height > 0f -> shapeRect.width.toInt()
            (stretch && !topAligned) || (expand && topAligned) ||
                (bar.visibility == GONE && !topAligned) -> insetW
            else -> fittedGamePicture(insetW.toFloat(), (insetH - barHeight).toFloat(), aspect).width.toInt()
        }
        // The bar is measured at the game width, so its wrapped height can change with that width.
        barHeight = if (bar.visibility == GONE) 0 else {
            bar.measure(exact(gameW), MeasureSpec.makeMeasureSpec(insetH, MeasureSpec.AT_MOST))
            bar.measuredHeight
        }
        // the real portrait height is known only after the bar measures, so cut
        // the slot down before placing anything inside it
        arrangement = arrange?.invoke(insetW, (insetH - barHeight).coerceAtLeast(0))
        ds = arrangement

        wingsOn = sides != null

        when {
            arrangement != null -> {
                backdrop.set(originX, originY, originX + insetW, originY + insetH)
                // Arrangement rects are relative to the slot below the bar, so they are shifted
                // down by barHeight.
                picture.set(
                    originX + arrangement.top.left,
                    originY + barHeight + arrangement.top.top,
                    originX + arrangement.top.right,
                    originY + barHeight + arrangement.top.bottom
                )
                // the bar sits directly above the top screen
                barRect.set(picture.left, picture.top - barHeight, picture.right, picture.top)

                dsBackdrop?.let {
                    if (it.visibility != GONE) it.measure(
                        exact(insetW), exact(insetH)
                    )
                }
                arrangement.touch?.let { t ->
                    dsTouch?.let {
                        if (it.visibility != GONE) it.measure(
                            exact(t.width + dsTouchFrame * 2),
                            exact(t.height + dsTouchFrame * 2)
                        )
                    }
                }
            }
            sides != null -> {
                backdrop.set(originX, originY, originX + insetW, originY + insetH)
                picture.set(
                    originX + sides.left, originY + sides.top,
                    originX + sides.right, originY + sides.bottom
                )
                barRect.set(picture.left, picture.top - barHeight, picture.right, picture.top)
            }
            // An empty skin rect falls through to the plain fitted layout.
            shapeRect != null && shapeRect.width > 0f && shapeRect.height > 0f -> {
                // the bar takes the top of the skin rect, the game the rest
                picture.set(
                    shapeRect.left.toInt(),
                    barHeight + shapeRect.top.toInt(),
                    shapeRect.right.toInt(),
                    shapeRect.bottom.toInt()
                )
                barRect.set(picture.left, shapeRect.top.toInt(), picture.right, picture.top)
            }
            else -> {
                // Can be negative when the bar is taller than the inset; exact clamps it to zero.
                val slotH2 = insetH - barHeight
                val fit = !((bar.visibility == GONE && !topAligned) ||
                    (stretch && !topAligned) || (expand && topAligned))

                val gw = if (fit) fittedGamePicture(insetW.toFloat(), slotH2.toFloat(), aspect).width.toInt() else insetW
                // When not fitting, the game fills the slot height and ignores the aspect.
                val gh = if (fit) (gw / aspect).toInt() else slotH2.coerceAtLeast(0)
                val left = originX + (insetW - gw) / 2
                // Centred vertically in the slot below the bar unless topAligned pins it to the
                // top.
                val top = originY + if (topAligned) 0 else (slotH2 - gh) / 2

                barRect.set(left, top, left + gw, top + barHeight)
                picture.set(
                    left, top + barHeight,
                    left + gw, top + barHeight + gh
                )
            }
        }

        sideBars?.let {
            if (it.visibility != GONE) it.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
        game.measure(exact(picture.width()), exact(picture.height()))
        gameDim?.measure(exact(picture.width()), exact(picture.height()))
        gameCover?.takeIf { it.visibility != GONE }?.measure(
            exact(picture.width()), exact(picture.height()))
        // The bar height used for the first arrangement pass was stale. If it or the bar width
        // changed, one more layout settles the values. Once they stop changing, no further layout
        // is posted.
        if (barHeight != oldBarHeight ||
            (bar.visibility != GONE && bar.measuredWidth != barRect.width())
        ) post { requestLayout() }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        sideBars?.let {
            if (it.visibility != GONE) it.layout(0, 0, right - left, bottom - top)
        }
        // This runs before the children are laid out. It receives a fresh Rect that the caller can
        // keep.
        onContent?.let { emit ->
            // the touch hud extends below the picture, so count it.
            val r = Rect(picture)
            ds?.touch?.let { t ->
                r.union(backdrop.left + t.left, backdrop.top + barHeight + t.top,
                    backdrop.left + t.right, backdrop.top + barHeight + t.bottom)
            }
            if (bar.visibility != GONE) r.union(barRect)
            emit(r)
        }
        game.layout(picture.left, picture.top, picture.right, picture.bottom)
        gameDim?.layout(picture.left, picture.top, picture.right, picture.bottom)
        gameCover?.takeIf { it.visibility != GONE }?.layout(
            picture.left, picture.top, picture.right, picture.bottom)
        if (bar.visibility != GONE) bar.layout(barRect.left, barRect.top, barRect.right, barRect.bottom)

        ds?.let {
            dsBackdrop?.let { b ->
                if (b.visibility != GONE) b.layout(
                    backdrop.left, backdrop.top, backdrop.right, backdrop.bottom)
            }
            it.touch?.let { t ->
                val f = dsTouchFrame
                dsTouch?.takeIf { v -> v.visibility != GONE }?.layout(
                    backdrop.left + t.left - f, backdrop.top + barHeight + t.top - f,
                    backdrop.left + t.right + f, backdrop.top + barHeight + t.bottom + f
                )
            }
        }
    }

    /**
     * Negative sizes from empty insets are clamped so the spec stays valid.
     */
    private fun exact(px: Int) =
        MeasureSpec.makeMeasureSpec(px.coerceAtLeast(0), MeasureSpec.EXACTLY)

    /** origin of the shown screen inside the backdrop */
    val dsGameOffset: Pair<Int, Int>
        get() = ds?.let { it.top.left to (it.top.top + barHeight) }
            ?: if (wingsOn) picture.left - backdrop.left to picture.top - backdrop.top
            else 0 to 0
}
