package com.garromex.app

import android.content.Context
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.IntRect
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.ui.TouchControls
import com.garromex.app.companion.ui.TouchGeometry
import com.garromex.app.companion.ui.TouchHitModel
import com.garromex.app.companion.ui.TouchInput
import com.garromex.app.companion.ui.TouchPressTracker
import com.garromex.app.companion.ui.TouchPressed

/**
 * Thin [ComposeView] wrapper that gives [TouchControls] a View parent so it can be attached to and
 * removed from a regular view hierarchy.
 */
class TouchControlsView(context: Context) : FrameLayout(context) {
    var style: TouchControlsStyle by mutableStateOf(TouchControlsStyle())
    var portrait: Boolean by mutableStateOf(false)
    var gameAspect: Float by mutableFloatStateOf(1.5f)
    var ffOn: Boolean by mutableStateOf(false)
    var shoulders: Boolean by mutableStateOf(true)
    var dsButtons: Boolean by mutableStateOf(false)
    var unavailable: Set<TouchButton> by mutableStateOf(emptySet())

    /** Window-space rect of UI the layout must avoid. Null clears. */
    private var covered: Rect? by mutableStateOf(null)

    fun coverInWindow(r: Rect?) {
        val loc = IntArray(2)
        getLocationInWindow(loc)
        // The view's window offset is read at call time, so if the view later moves, this must be
        // called again to keep the rect aligned.
        val w = r?.translate(-loc[0].toFloat(), -loc[1].toFloat()) // window -> view-local
        if (covered != w) covered = w
    }

    var skin: InstalledSkin? by mutableStateOf(null)
    var onMask: ((press: Int, release: Int) -> Unit)? = null
    /** The held turbo buttons' GBA bits, 0 once none is held; called from any thread. */
    var onTurbo: ((Int) -> Unit)? = null
    /** A button down (`true`) / up (`false`), always delivered on the main thread. */
    var onAction: ((TouchButton, Boolean) -> Unit)? = null

    /** Fires after each new placement is published. */
    var onPlaced: (() -> Unit)? = null

    /**
     * When true, a down touch that hits no button (within a 10dp slop) is not consumed, so it
     * reaches the views below.
     */
    var passMisses: Boolean = false

    private val tracker = TouchPressTracker(TouchPressed())
    private var placed: TouchGeometry.Placed? = null
    private var hitModel: TouchHitModel? = null
    private var inputWindows: TouchInputWindows? = null
    private var observer: ViewTreeObserver? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    var inputAllowed: () -> Boolean = { false }
    var inputExclusions: () -> List<IntRect> = { emptyList() }

    private val preDraw =
        ViewTreeObserver.OnPreDrawListener {
            syncInputWindows()
            true
        }

    init {
        val compose = ComposeView(context)
        compose.setContent {
            val buzz = { TouchHaptics.buzz(context, style.vibration) }
            val input =
                TouchInput(
                    // The held keys are pressed and every other key is released; the held turbo buttons go to onTurbo.
                    onKeys = { held, turbo -> onMask?.invoke(held, held.inv()); onTurbo?.invoke(turbo) },
                    onAction = { b, down -> onMain { onAction?.invoke(b, down) } },
                    onPress = buzz,
                )
            TouchControls(
                style = style,
                portrait = portrait,
                input = input,
                modifier = Modifier.fillMaxSize(),
                gameAspect = gameAspect,
                dpadOnly = !shoulders,
                ffOn = ffOn,
                dsButtons = dsButtons,
                skin = skin,
                onPlaced = {
                    placed = it
                    onPlaced?.invoke()
                },
                tracker = tracker,
                onHitModel = { hitModel = it; syncInputWindows() },
                unavailableButtons = unavailable,
                drawerCoveredWindow = covered,
            )
        }
        addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (passMisses && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // While hidden, every down passes through, even when passMisses is set.
            if (visibility != VISIBLE) return false
            // Hit-test against the placement with the covered area taken out, when there is one.
            val p =
                placed?.let { pl ->
                    covered?.let { c -> pl.uncovering(c.left, c.top, c.right, c.bottom) } ?: pl
                }
            // With no placement yet, the down is not consumed. Only ACTION_DOWN is filtered; once
            // a down is declined, the rest of that gesture does not reach this view.
            if (p == null || TouchGeometry.hits(p, ev.x, ev.y, 10 * p.dp).isEmpty()) return false
        }
        return super.dispatchTouchEvent(ev)
    }

    val clearTop: Int get() = clear().first
    val clearBottom: Int get() = clear().second

    private fun clear(): Pair<Int, Int> {
        val p = placed ?: return 0 to 0
        if (visibility != VISIBLE) return 0 to 0
        val (cl, cr) = columns(p)
        return TouchGeometry.hudClear(p, cl, cr)
    }

    /** Edge-to-edge button columns (view-local px) — outside them is bare emulator surface. */
    private fun columns(p: TouchGeometry.Placed): Pair<Float, Float> {
        // Portrait uses the full width. In landscape the band is capped at height × aspect, e.g.
        // w=2400, h=1080, aspect 1.5 gives 1620, inset 390, columns (390, 2010).
        val bandW = if (portrait) p.w else minOf(p.w, p.h * gameAspect)
        val inset = (p.w - bandW) / 2
        return inset to (inset + bandW)
    }

    /** Horizontal extent of the game column in landscape when narrower than the view, else null. */
    fun hudColumns(): Pair<Float, Float>? {
        val p = placed ?: return null
        if (visibility != VISIBLE || portrait) return null
        val c = columns(p)
        // The 1px tolerance keeps a band that fills the width, give or take float rounding, from
        // being reported as a narrower column.
        return if (c.second - c.first < p.w - 1f) c else null
    }

    /** All button rects (view-local px). */
    fun buttonRects(): List<RectF> {
        val p = placed ?: return emptyList()
        if (visibility != VISIBLE) return emptyList()
        return p.items.map { RectF(it.left, it.top, it.right, it.bottom) }
    }

    /** (topBand, bottomBand) — heights taken by buttons at the top and bottom within the horizontal run `[l, r)`. */
    fun clearAcross(l: Float, r: Float): Pair<Int, Int> {
        val p = placed ?: return 0 to 0
        if (visibility != VISIBLE) return 0 to 0
        val over = p.items.filter { it.right > l && it.left < r }
        // Items are split by their centre against half the height. The top band reaches the lowest
        // bottom edge among top items, or 0 when there are none.
        val topClear = over.filter { it.cy < p.h / 2 }.maxOfOrNull { it.bottom }?.toInt() ?: 0
        // With no bottom items the fallback top is p.h, giving 0. For h=1000 and a highest
        // bottom-item top of 820, the result is 180.
        val bottomClear =
            ((p.h - (over.filter { it.cy >= p.h / 2 }.minOfOrNull { it.top } ?: p.h.toFloat())).toInt())
                .coerceAtLeast(0)
        return topClear to bottomClear
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val vto = viewTreeObserver
        vto.addOnPreDrawListener(preDraw)
        observer = vto
    }

    override fun onDetachedFromWindow() {
        // Removing a listener from a dead ViewTreeObserver throws, so only a live one is touched.
        observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(preDraw)
        observer = null
        super.onDetachedFromWindow()
        // Detaching hands the windows a null model with input off, so nothing stays active while
        // off-window.
        inputWindows?.sync(null, false)
    }

    fun syncInputWindows() {
        if (!TouchInputWindows.supported) return
        val live = visibility == VISIBLE && isAttachedToWindow
        // When not live and nothing was ever created, there is nothing to tear down, so no windows
        // are built.
        if (!live && inputWindows == null) return
        val windows = inputWindows ?: TouchInputWindows(this, tracker).also { inputWindows = it }
        windows.sync(
            if (live) hitModel else null,
            live && inputAllowed(),
            if (live) inputExclusions() else emptyList(),
        )
    }

    fun inputWindowsConfigurationChanged() {
        inputWindows?.configurationChanged()
    }

    fun releaseInputWindows() {
        inputWindows?.release()
        inputWindows = null
    }

    private fun onMain(action: () -> Unit) {
        // On the main thread the action runs inline, which keeps down/up ordering with the caller.
        // Otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) action()
        else mainHandler.post { action() }
    }
}
