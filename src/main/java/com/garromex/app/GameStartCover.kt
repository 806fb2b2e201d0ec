package com.garromex.app

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.garromex.app.companion.ui.LoadingCoverColors
import com.garromex.app.companion.ui.theme.AppViews
import com.garromex.app.companion.ui.theme.DarkMode
import com.garromex.app.companion.ui.theme.loadTheme

/**
 * The "game is starting" overlay shown while a game boots.
 *
 * The cover swallows touches, draws a spinner + label, and queries the
 * engine's frame counter through a caller-supplied closure. It is
 * dismissed once `MIN_MS` have elapsed AND the counter has advanced by
 * `FRAMES`, OR at `TIMEOUT_MS` — whichever comes first. The wall-clock
 * cap keeps the cover from blocking a hung boot behind a spinner forever.
 */
class GameStartCover(private val activity: Activity) {

    private val handler = Handler(Looper.getMainLooper())
    private var view: FrameLayout? = null
    private var spinner: ProgressBar? = null
    private var label: TextView? = null

    private var shownAt = 0L
    private var frames: () -> Long = { 0L }
    private var firstFrames: Long = -1L

    private val poll = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.uptimeMillis() - shownAt
            // A closure that throws reads as 0 for that poll.
            val current = runCatching { frames() }.getOrDefault(0L)
            // The baseline is the lowest reading since show(), so a counter that drops resets it.
            // For example, readings of 500 and then 40 make 40 the baseline, and the cover waits
            // for 52 or more.
            if (firstFrames < 0L || current < firstFrames) firstFrames = current
            // True first-frame detection: the counter must MOVE from its
            // lowest reading since show().
            if ((current - firstFrames >= FRAMES && elapsed >= MIN_MS) || elapsed >= TIMEOUT_MS) {
                hide()
            } else {
                handler.postDelayed(this, POLL_MS)
            }
        }
    }

    fun show(name: String?, frameCount: () -> Long) {
        // The cover is built and attached to the decor view once, then reused.
        val cover = view ?: build().also { view = it }
        paint()
        label?.text = name.orEmpty()
        label?.visibility = if (name.isNullOrBlank()) View.GONE else View.VISIBLE
        // Cancelling drops an in-flight fade-out, whose end action would otherwise set GONE after
        // this re-show.
        cover.animate().cancel()
        cover.alpha = 1f
        cover.visibility = View.VISIBLE
        // Raises the cover above decor children added after it.
        cover.bringToFront()
        frames = frameCount
        firstFrames = -1L
        shownAt = SystemClock.uptimeMillis()
        // Clears any pending poll, so repeated show() calls keep a single poll chain.
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, POLL_MS)
    }

    /** With [fade] off the cover is hidden at once instead of fading out. */
    fun hide(fade: Boolean = true) {
        handler.removeCallbacks(poll)
        val cover = view ?: return
        // Hiding a cover that is already hidden does nothing, so a second hide() does not restart
        // the fade.
        if (cover.visibility != View.VISIBLE) return
        if (fade) {
            cover.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
                cover.visibility = View.GONE
            }.start()
        } else {
            cover.visibility = View.GONE
        }
    }

    /**
     * Stays true during a fade-out, because the visibility changes only when the fade ends.
     */
    val showing get() = view?.visibility == View.VISIBLE

    /**
     * Recolours the cover from the active theme + dark-mode settings.
     * Called from [show].
     */
    private fun paint() {
        // Make sure the theme/dark-mode settings are loaded; failures are ignored.
        runCatching { loadTheme() }
        runCatching { DarkMode.load() }
        runCatching { AppViews.load() }
        val night = (activity.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // The system dark flag is set before the colours are resolved, so the cover follows the
        // current night mode.
        DarkMode.setSystemDark(night)
        // When the colours can't be resolved, skip the repaint and leave the
        // build-time literals.
        val colors = runCatching { LoadingCoverColors.of() }.getOrNull() ?: return
        // Keep the page token's RGB, pin the alpha high, so the cover stays
        // mostly opaque.
        view?.setBackgroundColor(
            Color.argb(
                240,
                Color.red(colors.page), Color.green(colors.page), Color.blue(colors.page),
            )
        )
        spinner?.indeterminateTintList = ColorStateList.valueOf(colors.accent)
        label?.setTextColor(colors.text)
    }

    private fun build(): FrameLayout {
        val dp = activity.resources.displayMetrics.density
        val cover = FrameLayout(activity)
        // Placeholder; paint() recolours from the theme on show().
        cover.setBackgroundColor(Color.argb(240, 14, 18, 28))
        // Being clickable makes the cover consume touches meant for views beneath it.
        cover.isClickable = true
        cover.isFocusable = false

        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        spinner = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(Color.rgb(0x6F, 0x9B, 0xFF))
        }
        val size = (56 * dp).toInt()
        column.addView(spinner, LinearLayout.LayoutParams(size, size))

        label = TextView(activity).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            gravity = Gravity.CENTER
            maxLines = 2
            setPadding((24 * dp).toInt(), (16 * dp).toInt(), (24 * dp).toInt(), 0)
        }
        column.addView(
            label,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        )

        cover.addView(
            column,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            )
        )
        (activity.window.decorView as ViewGroup)
            .addView(
                cover,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            )
        return cover
    }

    private companion object {
        /**
         * At 120 ms per poll, the third poll (360 ms) is the first to pass MIN_MS.
         */
        const val POLL_MS = 120L
        const val MIN_MS = 350L
        const val TIMEOUT_MS = 30_000L
        const val FRAMES = 12L
        const val FADE_MS = 220L
    }
}
