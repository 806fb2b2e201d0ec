package com.garromex.app

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.view.Display
import java.lang.reflect.Method

/**
 * Finds the second screen and moves the game's activities between the
 * main screen and the second one.
 */
object Screens {

    /** Set on an intent that was reopened on the main screen, holds the time of the move. */
    private const val EXTRA_MOVED_AT = "com.garromex.app.MOVED_TO_MAIN_DISPLAY_AT"

    /** Display.getType() is looked up by reflection; null when it isn't there. */
    private val displayType: Method? = runCatching { Display::class.java.getMethod("getType") }.getOrNull()

    /** The second screen, or null on single-screen devices. */
    fun second(context: Context): Display? {
        // Without a DisplayManager the device is treated as single-screen.
        val dm = context.getSystemService(DisplayManager::class.java) ?: return null
        // Presentation displays are preferred. The default display is never returned, even if it
        // is listed.
        dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull { it.isValid && it.displayId != Display.DEFAULT_DISPLAY }
            ?.let { return it }
        // Otherwise any other valid display that isn't private
        return dm.displays.firstOrNull { d ->
            d.isValid && d.displayId != Display.DEFAULT_DISPLAY &&
                d.flags and Display.FLAG_PRIVATE == 0
        }
    }

    /**
     * The ActivityOptions bundle that starts this activity on the main
     * screen, or null when it already is.
     */
    fun mainDisplayLaunch(activity: Activity): Bundle? {
        if (isOnMainDisplay(activity)) return null
        // Display 0 is Display.DEFAULT_DISPLAY, the main screen.
        return ActivityOptions.makeBasic().setLaunchDisplayId(0).toBundle()
    }

    /** Are we on the main screen? */
    fun isOnMainDisplay(activity: Activity): Boolean = displayOf(activity) == 0

    /** ID of the screen we are on. */
    fun displayOf(activity: Activity) =
        if (Build.VERSION.SDK_INT >= 30) activity.display?.displayId ?: 0 else {
            // Before API 30 Activity.getDisplay() isn't available. From 30 on, a null display
            // counts as the main screen (0).
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.displayId
        }

    /** Opens this activity on another screen. */
    fun moveToDisplay(activity: Activity, displayId: Int): Boolean = runCatching {
        // A failed start, such as a thrown SecurityException, is reported as false instead of
        // crashing.
        activity.startActivity(
            Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle())
        true
    }.getOrDefault(false)

    /**
     * Opens this activity again on the main screen and closes this one.
     * Skipped when there is no second screen, or when this intent was
     * already moved less than [MOVE_GUARD_MS] ago.
     */
    fun reopenOnMainDisplay(activity: Activity): Boolean {
        // Returns false when already on the main screen, since no options are built then.
        val options = mainDisplayLaunch(activity) ?: return false
        if (!hasSecond(activity)) return false
        // A missing extra reads as 0, so sinceMove is the whole epoch time and the move goes
        // ahead. For example, moved at 1000 and now 3000 gives 2000, which is inside 0..4999, so
        // the move is skipped. A negative value from a clock set back is not in range and does not
        // block.
        val sinceMove = System.currentTimeMillis() - (activity.intent?.getLongExtra(EXTRA_MOVED_AT, 0L) ?: 0L)
        if (sinceMove in 0L until MOVE_GUARD_MS) return false
        // The original intent is copied so its extras and data carry over. MULTIPLE_TASK with
        // NEW_TASK starts a fresh task instead of reusing this one.
        val intent = Intent(activity.intent ?: Intent())
            .setClass(activity, activity.javaClass)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            .putExtra(EXTRA_MOVED_AT, System.currentTimeMillis())
        // This activity is finished only after the new one started, so the game never closes with
        // nothing in its place.
        if (runCatching { activity.startActivity(intent, options) }.isFailure) return false
        activity.finishAndRemoveTask()
        return true
    }

    /** The last time we moved anything, so the move doesn't repeat in a loop. */
    @Volatile
    private var lastBring = 0L
    /**
     * Shared by both guards: the per-intent stamp and lastBring.
     */
    private const val MOVE_GUARD_MS = 5_000L

    /** Brings the game back to the main screen when it is on the second one. */
    fun bringToMainDisplay(activity: Activity) {
        if (isOnMainDisplay(activity) || !hasSecond(activity)) return
        val now = System.currentTimeMillis()
        // lastBring starts at 0, so the first call passes. It is stamped before moving, so a
        // failed move still blocks retries for 5 s.
        if (now - lastBring < MOVE_GUARD_MS) return   // loop guard
        lastBring = now
        moveToDisplay(activity, Display.DEFAULT_DISPLAY)
    }

    /** Does the device have a second screen? */
    fun hasSecond(context: Context): Boolean = second(context) != null

    /** Whether the screens are swapped; external second screens keep their own setting. */
    fun swapped(context: Context, prefs: Prefs, display: Display? = second(context)) =
        if (display?.let(::isExternal) == true) prefs.swapScreensExternal else prefs.swapScreens

    /** Saves the swap for the kind of second screen that is connected. */
    fun setSwapped(context: Context, prefs: Prefs, on: Boolean) {
        // Without a second screen the built-in setting, swapScreens, is written.
        val d = second(context)
        if (d != null && isExternal(d)) prefs.swapScreensExternal = on
        else prefs.swapScreens = on
    }

    /** An external, Wi-Fi or virtual display rather than a built-in one. */
    fun isExternal(display: Display): Boolean = when (typeOf(display)) {
        // A null type, from a missing method or a failed call, counts as built-in.
        2 /* EXTERNAL */, 3 /* WIFI */, 5 /* VIRTUAL */ -> true
        else -> false
    }

    /** The display type, or null when it can't be read. */
    fun typeOf(display: Display): Int? =
        runCatching { displayType?.invoke(display) as? Int }.getOrNull()

    /** Width over height of the second screen, or null without one. */
    fun secondAspect(context: Context): Float? {
        val size = Point()
        val display = second(context) ?: return null
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        // A zero size gives null instead of dividing by zero. For example, 1920×1080 gives about
        // 1.78.
        return if (size.x > 0 && size.y > 0) size.x.toFloat() / size.y else null
    }
}
