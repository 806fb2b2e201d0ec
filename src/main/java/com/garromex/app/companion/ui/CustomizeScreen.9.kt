package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.LightCompanion
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.ui.theme.AppColors
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * The [WizardTargets] of the enclosing wizard preview; null outside one.
 */
val LocalWizardTargets = staticCompositionLocalOf<WizardTargets?> { null }

/**
 * Tags an element as a wizard target, reporting its window-space bounds to the enclosing
 * [WizardTargets] — so the preview can ring it and zoom toward it. Inert (a plain modifier)
 * when not under a wizard-driven preview.
 */
fun Modifier.wizardTarget(focus: WizardFocus): Modifier = composed {
    val targets = LocalWizardTargets.current
    if (targets == null) this else onGloballyPositioned { targets.report(focus, it.boundsInWindow()) }
}

/**
 * Live preview for the current [wizard] step: rings the step's focus target, pulses the
 * ring and, when [zoom] is set, briefly zooms toward the target.
 */
@Composable
fun CustomizePreview(
    wizard: CustomizeWizard,
    snapshot: SnapshotView,
    modifier: Modifier = Modifier,
    zoom: Boolean = false,
    /** Item names provided to the preview; null keeps the default. */
    itemNames: ((Int) -> String)? = null
) {
    val targets = remember { WizardTargets() }
    val boxSize = remember { mutableStateOf(Rect.Zero) }
    val step = wizard.step
    val glow = remember { Animatable(0f) }
    val lean = remember { Animatable(1f) }
    // The focus view's rect, held as the zoom aim — only ever bumped at "whole" view
    // (lean 1), never mid-zoom, so the aim can't drift toward where it's framing.
    val aim = remember { mutableStateOf<Rect?>(null) }

    // The ring is null for the whole view or while the focus target has not yet reported bounds.
    val ring = targets.rects[step.focus]?.takeIf { step.focus != WizardFocus.WHOLE }
    if (lean.value == 1f && ring != null && ring != aim.value) {
        aim.value = ring
    }
    // Keyed on pulse as well as step, so bumping pulse replays the sequence for the same step. A
    // restart cancels any animation still running.
    LaunchedEffect(wizard.pulse, step) {
        if (step.focus == WizardFocus.WHOLE) {
            glow.snapTo(0f)
            lean.snapTo(1f)
            return@LaunchedEffect
        }
        // The aim is read only after this pause, so it reflects bounds reported after the new
        // step's layout.
        delay(120)
        // In light mode the ring just shows at full strength, with no zoom or pulsing. It stays
        // lit until the effect runs again.
        if (LightCompanion.on) {
            glow.snapTo(1f)
            return@LaunchedEffect
        }
        val aimSubject = aim.value
        val scaleValue = if (aimSubject != null) {
            // Zoom is a whole-number step, capped at 2, that fits the target within 90% of the
            // box, and never below 1. For example, a 1000×800 box with a 300×300 target gives
            // min(2, 3, 2.4) = 2. A 600-wide target gives 1.5, which floors to 1, so there is no
            // zoom.
            floor(min(2f, min(boxSize.value.width * 0.9f / aimSubject.width, boxSize.value.height * 0.9f / aimSubject.height))).coerceAtLeast(1f)
        } else {
            1f
        }
        if (zoom && scaleValue > 1f) {
            lean.animateTo(scaleValue, tween(320))
        }
        // The ring pulses twice between full and quarter strength, ends at full, and holds 700 ms
        // before the zoom-out and fade.
        repeat(2) {
            glow.animateTo(1f, tween(220))
            glow.animateTo(0.25f, tween(300))
        }
        glow.animateTo(1f, tween(220))
        delay(700)

        // This returns to whole view only if a zoom actually happened.
        if (lean.value != 1f) {
            lean.animateTo(1f, tween(320))
        }
        glow.animateTo(0f, tween(400))
    }

    val focusRingColor = AppColors.focusRing
    Box(modifier = modifier
        .clipToBounds()
        .onGloballyPositioned { boxSize.value = it.boundsInWindow() }
        // The preview is only for show: focus never enters it.
        .focusProperties { enter = { FocusRequester.Cancel } }
        .focusGroup()
    ) {
        val aimed = aim.value
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = lean.value
                    scaleY = lean.value
                    // The pivot is the aim's center as a fraction of the box, clamped to 0..1. The
                    // width check avoids dividing by zero before the box is first laid out.
                    transformOrigin = aimed
                        ?.takeIf { boxSize.value.width > 0f }
                        ?.let {
                            TransformOrigin(
                                ((it.center.x - boxSize.value.left) / boxSize.value.width).coerceIn(0f, 1f),
                                ((it.center.y - boxSize.value.top) / boxSize.value.height).coerceIn(0f, 1f)
                            )
                        } ?: TransformOrigin.Center
                }
        ) {
            CompositionLocalProvider(
                LocalWizardTargets provides targets,
                LocalItemNames provides itemNames,
                LocalCompanionBack provides null,
                LocalOverlayStack provides null
            ) {
                when {
                    step == WizardStep.BATTLE -> {
                        BattleStylePreview(wizard.battleStyle, Modifier.fillMaxSize())
                    }
                    step == WizardStep.LIBRARY -> {
                        LibraryMiniPreview(wizard.libraryLayout, Modifier.fillMaxSize())
                    }
                    else -> {
                        // The key throws away this subtree and its remembered state whenever the
                        // previewed tab, mon or tab set changes.
                        key(step.previewTab, step.previewMon, wizard.companionTabs) {
                            val settings = remember(wizard) { PreviewSettings(wizard) }
                            CompanionScreen(
                                view = snapshot,
                                settings = settings,
                                initialTab = step.previewTab,
                                initialMon = step.previewMon,
                            )
                        }
                    }
                }
            }
        }
        if (ring != null) {
            Canvas(Modifier.fillMaxSize()) {
                // The target is in window space; move it into the box's coordinates.
                val local = ring.translate(-boxSize.value.left, -boxSize.value.top)
                // The circle's diameter equals the target's longer side. Alpha follows glow, so
                // the ring is invisible at glow 0.
                drawCircle(
                    color = focusRingColor.copy(alpha = 0.98f * glow.value),
                    radius = local.maxDimension / 2f,
                    center = local.center,
                    style = Stroke(width = 5.dp.toPx())
                )
            }
        }
    }
}
