package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.TouchButton
import com.garromex.app.companion.TouchControlsStyle

/**
 * Captures the controls' arguments and change flags and hands them, together with the composer and
 * its flags, to [content].
 */
internal fun TouchControlsContent(
    style: TouchControlsStyle,
    enabled: Boolean,
    input: TouchInput,
    modifier: Modifier,
    controlOpacityAlpha: Float,
    stickLeft: Boolean,
    turboAll: Boolean,
    hdMode: Boolean,
    skin: InstalledSkin,
    onPressed: Function1<*, *>,
    turboTracker: TouchPressTracker,
    onRect: Function1<*, *>,
    turboPressed: Set<TouchButton>,
    rect: Rect?,
    showDebug: Boolean,
    changed: Int,
    changed1: Int,
    defaults: Int,
    content: (
        TouchControlsStyle,
        Boolean,
        TouchInput,
        Modifier,
        Float,
        Boolean,
        Boolean,
        Boolean,
        InstalledSkin,
        Function1<*, *>,
        TouchPressTracker,
        Function1<*, *>,
        Set<TouchButton>,
        Rect?,
        Boolean,
        Int,
        Int,
        Int,
        Composer,
        Int,
    ) -> Unit,
): (Composer, Int) -> Unit = { s: Composer, changedFlags: Int ->
    content(
        style,
        enabled,
        input,
        modifier,
        controlOpacityAlpha,
        stickLeft,
        turboAll,
        hdMode,
        skin,
        onPressed,
        turboTracker,
        onRect,
        turboPressed,
        rect,
        showDebug,
        changed,
        changed1,
        defaults,
        s,
        changedFlags,
    )
}
