package com.garromex.app

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign

/**
 * Integer zoom plus a deadzone look-ahead camera.
 */
class WideCamera {

  @Volatile var viewW: Int = 0
  @Volatile var viewH: Int = 0

  /** Index into [levels] that [cycle] steps through. */
  @Volatile var level = 0

  /** Size of the emulated frame, in frame pixels. */
  @Volatile var frameW: Int = PK_W
  @Volatile var frameH: Int = PK_H

  /**
   * How far the camera may look past the frame on each side, in frame pixels.
   * Negative means no margin of its own: the zoom is then bounded by [MAX_W]/[MAX_H].
   */
  @Volatile var marginX: Int = -1

  @Volatile var marginY: Int = -1

  fun ndsMode(on: Boolean) {
    frameW = if (on) NDS_W else PK_W
    frameH = if (on) NDS_H else PK_H
    marginX = if (on) NDS_MARGIN_X else -1
    marginY = if (on) NDS_MARGIN_Y else -1
    reset()
  }

  private fun maxW() = if (marginX < 0) MAX_W else frameW + marginX * 2
  private fun maxH() = if (marginY < 0) MAX_H else frameH + marginY * 2

  /** Stick state in [-1f, 1f]. */
  @Volatile var stickX = 0f
  @Volatile var stickY = 0f

  @Volatile var walking = false

  /** How each kind of scene drives the zoom. See [frame]. */
  @Volatile var autoZoomText = AutoZoomMode.PULL_IN

  @Volatile var autoZoomMenu = AutoZoomMode.PULL_IN

  @Volatile var autoZoomBattle = AutoZoomMode.PULL_IN

  @Volatile var autoZoomOther = AutoZoomMode.PULL_IN

  var zoomOnText: Boolean
    get() = autoZoomText != AutoZoomMode.KEEP
    set(v) {
      autoZoomText = if (v) AutoZoomMode.PULL_IN else AutoZoomMode.KEEP
    }

  @Volatile var flightZoom = false

  @Volatile var flying = false

  @Volatile var lookAround = true

  /** Current on-screen region, as returned by the last [frame]. */
  @Volatile
  var current: Window? = null
    private set

  private var scale = 0f

  private var lookX = 0f
  private var lookY = 0f

  private var tweenFrom = 0f
  private var tweenTarget = 0f
  private var tweenStart = 0L
  private var tweenNanos = 0L
  private var lastNanos = 0L

  /** When the scene stopped asking for a pull-in; 0 while it still does. */
  private var closeOverSince = 0L

  /**
   * Zoom steps: index 0 fits the frame to the view, the rest are whole-number
   * scales that are at least [MIN_STEP] apart and still fit within the bounds.
   */
  fun levels(): FloatArray = levelsFor(viewW, viewH, frameW, frameH, maxW(), maxH())

  /** Ratio of the fit scale to level [i], or 1 for an index out of range. */
  fun factor(i: Int): Float {
    val lv = levels()
    return if (i in lv.indices) lv[0] / lv[i] else 1f
  }

  fun cycle(): Int {
    val size = levels().size
    level = if (size <= 1) 0 else (level + 1) % size
    return level
  }

  fun reset() {
    closeOverSince = 0L
    scale = 0f
    lookX = 0f
    lookY = 0f
    lastNanos = 0L
    tweenTarget = 0f
  }

  /**
   * Advance the camera and say where to look. Null while the view or frame size
   * is unknown.
   */
  fun frame(
    scene: Int,
    now: Long = cameraClockOrigin.elapsedNow().inWholeNanoseconds,
    inBattle: Boolean = false,
    inMenu: Boolean = false,
  ): Window? {
    val vw = viewW
    val vh = viewH
    if (vw <= 0 || vh <= 0 || frameW <= 0 || frameH <= 0) return null.also { current = it }

    val lv = levels()
    val full = lv[0]
    // The first frame after a reset gets dt 0, so springs and panning don't jump; a 250 ms stall
    // counts as 100 ms.
    val dt = if (lastNanos == 0L) 0f
             else ((now - lastNanos) / 1e9f).coerceIn(0f, 0.1f)

    // Which auto-zoom rule applies to this scene, if any.
    val mode = when {
      // Field, fade and overlay scenes never auto-zoom, and text scenes don't while flying or in
      // flight zoom.
      scene == SCENE_FIELD || scene == SCENE_FADE || scene == SCENE_OVERLAY -> null
      inMenu || scene == SCENE_MENU -> autoZoomMenu
      inBattle || scene == SCENE_BATTLE_START -> autoZoomBattle
      scene != SCENE_TEXT -> autoZoomOther
      !flying && !flightZoom -> autoZoomText
      else -> null
    }
    // Pins the tween state to the fit scale so a later zoom starts from it. With a 240x160 frame
    // in a 1200x720 view, full is 4.5 and the offsets are 60, 0.
    if (mode == AutoZoomMode.NO_EXPAND && !flightZoom) {
      closeOverSince = 0L
      tweenFrom = full
      tweenTarget = full
      scale = full
      lookX = 0f
      lookY = 0f
      lastNanos = now
      return Window(0, 0, frameW, frameH, (vw - frameW * full) / 2f, (vh - frameH * full) / 2f, full)
        .also { current = it }
    }
    lastNanos = now

    // Stay pulled in until the scene has stopped asking for it for RETURN_DELAY_NANOS.
    val pullIn = mode == AutoZoomMode.PULL_IN
    // Fade and overlay scenes neither start nor cancel the return delay.
    if (scene != SCENE_FADE && scene != SCENE_OVERLAY) {
      if (pullIn) closeOverSince = 0L
      else if (closeOverSince == 0L) closeOverSince = now
    }
    // After a pull-in ends, the zoom stays at full for another 500 ms.
    val pulledIn = closeOverSince == 0L || now - closeOverSince < RETURN_DELAY_NANOS
    val want = if (pulledIn) full
               else if (flightZoom) lv.last()
               else lv[level.coerceIn(0, lv.size - 1)]

    if (want != tweenTarget) {
      // The zoom may be starting from a partway scale.
      val s = scale
      // After a reset the scale is 0, so the zoom jumps straight to the target with no tween.
      val s0 = if (s <= 0f) want else s
      tweenFrom = s0
      tweenTarget = want
      tweenStart = now
      tweenNanos = if (s <= 0f) 0L
                   else if (want > s0 && scene == SCENE_BATTLE_START) PULL_IN_BATTLE_NANOS
                   else if (want > s0) PULL_IN_NANOS
                   else ZOOM_OUT_NANOS
    }

    // Geometric tween from tweenFrom to tweenTarget, eased by smoothstep.
    val duration = tweenNanos
    val p = if (duration <= 0L) 1f
            else ((now - tweenStart).toFloat() / duration).coerceIn(0f, 1f)
    val from = tweenFrom
    // Tweening from 2 to 4.5, halfway gives 2 * 2.25^0.5 = 3.
    scale = from * (tweenTarget / from).pow(smoothstep(p))
    // Snapping makes the scale exactly equal to the level.
    if (abs(scale - want) < 0.002f) scale = want

    val windowW = vw / scale
    val windowH = vh / scale

    // Look-ahead: spring home while pulled in, lead with the stick while walking,
    // otherwise pan freely with it.
    val hx = if (lookAround) deadZone(stickX) else 0f
    val hy = if (lookAround) deadZone(stickY) else 0f
    val looking = hx != 0f || hy != 0f
    if (pulledIn) {
      spring(0f, 0f, dt, LOOK_TAU)
    } else if (walking && looking) {
      // Keeps the player at least PLAYER_KEEP frame pixels inside the window; a 120-wide window
      // allows a lead of 32.
      val keepX = max(0f, windowW / 2f - PLAYER_KEEP)
      val keepY = max(0f, windowH / 2f - PLAYER_KEEP)
      spring(hx * keepX, hy * keepY, dt, LOOK_TAU)
    } else if (walking) {
      spring(0f, 0f, dt, RETURN_TAU)
    } else if (looking) {
      // Wider windows pan faster in frame pixels. With full 4.5 and scale 2, the speed is 337.5
      // per second.
      val speed = max(1f, full / scale) * LOOK_SPEED
      lookX += hx * speed * dt
      lookY += hy * speed * dt
    }

    // With a margin, the window edge may reach the margin. For NDS with windowW 300, the limit is
    // 128 + 248 - 150 = 226.
    val ox = if (marginX < 0) max(windowW, frameW.toFloat())
             else max(0f, frameW / 2f + marginX - windowW / 2)
    val oy = if (marginY < 0) max(windowH, frameH.toFloat())
             else max(0f, frameH / 2f + marginY - windowH / 2)
    lookX = lookX.coerceIn(-ox, ox)
    lookY = lookY.coerceIn(-oy, oy)

    // Crop to whole frame pixels; the offsets carry the sub-pixel remainder.
    val x0 = frameW / 2f + lookX - windowW / 2f
    val y0 = frameH / 2f + lookY - windowH / 2f
    // The offsets are zero or negative, in view pixels: x0 10.4 at scale 3 gives left 10 and offX
    // -1.2.
    val left = floor(x0).toInt()
    val top = floor(y0).toInt()
    val fw = min(maxW(), ceil(windowW + x0).toInt() - left)
    val fh = min(maxH(), ceil(windowH + y0).toInt() - top)

    val s = scale
    return Window(left, top, fw, fh, (left - x0) * s, (top - y0) * s, s).also { current = it }
  }

  /**
   * Exponential approach, independent of frame rate. It snaps onto the target within 0.05 so it
   * settles exactly.
   */
  private fun spring(tx: Float, ty: Float, dt: Float, tau: Float) {
    val k = ease(dt, tau)
    lookX += (tx - lookX) * k
    lookY += (ty - lookY) * k
    if (hypot(lookX - tx, lookY - ty) < 0.05f) {
      lookX = tx
      lookY = ty
    }
  }

  data class Window(
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val offX: Float,
    val offY: Float,
    val scale: Float,
  )

  companion object {
    const val GB_W = 160
    const val GB_H = 144
    const val PK_W = 240
    const val PK_H = 160
    const val NDS_W = 256
    const val NDS_H = 192
    const val NDS_MARGIN_X = 248
    const val NDS_MARGIN_Y = 96
    const val MAX_W = 800
    const val MAX_H = 800
    const val MARGIN_FALLBACK = 22

    const val SCENE_FIELD = 0
    const val SCENE_TEXT = 1
    const val SCENE_OVERLAY = 2
    const val SCENE_BATTLE_START = 3
    const val SCENE_OFF = 4
    const val SCENE_FADE = 5
    const val SCENE_MENU = 6

    private const val LOOK_TAU = 0.12f
    private const val RETURN_TAU = 0.18f
    private const val PULL_IN_NANOS = 420_000_000L
    private const val PULL_IN_BATTLE_NANOS = 550_000_000L
    private const val ZOOM_OUT_NANOS = 650_000_000L
    private const val LOOK_SPEED = 150f
    private const val PLAYER_KEEP = 28f
    private const val DEAD_ZONE = 0.20f
    private const val MIN_STEP = 1.2f

    /** How long a scene has to stop asking for a pull-in before the zoom leaves. */
    val RETURN_DELAY_NANOS = 500_000_000L

    fun levelsFor(
      w: Int,
      h: Int,
      frameW: Int = PK_W,
      frameH: Int = PK_H,
      maxW: Int = MAX_W,
      maxH: Int = MAX_H,
    ): FloatArray {
      // An unknown view size yields the single scale 1.
      if (w <= 0 || h <= 0) return floatArrayOf(1f)
      val full = min(w / frameW.toFloat(), h / frameH.toFloat())
      val out = arrayListOf(full)
      // Whole-number scales below the fit scale, while the view still fits the bounds.
      var k = floor(full).toInt()
      // An exact whole-number fit would duplicate index 0.
      if (k.toFloat() == full) k -= 1
      // A 1080x720 view with a 240x160 frame gives [4.5, 3, 2]. 4 is under MIN_STEP from 4.5, and
      // 1 would need a window wider than 800. The loop stops at the first k out of bounds, since
      // smaller k only widens the window.
      while (k >= 1 && w / k.toFloat() <= maxW && h / k.toFloat() <= maxH) {
        if (out.last() / k >= MIN_STEP) out.add(k.toFloat())
        k--
      }
      return out.toFloatArray()
    }

    /**
     * When dt equals tau, the result is about 0.63.
     */
    private fun ease(dt: Float, tau: Float): Float = 1f - exp(-dt / tau)

    private fun deadZone(v: Float): Float {
      val a = abs(v)
      if (a < DEAD_ZONE) return 0f
      // Rescales so output starts at 0 past the dead zone: 0.6 maps to 0.5.
      return ((a - DEAD_ZONE) / (1f - DEAD_ZONE)) * sign(v)
    }

    private fun smoothstep(p: Float): Float = p * p * (3f - 2f * p)
  }
}
