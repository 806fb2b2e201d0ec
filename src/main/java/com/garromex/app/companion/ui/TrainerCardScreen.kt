package com.garromex.app.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.times

import com.garromex.app.companion.data.CardArt
import com.garromex.app.companion.data.CardStyle
import com.garromex.app.companion.data.Gen1TrainerCard
import com.garromex.app.companion.data.Gen2TrainerCard
import com.garromex.app.companion.data.LookArt
import com.garromex.app.companion.data.PlayerLook
import com.garromex.app.companion.data.RomArt
import com.garromex.app.companion.data.TrainerCardArt
import com.garromex.app.companion.data.TrainerCardInfo
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.gbaFocusRing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Crystal's animation cycle and each half of a card flip, in milliseconds. */
private const val CRYSTAL_CYCLE_MS = 1066
private const val FLIP_MS = 150

/** The art generation at which each style's card art was last loaded; a newer generation reloads it. */
private val cardArtGeneration = HashMap<CardStyle, Int>()

@Composable
fun rememberTrainerCardArt(style: CardStyle?): CardArt? {
    // A newer generation changes the key and reruns the load below.
    val generation = rememberArtGeneration()
    val cached = style?.let {
        when {
            style in Gen2TrainerCard.STYLES -> Gen2TrainerCard.cached(style)
            style in Gen1TrainerCard.STYLES -> Gen1TrainerCard.cached(style)
            else -> TrainerCardArt.cached(style)
        }
    }
    // Start from the cached art, then load it off the main thread unless it is current.
    return produceKeyedState<CardArt?>(cached, style, generation) {
        // A null style clears any art left from a previous style.
        if (style == null) { value = null; return@produceKeyedState }
        // Reload unless the art is present and was loaded at this generation, so a cached value
        // from an older generation is still replaced.
        if (value != null && cardArtGeneration[style] == generation) return@produceKeyedState
        value = withContext(Dispatchers.IO) {
            runCatching {
                when {
                    style in Gen2TrainerCard.STYLES -> Gen2TrainerCard.load(RomArt.dir(), style)
                    style in Gen1TrainerCard.STYLES -> Gen1TrainerCard.load(RomArt.dir(), style)
                    else -> TrainerCardArt.load(RomArt.dir(), style)
                }
            }.getOrNull()
        }
        // Only a successful load records the generation; after a failure the next composition with
        // this generation tries again.
        if (value != null) cardArtGeneration[style] = generation
    }.value
}

@Composable
fun TrainerCardScreen(card: TrainerCardInfo, art: CardArt, modifier: Modifier = Modifier, initialFlipped: Boolean = false) {
    var flipped by remember { mutableStateOf(initialFlipped) }
    // Gen 2 cards animate and flip; Gen 1 cards show their front only.
    if (art is Gen2TrainerCard.Art) {
        CrystalCard(card, art, flipped, modifier) { flipped = !flipped }
        return
    }
    if (art is Gen1TrainerCard.Art) {
        val bitmap = remember(art, card) {
            val image = Gen1TrainerCard.render(art, card)
            imageBitmapOf(image.argb, image.width, image.height)
        }
        // Gen 1 cards have no flip action, so no hint is shown and the card is only focusable.
        FlippingCard(bitmap = bitmap, flipped = false, modifier = modifier, hintMustFit = true, flip = null)
        return
    }
    // Any art that is neither Gen 2 nor Gen 1 must be this type, or the cast throws.
    val art = art as TrainerCardArt.Art
    // Alternate the blink frame every second.
    val up = rememberBlink(1_000).value
    // Frame 0 while the blink is up, frame 1 while it is down.
    val frame = if (up) 0 else 1
    // The worn look's front picture, loaded off the main thread; null when there is none or it fails to load.
    val look = PlayerLook.worn.value
    val lookPic = produceKeyedState<Pair<ByteArray, ByteArray>?>(null, look) {
        value = look?.let { c ->
            withContext(Dispatchers.IO) {
                runCatching { LookArt.frontPic(RomArt.filesDir, c) }.getOrNull()
            }
        }
    }.value
    // A fresh two-slot cache whenever the side, card, art or look picture changes; each blink
    // frame is rendered once and then reused.
    val bitmaps = remember(flipped, card, art, lookPic) { arrayOfNulls<ImageBitmap>(2) }
    val bitmap = bitmaps[frame] ?: run {
        val image = TrainerCardArt.render(art, card, flipped, frame != 0, false, lookPic)
        // Crop to the card's bounds so the fit scales the card itself rather than the padded art.
        val (x0, y0, x1, y1) = TrainerCardArt.cardBounds(image).toList()
        val cw = x1 - x0
        val ch = y1 - y0
        // Index it maps to row it / cw and column it % cw of the crop; with cw = 3, it = 4 reads
        // the source pixel at (x0 + 1, y0 + 1).
        imageBitmapOf(IntArray(cw * ch) { image.argb[(y0 + it / cw) * image.width + x0 + it % cw] }, cw, ch).also { bitmaps[frame] = it }
    }
    FlippingCard(bitmap = bitmap, flipped = flipped, modifier = modifier, hintMustFit = false) { flipped = !flipped }
}

/** The Crystal card's animation: the step counter loops 0..7; the front alternates frames 0 and 4,
 * the back cycles through all eight frames once badges exist and otherwise stays on frame 0. */
@Composable
private fun CrystalCard(
    info: TrainerCardInfo, art: Gen2TrainerCard.Art, flipped: Boolean,
    modifier: Modifier, onToggle: () -> Unit,
) {
    // One step per eighth of the cycle.
    val steps = rememberSteps(CRYSTAL_CYCLE_MS / 8)
    // Keyed on flipped and badges because these are plain parameters that the derived state would
    // otherwise keep from its first read.
    val animFrame by remember(flipped, info.badges) {
        derivedStateOf {
            // Steps 0–3 show front frame 0 and steps 4–7 show front frame 4, so the front changes
            // every half cycle.
            val counterFrame = (steps.value % 8).toInt()
            if (!flipped) {
                if (counterFrame < 4) 0 else 4
            } else if (info.badges != 0) {
                counterFrame
            } else 0
        }
    }
    // Rendered frames are cached per art, card and side.
    val bitmaps = remember(art, info, flipped) { arrayOfNulls<ImageBitmap>(8) }
    // Frames are rendered on first use only; cycling through all eight on the back fills the
    // cache.
    val bitmap = bitmaps[animFrame] ?: run {
        val image = Gen2TrainerCard.render(art, info, flipped, animFrame)
        imageBitmapOf(image.argb, image.width, image.height).also { bitmaps[animFrame] = it }
    }
    FlippingCard(bitmap = bitmap, flipped = flipped, modifier = modifier, hintMustFit = true, flip = onToggle)
}

/**
 * Shows [bitmap] at the largest integer scale that fits. With a [flip] action, a tap squashes the
 * card vertically, calls [flip] and expands it again, and a hint names the face a tap shows.
 */
@Composable
private fun FlippingCard(
    bitmap: ImageBitmap, flipped: Boolean, modifier: Modifier, hintMustFit: Boolean, flip: (() -> Unit)?,
) {
    val squash = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    // Set before the animation starts so taps during the 2 × FLIP_MS flip are ignored.
    var flipping by remember { mutableStateOf(false) }   // blocks re-taps mid-flip
    val metrics = rememberGbaTextMetrics(1f)
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    BoxWithConstraints(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        val boxWidth = with(density) { maxWidth.toPx() }
        val boxHeight = with(density) { maxHeight.toPx() }
        val gap = 4 * metrics.u
        // The hint's share includes the gap that separates it from the card.
        val hintHeight = with(density) { (metrics.lineHeight + gap).toPx() }
        // The hint takes height from the card; with [hintMustFit], measure the card's scale both ways
        // and keep the hint only when it doesn't shrink the card.
        fun fit(available: Float) =
            maxOf(1, minOf(boxWidth / bitmap.width, available / bitmap.height).toInt())
        // With a step of 1066 / 8 = 133 ms, for example, a 144-pixel card in a 300-pixel box with
        // a 20-pixel hint gets scale 1 with the hint and 2 without (assuming the width allows 2),
        // so the hint is dropped.
        val withHint = flip != null && (!hintMustFit || fit(boxHeight - hintHeight) >= fit(boxHeight))
        val scale = fit(if (withHint) boxHeight - hintHeight else boxHeight)
        val cardSize = with(density) { DpSize((bitmap.width * scale).toDp(), (bitmap.height * scale).toDp()) }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(gap, Alignment.CenterVertically),
        ) {
            val flipModifier = Modifier
                .size(cardSize)
                .graphicsLayer { scaleY = squash.value }
            val focusModifier = flipModifier.focusStart(true).gbaFocusRing(focused, RectangleShape)
            // Without a flip action the card is only focusable.
            val clickModifier = if (flip != null) {
                Modifier.soundClickable(interaction, null, onClick = {
                    if (!flipping) {
                        flipping = true
                        scope.launch {
                            squash.animateTo(0f, tween(FLIP_MS, easing = LinearEasing))
                            // The face swaps while the card is squashed to zero height, so the
                            // change isn't seen.
                            flip()
                            squash.animateTo(1f, tween(FLIP_MS, easing = LinearEasing))
                            flipping = false
                        }
                    }
                })
            } else Modifier.focusable(interactionSource = interaction)
            // Nearest-neighbour keeps the pixels sharp at integer scale.
            Canvas(modifier = focusModifier.then(clickModifier)) { drawImage(bitmap, dstOffset = IntOffset.Zero, dstSize = IntSize(bitmap.width * scale, bitmap.height * scale), filterQuality = FilterQuality.None) }
            // The hint names the face a tap shows; omitted without a flip action or when it doesn't fit.
            if (withHint) GbaText(tr(if (flipped) "TAP TO SEE THE FRONT" else "TAP TO FLIP THE CARD"),
                color = OptionColors.titleText, shadow = OptionColors.titleShadow, metrics = metrics)
        }
    }
}
