package com.garromex.app.companion

/**
 * Reads and writes a [TouchControlsStyle] through key/value accessors. Tolerant of missing or bad
 * values: every field falls back to its default.
 */
object TouchStyleCodec {
  /**
   * Describes saves that lack `touch_extras_known`, so it must not grow with new extras.
   */
  private val EXTRAS_BEFORE_ZOOM = setOf("FF", "QUICK_MENU", "TURBO_A", "TURBO_B", "SAVE_STATE", "LOAD_STATE")

  fun read(
    text: (String) -> String?,
    ints: (String, Int) -> Int,
    bools: (String, Boolean) -> Boolean,
  ): TouchControlsStyle {
    val d = TouchControlsStyle()
    // Unknown or renamed names fall back to the default.
    fun <T : Enum<T>> pick(key: String, all: Array<T>, def: T): T = text(key)?.let { n -> all.firstOrNull { it.name == n } } ?: def
    // The vibration level falls back to the legacy on/off flag: 1 when on, 0 when off.
    val legacyVibe = if (bools("touch_vibration", false)) 1 else 0
    // Legacy flag on and no level gives level 1: vibrate on, strength 1.
    val level = ints("touch_vibration_level", legacyVibe)
    val d3 = TouchControlsStyle(
      show = TouchShow.values().getOrElse(ints("touch_controls", 0)) { d.show },
      preset = pick("touch_preset", TouchPreset.values(), d.preset),
      size = pick("touch_size", TouchSize.values(), d.size),
      look = pick("touch_look", TouchLook.values(), d.look),
      colors = pick("touch_colors", TouchColors.values(), d.colors),
      skinGba = text("touch_skin_gba"),
      skinGb = text("touch_skin_gb"),
      position = pick("touch_position", TouchPosition.values(), d.position),
      opacity = ints("touch_opacity", d.opacity),
      // Stored extras win; default extras the save didn't know about yet are added on top, so a
      // newer extra isn't treated as one the user turned off.
      extras = text("touch_extras")?.split(',')
        ?.mapNotNull { n -> TouchButton.values().firstOrNull { it.name == n && it.extra } }?.toSet()
        // Without a stored list of known extras, assume the ones that existed before zoom.
        ?.plus(run {
          // With stored "FF" and no known list, a default extra outside this set is added back.
          val known = text("touch_extras_known")?.split(',')?.toSet() ?: EXTRAS_BEFORE_ZOOM
          d.extras.filter { it.name !in known }
        })
        ?: d.extras,
      xyButtons = bools("touch_xy", d.xyButtons),
      eightWay = bools("touch_eight_way", d.eightWay),
      fadeIdle = bools("touch_fade_idle", d.fadeIdle),
      vibrate = bools("touch_vibrate", level > 0),
      vibrationStrength = ints("touch_vibration_strength",
          if (level > 0) level else d.vibrationStrength),
      useCustom = bools("touch_use_custom", d.useCustom),
      portrait = TouchLayout.decode(text("touch_layout_portrait")),
      landscape = TouchLayout.decode(text("touch_layout_landscape")),
    )
    val layouts = text("touch_layouts")?.lines()?.mapNotNull(::decodeCustom)
    return when {
      !layouts.isNullOrEmpty() -> d3.copy(
        customs = layouts,
        customIndex = ints("touch_custom_index", 0).coerceIn(0, layouts.size - 1),
      )
      // Only an absent key moves old single layouts into a custom entry; a written empty list
      // decodes to an empty list, not null, so this runs until the first write.
      layouts == null && (d3.portrait.isNotEmpty() || d3.landscape.isNotEmpty()) ->
        d3.copy(customs = listOf(TouchCustom(customName(emptyList()), d3.portrait, d3.landscape)))
      else -> d3
    }
  }

  fun write(
    v: TouchControlsStyle,
    text: (String, String?) -> Unit,
    ints: (String, Int) -> Unit,
    bools: (String, Boolean) -> Unit,
  ) {
    // Ordinal must match the read side; keep TouchShow's order stable.
    ints("touch_controls", v.show.ordinal)
    text("touch_preset", v.preset.name)
    text("touch_size", v.size.name)
    text("touch_look", v.look.name)
    text("touch_colors", v.colors.name)
    text("touch_skin_gba", v.skinGba)
    text("touch_skin_gb", v.skinGb)
    text("touch_position", v.position.name)
    ints("touch_opacity", v.opacity)
    text("touch_extras", v.extras.joinToString(",") { it.name })
    // Every extra this version knows: paired with `touch_extras`, it tells deselected extras apart
    // from ones added in a later version.
    text("touch_extras_known", TouchButton.extras.joinToString(",") { it.name })
    bools("touch_xy", v.xyButtons)
    bools("touch_eight_way", v.eightWay)
    bools("touch_fade_idle", v.fadeIdle)
    bools("touch_vibrate", v.vibrate)
    ints("touch_vibration_strength", v.vibrationStrength)
    bools("touch_use_custom", v.useCustom)
    text("touch_layout_portrait", v.portrait.encode())
    text("touch_layout_landscape", v.landscape.encode())
    // One custom layout per line: `name<TAB>portrait<TAB>landscape[<TAB>preset]`, the active one by index.
    // A stray tab or newline in a name would shift the fields, so those are stripped.
    text("touch_layouts", v.customs.joinToString("\n") {
      "${it.name.filterNot { c -> c == '\t' || c == '\n' }}\t${it.portrait.encode()}\t${it.landscape.encode()}" +
        (it.preset?.let { p -> "\t${p.name}" } ?: "")
    })
    ints("touch_custom_index", v.customIndex)
  }

  // Parses `name<TAB>portrait<TAB>landscape[<TAB>preset]`; null if malformed.
  private fun decodeCustom(line: String): TouchCustom? {
    val f = line.split('\t')
    // Three or four fields only; an unknown preset name keeps the line with a null preset instead
    // of dropping it.
    if (f.size !in 3..<5 || f[0].isBlank()) return null
    val preset = f.getOrNull(3)?.let { n -> TouchPreset.values().firstOrNull { it.name == n } }
    return TouchCustom(f[0], TouchLayout.decode(f[1]), TouchLayout.decode(f[2]), preset)
  }
}
