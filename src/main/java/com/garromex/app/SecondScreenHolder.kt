package com.garromex.app

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * An activity held on the second screen. It can cover that screen with the
 * system bars hidden, passes key and motion input on to the game and keeps
 * handing the focus back to the game's task.
 */
class SecondScreenHolder : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Not focusable unless covering, so the game keeps the input
        window.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            if (coverBars) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // Kept so close() can finish this instance from the companion.
        held = WeakReference(this)
        // Covering: draw edge to edge with the system bars hidden
        if (coverBars) {
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
            androidx.core.view.WindowCompat.getInsetsController(window, window.decorView).apply {
                systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        shown = true
        // Give the focus back to the game once the holder is up
        window.decorView.postDelayed(::gameToFront, REFOCUS_MS)
        // A second try at 900 ms, in case the first at 300 ms came too early.
        window.decorView.postDelayed(::gameToFront, REFOCUS_MS * 3)
        // Still no focus for the game: stop covering and bring the game back
        window.decorView.postDelayed({
            // `== false` skips the give-up when the game is gone. gaveUp makes coverApp refuse
            // from then on; nothing here resets it.
            if (coverBars && game?.get()?.hasWindowFocus() == false) {
                Log.w("garromex", "second screen cover: the game didn't get its focus back, giving up")
                gaveUp = true
                // The cover is closed first, so the holder stops taking focus before the game is
                // raised.
                close()
                gameToFront()
            }
        }, GIVE_UP_MS)
    }

    private fun gameToFront() {
        val activity = game?.get() ?: return
        // Any failure of moveTaskToFront is ignored.
        runCatching { getSystemService(ActivityManager::class.java)?.moveTaskToFront(activity.taskId, 0) }
    }

    override fun onPause() {
        super.onPause()
        shown = false
    }

    /**
     * Keys go to the game while it exists; otherwise the holder handles them itself.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        game?.get()?.dispatchKeyEvent(event) ?: super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        game?.get()?.dispatchGenericMotionEvent(event) ?: super.dispatchGenericMotionEvent(event)

    override fun onStop() {
        super.onStop()
        // Sent away while covering and the screen is on: send the game's task back too
        if (coverBars && !isFinishing && getSystemService(PowerManager::class.java)?.isInteractive == true) {
            // Only while covering, not finishing and with the screen on, so turning the screen off
            // leaves the game alone.
            game?.get()?.moveTaskToBack(true)
        }
    }

    companion object {
        private const val REFOCUS_MS = 300L
        private const val GIVE_UP_MS = 2000L

        /** Whether the holder covers the second screen. */
        private var coverBars = false

        /** The game the holder hands input and focus to. */
        private var game: WeakReference<Activity>? = null

        /** Set once covering failed; the cover isn't tried again. */
        private var gaveUp = false

        /** The running holder. */
        private var held: WeakReference<SecondScreenHolder>? = null

        /** Whether the holder is resumed. */
        private var shown = false

        /** The holder is needed when covering, and always on AYANEO devices. */
        private val needed: Boolean
            get() = coverBars ||
                Build.MANUFACTURER.equals("AYANEO", ignoreCase = true)

        /** Covers the second screen, unless already covering or given up. */
        fun coverApp(from: Activity, display: Display) {
            if (coverBars || gaveUp) return
            coverBars = true
            open(from, display)
        }

        fun uncoverApp() {
            if (!coverBars) return
            coverBars = false
            close()
        }

        /** Starts the holder on the given display when it is needed and not shown yet. */
        fun open(from: Activity, display: Display) {
            // shown is true only between onResume and onPause, which prevents a second holder. The
            // game reference changes only when a start is attempted.
            if (!needed || shown) return
            game = WeakReference(from)
            // Launch failures are ignored; shown stays false, so a later call retries.
            runCatching {
                from.startActivity(
                    Intent(from, SecondScreenHolder::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
                    ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId).toBundle())
            }
        }

        fun close() {
            // Clearing coverBars lets coverApp cover again later, unless gaveUp is set.
            coverBars = false
            held?.get()?.finish()
            held = null
        }
    }
}
