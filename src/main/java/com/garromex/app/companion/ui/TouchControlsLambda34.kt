/*
 * Stores eighteen captured values and, when invoked with a composer and an Int, hands them with
 * those two to touchControlsLambda34. The same inputs can therefore be supplied again on a later
 * call. The instance holds no logic and never changes what it captured.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchStage

// Captures the composable's arguments and forwards the restart call to the page.
internal class TouchControlsLambda34(
    private val `$inspectionMode`: TouchStage,
    private val `$secondsPerFrame`: TouchControlsStyle,
    private val `$heldKeys`: ImageBitmap,
    private val `$selectedKeys`: GbaTextMetrics,
    private val `$modifier`: Modifier,
    private val `$mask`: Boolean,
    private val `$pressedKeys`: Float,
    private val `$skin`: Boolean,
    private val `$mapping`: Boolean,
    private val `$frameSeconds`: List<InstalledSkin>,
    private val `$atlas`: TouchSkinUi,
    private val `$renderedOverlay`: Function1<GbaKey, Unit>,
    private val `$onEditSelect`: Function1<TouchControlFrame, Unit>,
    private val `$onTouchesChanged`: TouchStage,
    private val `$onDpadSpanHoriz`: Function3<TouchControlsStyle, Float, Float, Unit>,
    private val `$onDpadLayout`: Int,
    private val `$$dirty1`: Int,
    private val `$$dirty2`: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * The composer and i are appended after every captured value and are never read here.
     */
    override fun invoke(composer: Composer?, i: Int) {
        // Order is the only safeguard here. Three captured Booleans share a type, as do three
        // trailing Ints and two TouchStage values, so swapping any such pair would still compile
        // but hand the wrong value to the callee. For example, exchanging $$dirty1 and $$dirty2
        // raises no error.
        touchControlsLambda34(
            `$inspectionMode`,
            `$secondsPerFrame`,
            `$heldKeys`,
            `$selectedKeys`,
            `$modifier`,
            `$mask`,
            `$pressedKeys`,
            `$skin`,
            `$mapping`,
            `$frameSeconds`,
            `$atlas`,
            `$renderedOverlay`,
            `$onEditSelect`,
            `$onTouchesChanged`,
            `$onDpadSpanHoriz`,
            `$onDpadLayout`,
            `$$dirty1`,
            `$$dirty2`,
            composer,
            i
        )
    }
}
