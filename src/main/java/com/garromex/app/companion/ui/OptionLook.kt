/*
 * OptionLook names the colors for option rows, lists and selection strips, and Live reads each one
 * from OptionColors on every access, so a change there shows on the next read. Separator and strip
 * colors pass through OptionColors.tint, with fallbacks picked by OptionColors.dark.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

// Colors used to draw option rows, lists and selection strips.
interface OptionLook {
  val label: Color
  val labelShadow: Color
  val value: Color
  val valueShadow: Color
  val muted: Color
  val mutedShadow: Color
  val titleFill: Color
  val listFill: Color
  val listLayers: List<Pair<Color, Int>>
  val frameDark: Color
  val separatorDark: Color
  val separatorLight: Color
  val stripIdle: Color
  val stripIdleFrame: Color
  val stripLit: Color
  val stripLitFrame: Color
  /**
   * Live does not override this, so it stays 0.
   */
  val windowPadSides: Int get() = 0

  object Live : OptionLook {
    override val label get() = OptionColors.label
    override val labelShadow get() = OptionColors.labelShadow
    override val value get() = OptionColors.value
    override val valueShadow get() = OptionColors.valueShadow
    override val muted get() = OptionColors.muted
    override val mutedShadow get() = OptionColors.mutedShadow
    override val titleFill get() = OptionColors.titleFill
    override val listFill get() = OptionColors.listFill
    override val listLayers get() = OptionColors.listLayers
    override val frameDark get() = OptionColors.frameDark
    /**
     * A style's own separatorDark wins when style and that value are non-null; otherwise, for
     * example, style null with dark true tints the dark fallback.
     */
    override val separatorDark get() = OptionColors.tint(OptionColors.style?.separatorDark ?: if (OptionColors.dark) Color(0xFF0E1116) else Color(0xFFB8B8C0))
    override val separatorLight get() = OptionColors.tint(OptionColors.style?.separatorLight ?: if (OptionColors.dark) Color(0xFF3A414D) else Color(0xFFE8E8EC))
    /**
     * Strip colors ignore the style and depend only on OptionColors.dark before tinting.
     */
    override val stripIdle get() = OptionColors.tint(if (OptionColors.dark) Color(0xFF2E3A52) else Color(0xFFA8B4C8))
    override val stripIdleFrame get() = OptionColors.tint(if (OptionColors.dark) Color(0xFF151B27) else Color(0xFF68748C))
    override val stripLit get() = OptionColors.tint(if (OptionColors.dark) Color(0xFF4A5468) else Color(0xFFF8F8F8))
    override val stripLitFrame get() = OptionColors.tint(if (OptionColors.dark) Color(0xFF6F7A90) else Color(0xFFC0C8D8))
  }
}
