/*
 * Holds eleven values captured when the content block was built and, each time the
 * BoxWithConstraints content runs, passes them with the scope, composer and trailing Int to
 * touchControlsLambda32. Nothing is computed here; the instance only carries state from creation
 * to invocation.
 */
package com.garromex.app.companion.ui

import android.view.MotionEvent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchStage

// Captures the page state and forwards the BoxWithConstraints content call to the page.
internal class TouchControlsLambda32(
    private val `$ui`: TouchSkinUi,
    private val `$metrics`: GbaTextMetrics,
    private val `$stage`: TouchStage,
    private val `$style`: TouchControlsStyle,
    private val `$source`: ImageBitmap,
    private val `$skin`: InstalledSkin,
    private val `$mapping`: MutableState<TouchPixelMapping?>,
    private val `$renderedOverlay`: Function3<TouchSkinUi, TouchPixelMapping?, Boolean, Unit>,
    private val `$pressedKeys`: List<GbaKey>,
    private val `$alignment`: Function1<RepeatMode, Unit>,
    private val `$onInvalidateTouches`: Function1<MotionEvent?, Unit>
) : Function3<BoxWithConstraintsScope, Composer?, Int, Unit> {
    /**
     * The composer and Int arrive from the caller and are passed on unchanged as the final
     * arguments. This method reads none of the captured values itself.
     */
    override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope, composer: Composer?, i: Int) {
        // Arguments are positional, so their order must follow the called function's parameter
        // list: the captured values come first, then the three invoke parameters in the order they
        // were received.
        touchControlsLambda32(
            `$ui`,
            `$metrics`,
            `$stage`,
            `$style`,
            `$source`,
            `$skin`,
            `$mapping`,
            `$renderedOverlay`,
            `$pressedKeys`,
            `$alignment`,
            `$onInvalidateTouches`,
            boxWithConstraintsScope,
            composer,
            i
        )
    }
}
