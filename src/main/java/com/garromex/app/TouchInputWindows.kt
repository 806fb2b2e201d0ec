package com.garromex.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import androidx.compose.ui.unit.IntRect

import com.garromex.app.companion.ui.TouchGeometry
import com.garromex.app.companion.ui.TouchHitModel
import com.garromex.app.companion.ui.TouchHits
import com.garromex.app.companion.ui.TouchPressTracker
import com.garromex.app.companion.ui.excludeTouchRegions
import com.garromex.app.companion.ui.touchHits

import kotlin.math.roundToInt

/**
 * Transparent touch windows laid over the clusters of the touch controls. The fingers on them are
 * turned into [touchHits] and handed to the [TouchPressTracker].
 */
internal class TouchInputWindows(
    private val anchor: View,
    private val tracker: TouchPressTracker,
) {
    // All window work (add/update/remove) runs on this thread, at priority -8.
    private val thread = HandlerThread("garromex-touch", -8)
        .also { it.start() }
    /**
     * Handler on the touch thread; everything posted through it runs in post order on that one
     * thread.
     */
    private val handler = Handler(thread.looper)
    private var wm: WindowManager = anchor.context.getSystemService(WindowManager::class.java)!!
    // Context of the display the anchor is on; follows the anchor from display to display.
    private var displayContext: Context = anchor.context
    /**
     * -1 also stands for "no valid display", so syncs without a display don't rebuild the contexts
     * again and again.
     */
    private var sentDisplay = -1
    // The pads are built from a context with frozen resources.
    private var padContext: Context = FrozenContext.of(anchor.context)
    // What the last sync sent, to skip syncs that change nothing.
    private var sentRects: List<Rect> = emptyList()
    private var sentExcluded: List<IntRect> = emptyList()
    private var sentX = 0
    private var sentY = 0

    /**
     * Compared by identity in sync: an equal but new model still counts as a change.
     */
    private var sentModel: TouchHitModel? = null
    private var sentOn = false
    private var sentToken: IBinder? = null
    /**
     * token, model and on belong to the handler thread; the sent* fields belong to the caller of
     * sync.
     */
    private var token: IBinder? = null
    private var model: TouchHitModel? = null
    private var on = false

    private val pads = ArrayList<Pad>()
    private val xs = FloatArray(MAX_FINGERS)
    private val ys = FloatArray(MAX_FINGERS)

    fun sync(model: TouchHitModel?, allowed: Boolean, reservedInWindow: List<IntRect> = emptyList()) {
        if (released) return
        val token = if (anchor.isAttachedToWindow) anchor.windowToken else null
        // Rebuild the display-bound contexts when the anchor moves to another display.
        val display = anchor.display?.takeIf { it.isValid }
        val displayId = display?.displayId ?: -1
        val displayChanged = displayId != sentDisplay
        if (displayChanged) {
            sentDisplay = displayId
            displayContext = display?.let { anchor.context.createDisplayContext(it) } ?: anchor.context
            padContext = FrozenContext.of(displayContext)
        }
        // Stays (0, 0) while the anchor has no window.
        val loc = IntArray(2).also { if (token != null) anchor.getLocationInWindow(it) }
        // Reserved regions come in window coordinates; shift them into the anchor's frame.
        val reserved = reservedInWindow.map { r ->
            IntRect(r.left - loc[0], r.top - loc[1], r.right - loc[0], r.bottom - loc[1])
        }
        val excluded = if (model != null && model.excluded.isNotEmpty()) model.excluded + reserved
                       else reserved
        // No token or no model gives no rects, and apply then removes every pad.
        val rects = if (token == null || model == null) emptyList()
                    else clusters(model, anchor.width, anchor.height)
        // Cut the excluded regions out of the clusters.
        val finalRects = if (excluded.isEmpty()) rects
            else excludeTouchRegions(
                rects.map { IntRect(it.left, it.top, it.right, it.bottom) }, excluded,
            ).map { Rect(it.left, it.top, it.right, it.bottom) }
        // A hidden anchor also keeps the pads untouchable.
        val activeNow = allowed && token != null && finalRects.isNotEmpty() && anchor.isShown
        // A display change always goes through, even if every other value matches.
        if (!displayChanged && token == sentToken && finalRects == sentRects
            && loc[0] == sentX && loc[1] == sentY && activeNow == sentOn && model === sentModel
            && excluded == sentExcluded
        ) return
        sentToken = token; sentRects = finalRects; sentX = loc[0]; sentY = loc[1]
        sentOn = activeNow
        sentModel = model
        sentExcluded = excluded
        // The pads' hit test gets the excluded regions as well.
        val effectiveModel = if (model == null) null
            else if (excluded.isEmpty()) model
            else TouchHitModel(model.placed, model.fit, model.eightWay, excluded)
        val x = loc[0]; val y = loc[1]
        // WindowManager and context are taken here, on the caller's side; the handler thread only applies.
        val wmOnDisplay = displayContext.getSystemService(WindowManager::class.java)!!
        val ctxOnDisplay = padContext
        // Only local values are captured, so later syncs can't change what this apply sees.
        handler.post { apply(token, effectiveModel, finalRects, x, y, activeNow, wmOnDisplay, ctxOnDisplay) }
    }

    fun configurationChanged() {
        if (released) return
        // Only pads built after the next sync use the new context; existing pads keep theirs.
        padContext = FrozenContext.of(displayContext)
    }

    // Removes the pads on the handler thread, then lets the thread end.
    private var released = false
    fun release() {
        if (released) return
        released = true
        // Queued applies run before this, so no pad is added after removeAll.
        handler.post { removeAll(); thread.quitSafely() }
    }

    private fun apply(
        token: IBinder?, model: TouchHitModel?, rects: List<Rect>, x: Int, y: Int,
        on: Boolean, wm: WindowManager, vms: Context,
    ) {
        this.model = model
        // A pad refused by addView is missing from pads, so the lists differ and the next apply
        // tries all pads again.
        if (wm !== this.wm || token != this.token || rects != pads.map { it.rect }) {
            // Another WindowManager, token or set of rects: rebuild all pads.
            removeAll(); this.wm = wm; this.token = token
            // Each pad gets its own Rect copy, not the one in the sent list.
            if (token != null) rects.forEach { add(Pad(vms, Rect(it)), token, x, y, on) }
        } else if (token != null) {
            // Same pads: only their layout is updated.
            pads.forEach { runCatching { wm.updateViewLayout(it, params(it.rect, token, x, y, on)) } }
        }
        if (this.on != on) {
            this.on = on
            // Turned off: drop the held fingers and clear the hits.
            if (!on) { pads.forEach { it.n = 0 }; tracker.update(1, TouchHits.NONE) }
        }
    }

    // A refused window is only logged; the pad is then not kept.
    private fun add(pad: Pad, token: IBinder?, x: Int, y: Int, on: Boolean) {
        runCatching { wm.addView(pad, params(pad.rect, token, x, y, on)) }.onSuccess { pads.add(pad) }
          .onFailure { Log.w("garromex", "touch input window refused: the drawn pad keeps the fingers", it) }
    }

    private fun removeAll() {
        pads.forEach { runCatching { wm.removeViewImmediate(it) } }
        pads.clear()
        tracker.update(1, TouchHits.NONE)   // clear the hits
    }

    // Panel window on the anchor's token, placed at the pad's rect; untouchable while off.
    private fun params(r: Rect, token: IBinder?, x: Int, y: Int, on: Boolean) =
        WindowManager.LayoutParams(
            r.width(), r.height(),
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            (if (on) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or      // touches outside the pads go on to the window below
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.LEFT or Gravity.TOP
            // Pad rects are relative to the anchor; shift by the anchor's place in the window.
            this.x = x + r.left; this.y = y + r.top
            this.token = token
            title = "GarroMex touch"
            windowAnimations = 0
            // The pads may lie over the display cutout, like the drawn controls beneath them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

    // Invisible window over one cluster; keeps the fingers on it in anchor coordinates.
    @SuppressLint("ViewConstructor")
    private inner class Pad(ctx: Context, val rect: Rect) : View(ctx) {
        val fx = FloatArray(MAX_FINGERS); val fy = FloatArray(MAX_FINGERS)
        var n = 0
        init { setWillNotDraw(true) }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // The pad's fingers are rebuilt from every event, never added to.
            n = 0
            val up = e.actionMasked == MotionEvent.ACTION_UP ||
                     e.actionMasked == MotionEvent.ACTION_CANCEL
            // On POINTER_UP the lifted pointer is still in the event and is skipped below.
            val lifted = if (e.actionMasked == MotionEvent.ACTION_POINTER_UP) e.actionIndex else -1
            if (!up) for (i in 0 until e.pointerCount) {
                if (i == lifted || n == MAX_FINGERS) continue   // der Liftende ist schon weg
                fx[n] = e.getX(i) + rect.left; fy[n] = e.getY(i) + rect.top   // Pad-lokal → Anker-Koordinaten
                n++
            }
            // The hits are always computed from the fingers of all pads together.
            fingersChanged()
            // Consumes every event, so the pad receives the whole gesture.
            return true
        }
    }

    private fun fingersChanged() {
        // The pads were added on the handler thread, so their touch events arrive there, alongside
        // apply.
        val m = model ?: return
        if (!on) return
        var i = 0
        // The count is capped at MAX_FINGERS across all pads together, taking pads in list order.
        for (p in pads) for (k in 0 until p.n) {
            if (i == MAX_FINGERS) break
            xs[i] = p.fx[k]; ys[i] = p.fy[k]; i++
        }
        tracker.update(1, touchHits(m, xs, ys, i))
    }

    companion object {
        // Most fingers tracked at once.
        private const val MAX_FINGERS = 10
        private const val MERGE_DP = 8f         // dp-Zwischenraum, unter dem benachbarte Pads Ein Feld werden

        // Off on Samsung devices.
        val supported = !Build.MANUFACTURER.equals("samsung", ignoreCase = true)

        // Touch rectangles of the model's controls, grown by a margin, merged when closer than
        // MERGE_DP, clamped to w×h and sorted by top, then left.
        fun clusters(model: TouchHitModel, w: Int, h: Int): List<Rect> {
            // 10 dp in pixels, e.g. dp 2 gives 20 px.
            val p = model.placed; val mg = p.dp * 10 // 10 dp margin
            // With a skin fit, its touch areas are used as they are.
            val fast = model.fit
            val cs = ArrayList<Rect>()
            if (fast != null) {
                // Left/top truncated, right/bottom rounded: 10.6..20.4 becomes 10..20.
                for (it in fast.items) cs.add(Rect(it.touch.left.toInt(), it.touch.top.toInt(),
                    it.touch.right.roundToInt(), it.touch.bottom.roundToInt()))
            } else for (it in p.items) {
                val hx: Float; val hy: Float
                when (it.shape) {
                    // No margin; e.g. w 100 gives a half size of 70, so a 140 px square.
                    TouchGeometry.Shape.CROSS -> { val h = it.w / 2f * 1.4f; hx = h; hy = h }
                    // w 60, mg 20: 30 × 1.25 + 5 = 42.5 px radius.
                    TouchGeometry.Shape.ROUND -> { val r = it.w / 2f * 1.25f + 0.25f * mg; hx = r; hy = r }
                    // The full margin on every side of the pill.
                    TouchGeometry.Shape.PILL  -> { hx = it.w / 2f + mg; hy = it.h / 2f + mg }
                }
                cs.add(Rect((it.cx - hx).toInt(), (it.cy - hy).toInt(),
                    (it.cx + hx).roundToInt(), (it.cy + hy).roundToInt()))
            }
            // E.g. dp 2.75 × 8 = 22 px.
            val merge = (p.dp * MERGE_DP).roundToInt()
            // Merge until nothing changes: each kept rect absorbs the rects that touch it when
            // inflated by merge.
            var cur = cs.toMutableList(); var changed = true
            // A union can grow a rect until it reaches rects kept earlier in the pass, so passes
            // repeat. Each pass with a merge has one rect fewer, so the loop ends.
            while (changed) {
                changed = false; val nxt = ArrayList<Rect>()
                for (c in cur) {
                    // Only the first kept rect in reach absorbs c.
                    val m = nxt.firstOrNull {
                        val g = Rect(it.left - merge, it.top - merge, it.right + merge, it.bottom + merge)
                        Rect.intersects(g, c)
                    }
                    if (m != null) { m.union(c); changed = true } else nxt.add(Rect(c))
                }
                cur = nxt
            }
            // Clamp to the anchor; empty rects drop out.
            return cur.mapNotNull {
                val r = Rect(it)
                // intersect returns false and leaves r as it was when there is no overlap; such
                // rects are dropped.
                if (r.intersect(0, 0, w, h) && r.width() > 0 && r.height() > 0) r else null
            }.sortedWith(compareBy({ it.top }, { it.left }))
        }

    }

    // Context whose resources are a copy taken at creation; later configuration changes don't reach it.
    private class FrozenContext(base: Context) : ContextWrapper(base) {
        private val frozen: Resources

        init {
            // Metrics and configuration are copied, so later changes to base don't reach these
            // resources.
            val m = DisplayMetrics().also { it.setTo(base.resources.displayMetrics) }
            frozen = Resources(
                base.resources.assets, m,
                Configuration(base.resources.configuration),
            )
        }

        override fun getResources(): Resources = frozen

        companion object {
            // Falls back to the given context if the copy can't be built.
            fun of(base: Context): Context = runCatching { FrozenContext(base) }.getOrDefault(base)
        }
    }
}
