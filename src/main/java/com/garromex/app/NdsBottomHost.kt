package com.garromex.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.ComposeView
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.DsScreenSwitchTab
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.rememberGbaTextMetrics

/**
 * Hosts the NDS bottom screen (the touch view, or a given [screen] view) together with a companion view and a
 * switch that flips between the two.
 *
 *  - [fill] = false: the game screen is fitted to the 256x192 aspect at the top, and the switch is an option
 *    button in the band below it.
 *  - [fill] = true: the game screen and the companion fill the host, and the switch is a translucent tab
 *    at the right edge.
 */
class NdsBottomHost(
    context: Context,
    companion: () -> View,
    showCompanion: Boolean,
    private val onSwitch: (Boolean) -> Unit,
    fill: Boolean = false,
    switchShown: Boolean = true,
    // Optional view shown in place of the built-in touch view.
    private val screen: android.view.View? = null,
    // Releases any held touch; called whenever the companion is shown.
    private val releaseTouch: () -> Unit = { MgbaCore.pkNdsTouch(false, 0, 0) },
) : FrameLayout(context) {
    // The built-in touch view is only used when no [screen] view is given.
    private val touchView = NdsTouchScreenView(context).takeIf { screen == null }
    private val touch = FrameLayout(context).apply {
        setBackgroundColor(0xFF000000.toInt())
        addView(screen ?: touchView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP))
    }
    private val companionView = companion()
    private var label by mutableStateOf(showCompanion)
    private var tabbed by mutableStateOf(fill)
    private var switchOn by mutableStateOf(switchShown)
    // Added after the panes so the switch draws above them.
    private val button = CompanionColors.track(ComposeView(context)).apply {
        setContent {
            if (switchOn) {
                if (!tabbed) {
                    val mm = rememberGbaTextMetrics()
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Names the pane the button switches to.
                        val hint = tr(if (label) "GAME SCREEN" else "COMPANION")
                        OptionButton(hint, mm, { show(!showingCompanion) })
                    }
                } else {
                    Box(Modifier.alpha(TAB_ALPHA), contentAlignment = Alignment.TopStart) {
                        DsScreenSwitchTab(label, { show(!showingCompanion) })
                    }
                }
            }
        }
    }
    var showingCompanion = showCompanion
        private set

    // Setters call relayout with the current size; before the first measure that is 0x0 and
    // relayout returns, leaving onSizeChanged to apply it.
    var fill: Boolean = fill
        set(v) { if (field == v) return; field = v; tabbed = v; touchView?.stretch = v; relayout(width, height) }
    var switchShown: Boolean = switchShown
        set(v) { if (field == v) return; field = v; switchOn = v; button.visibility = if (v) VISIBLE else GONE; relayout(width, height) }

    init {
        setBackgroundColor(0xFF000000.toInt())
        touchView?.stretch = fill
        addView(touch, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(companionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP))
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        button.visibility = if (switchShown) VISIBLE else GONE
        // Uses apply rather than show so onSwitch is not fired for the initial state.
        apply(showCompanion)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        relayout(w, h)
    }

    private fun relayout(w: Int, h: Int) {
        // Zero size means not yet measured; onSizeChanged runs relayout again once a real size
        // exists.
        if (w <= 0 || h <= 0) return
        // Posted so the layout-param changes and requestLayout run after the current layout pass,
        // not inside onSizeChanged; fill and switchShown are read when it runs.
        post {
        // The [screen] view fills the height in fill mode, otherwise it is capped at the 256x192 fit height.
        if (screen != null) {
            // The cast holds because [screen] was added with FrameLayout params.
            screen.layoutParams = (screen.layoutParams as? LayoutParams)?.apply {
                height = if (fill) LayoutParams.MATCH_PARENT
                    else minOf(h, (minOf(w.toFloat() / 256, h / 192f) * 192f).toInt())
            }
        }
        if (fill) {
            // Both panes fill the host; the switch tab sits at the right edge, vertically centered.
            (touch.layoutParams as LayoutParams).apply { height = LayoutParams.MATCH_PARENT }
            // Assigning the params back makes the view request a new layout; changing their fields
            // alone does not.
            touch.layoutParams = touch.layoutParams
            (companionView.layoutParams as LayoutParams).apply { height = LayoutParams.MATCH_PARENT }
            companionView.layoutParams = companionView.layoutParams
            (button.layoutParams as LayoutParams).apply { width = LayoutParams.WRAP_CONTENT; height = LayoutParams.WRAP_CONTENT; gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            button.layoutParams = button.layoutParams
        } else {
            // The panes take the 256x192 fit height at the top; the button gets the rest below,
            // but at least 56dp while the switch is shown.
            val panelH = minOf(h, (minOf(w.toFloat() / 256, h / 192f) * 192).toInt())
            val fillBelow = if (switchShown) (56 * resources.displayMetrics.density).toInt() else 0
            val region = maxOf(h - panelH, fillBelow)
            (touch.layoutParams as LayoutParams).apply { height = h - region; gravity = Gravity.TOP }
            touch.layoutParams = touch.layoutParams
            (companionView.layoutParams as LayoutParams).apply { height = h - region }
            companionView.layoutParams = companionView.layoutParams
            (button.layoutParams as LayoutParams).apply { width = LayoutParams.MATCH_PARENT; height = region; gravity = Gravity.BOTTOM }
            button.layoutParams = button.layoutParams
        }
        requestLayout()
        }
    }

    fun show(on: Boolean) {
        // Repeated calls with the same value do nothing, so onSwitch fires only on a real change.
        if (on == showingCompanion) return
        apply(on)
        onSwitch(on)
    }

    /** Switches the pane without calling onSwitch. */
    fun showForNow(on: Boolean) {
        if (on != showingCompanion) apply(on)
    }

    private fun apply(on: Boolean) {
        showingCompanion = on
        label = on
        companionView.visibility = if (on) VISIBLE else GONE
        if (screen != null) {
            // With a [screen] view the game pane is moved off-screen instead of being hidden.
            touch.translationX = if (on) resources.displayMetrics.widthPixels * 2f else 0f
        } else {
            touch.visibility = if (on) GONE else VISIBLE
        }
        // Releases a press that was held on the game screen, since the touch pane no longer
        // receives the lift.
        if (on) releaseTouch()
    }

    private companion object {
        const val TAB_ALPHA = 0.7f
    }
}
