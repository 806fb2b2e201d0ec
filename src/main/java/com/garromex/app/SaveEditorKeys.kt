/*
 * The first down of back or B tries to dismiss the top overlay, and that outcome, kept through
 * setBackTaken, also swallows the matching up. D-pad keys are left to Compose while it holds
 * focus, and A pulls focus into the view tree when Compose doesn't have it.
 */
package com.garromex.app

import android.view.KeyEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.garromex.app.companion.ui.FocusStarts
import com.garromex.app.companion.ui.MenuKey
import com.garromex.app.companion.ui.OverlayStack

/**
 * Handles a key for the save editor: back and B dismiss overlays, the d-pad and A move focus.
 * Returns true when the key is consumed, null to let it through.
 */
fun saveEditorKey(
    activity: ComponentActivity,
    event: KeyEvent,
    overlays: OverlayStack,
    starts: FocusStarts,
    composeHasFocus: Boolean,
    backTaken: () -> Boolean,
    setBackTaken: (Boolean) -> Unit,
): Boolean? {
    val keyCode = event.keyCode
    val down = event.action == KeyEvent.ACTION_DOWN
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
        if (down) {
            // Key repeats never dismiss further overlays; only the first down decides.
            if (event.repeatCount == 0) setBackTaken(overlays.dismissTop())
            if (backTaken()) return true
        } else if (event.action == KeyEvent.ACTION_UP && backTaken()) {
            setBackTaken(false)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            // B becomes a back press on release, and both its down and up are consumed.
            if (!down) activity.onBackPressedDispatcher.onBackPressed()
            return true
        }
        // Back with no overlay dismissed goes on to default handling.
        return null
    }

    val key = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> MenuKey.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> MenuKey.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> MenuKey.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> MenuKey.RIGHT
        KeyEvent.KEYCODE_BUTTON_A -> MenuKey.A
        else -> return null
    }
    if (key != MenuKey.A && composeHasFocus) return null
    val root = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return null
    if (key == MenuKey.A && !composeHasFocus) {
        if (down) {
            if (root.isInTouchMode) root.requestFocusFromTouch() else root.requestFocus()
            starts.focusNewest()
        }
        return true
    }
    if (down) {
        // Here composeHasFocus is false except for A, so d-pad keys always get the focusNewest
        // callback.
        sendFocusKey(root, key, event.repeatCount > 0) {
            if (!composeHasFocus) starts.focusNewest()
        }
    }
    return true
}
