/*
 * Places a native game renderer and its bar inside a viewport view, then hosts that viewport,
 * native controls and composable overlays in a GameScreen layout drawn by a ComposeView. The
 * install method attaches the backdrop and touch views and sets the composition. GameScreen's
 * layout callback then stores frames, portraitInset and the reserved chrome rectangles, and it
 * updates the viewport's controlsArea. Window insets feed panels.topSafe, and the two companion
 * setters choose what GameScreen shows beside the game. inputExclusions and gameBounds turn the
 * stored or measured layout into window or view-relative coordinates.
 */
package com.garromex.app

import android.content.Context
import android.os.Build
import android.view.RoundedCorner
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.garromex.app.companion.ui.GameScreen
import com.garromex.app.companion.ui.GameScreenFrames
import com.garromex.app.companion.ui.GameScreenState
import com.garromex.app.companion.ui.LocalClickSound

/**
 * Android-view owner for the game screen. The emulator renderer stays in the
 * View system, while the companion layout around it is composed.
 */
class GameScreenView(
    context: Context,
    val game: View,
    bar: View,
) : FrameLayout(context) {

    /**
     * Set by GameScreen's layout callback, so it stays null until the first layout after install.
     */
    var frames: GameScreenFrames? = null
        private set

    private val prefs = Prefs(context)
    /**
     * The owner assigns these callbacks. The lambdas passed to panels read them at call time, so a
     * later reassignment still takes effect.
     */
    var onWindow: (Boolean) -> Unit = {}
    var onCompanionHidden: () -> Unit = {}
    val panels = GameScreenState(
        prefs,
        { onWindow(it) },
        {
            // Drops focus held inside the composed content before reporting the companion as
            // hidden, so focus does not stay on content that is going away.
            val focused = contentView.findFocus()
            if (focused != null) {
                focused.clearFocus()
            }
            onCompanionHidden()
        },
    )

    /**
     * The game is added before the bar, so the bar draws above it; install later puts the backdrop
     * under both and the touch view over them.
     */
    val viewport = GameViewportView(context, game, bar).also {
        it.addView(game, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        it.addView(bar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * The composition survives detach and reattach, and is disposed only when the view tree's
     * lifecycle owner is destroyed.
     */
    val contentView = ComposeView(context).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }

    /** Companion content shown in the side and portrait arrangements. */
    private var sideContent: (@Composable () -> Unit)? by mutableStateOf(null)
    /**
     * Backed by Compose state, so setting either content lambda recomposes the companion slot.
     */
    private var portraitContent: (@Composable () -> Unit)? by mutableStateOf(null)
    /**
     * The portrait frame's top inset for the current grip height, or 0 when there is no portrait
     * frame.
     */
    var portraitInset by mutableIntStateOf(0)
        private set
    /**
     * Chrome rectangles from the last layout, truncated to whole pixels, relative to this view.
     */
    private var reserved: List<IntRect> = emptyList()

    init {
        addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Stand clear of the larger of the display cutout and the top
        // rounded corners.
        setOnApplyWindowInsetsListener { _, insets ->
            val cutout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // safeInsetTop exists only from API 28; older devices count as having no cutout.
                insets.displayCutout?.safeInsetTop ?: 0
            } else 0
            // Rounded-corner radii exist only from API 31. For example, a cutout of 80 and corner
            // radii of 64 and 96 give a topSafe of 96.
            val corners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                maxOf(
                    insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius ?: 0,
                    insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT)?.radius ?: 0,
                )
            } else 0
            panels.topSafe = maxOf(cutout, corners)
            // Returning the insets unchanged leaves them unconsumed for child views.
            insets
        }
    }

    fun install(
        controls: View,
        backdrop: View,
        dsTouch: View,
        click: () -> Unit,
        underlay: @Composable () -> Unit,
        gameOverlay: @Composable () -> Unit,
        screenOverlay: @Composable () -> Unit,
        pictureOverlay: @Composable () -> Unit,
        message: View,
        onPicture: (Rect) -> Unit,
        editorOverlay: @Composable () -> Unit = {},
        controlsOnTop: () -> Boolean = { false },
    ) {
        viewport.dsBackdrop = backdrop
        viewport.dsTouch = dsTouch
        // Index 0 puts the backdrop beneath the game and bar. dsTouch is appended last, so it lies
        // on top and gets touches first.
        viewport.addView(backdrop, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewport.addView(dsTouch, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The message view gets plain wrap-content params before AndroidView hosts it in the
        // top-end corner.
        message.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        contentView.setContent {
            // When the effect is null, both layers apply no effect, and the screen layer does not
            // clip.
            val gameClip = CompanionColors.composeEffect(this)
            val gameModifier = Modifier.graphicsLayer { renderEffect = gameClip }
            val screenModifier = Modifier.graphicsLayer {
                renderEffect = gameClip
                clip = gameClip != null
            }
            CompositionLocalProvider(LocalClickSound provides click) {
                Box(Modifier.fillMaxSize()) {
                    GameScreen(
                        panels,
                        viewport::gameHeightFor,
                        Modifier,
                        { Native(viewport) },
                        { Native(controls) },
                        {
                            // Both the portrait flag and the content lambdas are read during
                            // composition, so a change to either recomposes this slot.
                            val content = if (panels.portrait.enabled) {
                                portraitContent
                            } else {
                                sideContent
                            }
                            content?.invoke()
                        },
                        underlay,
                        {
                            Box(gameModifier, propagateMinConstraints = true) {
                                gameOverlay()
                            }
                        },
                        {
                            screenOverlay()
                            Box(Modifier.fillMaxSize()) {
                                AndroidView(
                                    factory = { message },
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(top = 12.dp, end = 12.dp),
                                )
                            }
                        },
                        pictureOverlay,
                        {
                            // Returns the viewport's overlay bounds as floats without the
                            // game-frame shift that onPicture gets below.
                            val bounds = viewport.overlayBounds()
                            Rect(
                                bounds.left.toFloat(),
                                bounds.top.toFloat(),
                                bounds.right.toFloat(),
                                bounds.bottom.toFloat(),
                            )
                        },
                        { viewport.hudTop },
                        { controls.visibility != View.VISIBLE },
                        screenModifier,
                        controlsOnTop,
                        { current, chrome ->
                            frames = current
                            // Layout callback from GameScreen. It receives the computed frames and
                            // the chrome rectangles.
                            portraitInset = current.portrait?.topInset(panels.gripHeight) ?: 0
                            reserved = chrome.map { value ->
                                IntRect(
                                    value.left.toInt(),
                                    value.top.toInt(),
                                    value.right.toInt(),
                                    value.bottom.toInt(),
                                )
                            }
                            // Controls area in viewport coordinates; the
                            // viewport is laid out again only when it changes.
                            val area = current.controls.translate(
                                -current.game.left,
                                -current.game.top,
                            )
                            // For example, controls at (100,500)-(400,700) with the game at
                            // (0,200) give an area of (100,300)-(400,500). Relayout is requested
                            // only on a change, so a layout pass does not trigger itself again.
                            if (viewport.controlsArea != area) {
                                viewport.controlsArea = area
                                viewport.requestLayout()
                            }
                            // Shifts the overlay bounds by the game frame's origin before
                            // reporting the picture area.
                            val bounds = viewport.overlayBounds()
                            onPicture(
                                Rect(
                                    bounds.left.toFloat(),
                                    bounds.top.toFloat(),
                                    bounds.right.toFloat(),
                                    bounds.bottom.toFloat(),
                                ).translate(current.game.left, current.game.top),
                            )
                        },
                    )
                    // Composed after GameScreen in the same Box, so the editor overlay draws above
                    // everything else.
                    editorOverlay()
                }
            }
        }
    }

    /**
     * Passing null leaves the side slot empty.
     */
    fun sideCompanion(content: (@Composable () -> Unit)?) { sideContent = content }

    /**
     * Passing null leaves the portrait slot empty.
     */
    fun portraitCompanion(content: (@Composable () -> Unit)?) { portraitContent = content }

    /** Reserved chrome rectangles in window coordinates. */
    fun inputExclusions(): List<IntRect> {
        // Adds this view's window origin to each rectangle. For example, (0,0,100,50) with the
        // view at window (0,80) becomes (0,80,100,130).
        val windowOrigin = IntArray(2)
        getLocationInWindow(windowOrigin)
        return reserved.map {
            IntRect(
                it.left + windowOrigin[0],
                it.top + windowOrigin[1],
                it.right + windowOrigin[0],
                it.bottom + windowOrigin[1],
            )
        }
    }

    /** The renderer's bounds relative to this view, in pixels. */
    fun gameBounds(): Rect {
        // Subtracts this view's window location from the renderer's. For example, the view at
        // (0,80) and the game at (20,200) give a left of 20 and a top of 120, and the game's size
        // is added for the right and bottom edges.
        val window = IntArray(2)
        val child = IntArray(2)
        getLocationInWindow(window)
        game.getLocationInWindow(child)
        val left = child[0] - window[0]
        val top = child[1] - window[1]
        return Rect(
            left.toFloat(),
            top.toFloat(),
            (left + game.width).toFloat(),
            (top + game.height).toFloat(),
        )
    }

    fun reserveRendererRight(width: Int) {
        // The cast holds because the game was added to the viewport with FrameLayout params.
        // Assigning the params back makes the renderer lay out again with the right margin,
        // keeping it off a strip of width pixels.
        val renderer = game.layoutParams as LayoutParams
        renderer.rightMargin = width
        game.layoutParams = renderer
    }

    /** Hosts an Android view filling the available space. */
    @Composable
    private fun Native(view: View) = AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())

}
