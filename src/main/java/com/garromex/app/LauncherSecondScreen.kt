package com.garromex.app

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import com.garromex.app.companion.ui.SnowOver
import com.garromex.app.companion.ui.theme.AppTheme

/**
 * Shows the launcher as a **Presentation** on the second display, with the given launcher
 * Compose content rendered inside it.
 */
class LauncherSecondScreen(
    private val activity: ComponentActivity,
    private val content: @Composable () -> Unit,
) {
    private var presentation: DualScreenPresentation? = null

    /**
     * Show (or re-show) the launcher on the second display. Returns false if there is no second
     * display or the presentation could not be shown.
     */
    fun show(): Boolean {
        // Losing the second display also removes any existing presentation.
        val display = Screens.second(activity) ?: run {
            dismiss()
            return false
        }
        // The display did not move; the presentation is still attached and live, so leave it be.
        presentation?.let { current ->
            if (current.display.displayId == display.displayId && current.isShowing) return true
        }
        // Tears down a presentation that moved display or stopped showing, so at most one exists
        // and its content is released first.
        dismiss()
        // Any failure while building or showing is logged and leaves the field null, so show()
        // reports false.
        presentation = runCatching {
            DualScreenPresentation(activity, display) {
                ComposeView(it).apply {
                    setContent { AppTheme { SnowOver { content() } } }
                }
            }.also { it.show() }
        }
            .onFailure { Log.w("garromex", "launcher presentation failed", it) }
            .getOrNull()
        return presentation != null
    }

    /** Dismisses the presentation, if any, and releases its content. */
    fun dismiss() {
        presentation?.let {
            // A throwing dismiss must not skip releasing the content or clearing the field below.
            runCatching { it.dismiss() }
            it.releaseContent()
        }
        presentation = null
    }
}
