package com.garromex.app.overlay

/**
 * Parser and writer for RetroArch overlay `.cfg` files.
 *
 * Only the image layers are read: buttons, descriptions and analog hints are emulator
 * controls and are ignored.
 */
object OverlayCfg {

    /** Upper bound on the layers read from a `.cfg`. */
    private const val MAX_LAYERS = 16

    /**
     * The layers a `.cfg` paints: for each declared layer, its image path (with `\`
     * turned into `/`), its `overlayN_viewport` when present, and its non-blank
     * `overlayN_name`. Layers without an image are skipped.
     */
    fun parse(text: String): List<OverlayLayer> {
        // Later duplicates of a key have already replaced earlier ones here, so each `overlayN_*`
        // key resolves to its last value.
        val kv = keys(text)
        // Without a usable `overlays` count, count the declared layer images instead.
        val count = kv["overlays"]?.toIntOrNull()?.coerceIn(0, MAX_LAYERS)
            ?: (0 until MAX_LAYERS).count { kv["overlay${it}_overlay"] != null }
        // Skipped layers drop out, so a layer's position in the result can differ from its N.
        return (0 until count).mapNotNull { i ->
            val image = kv["overlay${i}_overlay"]?.trim()?.replace('\\', '/')?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            OverlayLayer(
                image = image,
                viewport = Viewport.parse(kv["overlay${i}_viewport"]),
                name = kv["overlay${i}_name"]?.takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * The `key = value` pairs of a `.cfg`, in file order. Blank lines and `#` comments are
     * skipped; a quoted value ends at its closing quote, an unquoted one at a ` #` or
     * `\t#` trailing comment.
     */
    fun keys(text: String): Map<String, String> {
        val parsed = LinkedHashMap<String, String>()
        // Stripping a leading byte-order mark keeps the first key free of it.
        text.removePrefix("\uFEFF").lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            val eq = line.indexOf('=')
            // A line with no `=` or an empty key is ignored.
            if (eq <= 0) return@forEach
            val key = line.substring(0, eq).trim()
            var value = line.substring(eq + 1).trim()
            if (value.startsWith("\"")) {
                // A `#` inside quotes stays in the value. With no closing quote, the value is
                // everything after the opening quote.
                value = value.indexOf('"', 1).let { if (it > 0) value.substring(1, it) else value.substring(1) }
            } else {
                // Only a `#` after a space or tab starts a comment: `x#y` stays whole.
                value = value.substringBefore(" #").substringBefore("\t#").trim()
            }
            // A repeated key keeps its first position but takes the last value.
            parsed[key] = value
        }
        return parsed
    }

    /**
     * A full-screen `.cfg` for [layers], named [name]. Double quotes are dropped from the
     * pack and layer names so they stay inside their quoted values.
     */
    fun write(
        name: String,
        layers: List<OverlayLayer>,
    ): String = buildString {
        append("# Imported by GarroMex (RetroArch overlay format).\n")
        appendLine("garromex_name = \"${name.replace("\"", "")}\"")
        // [parse] reads back exactly this many layers.
        appendLine("overlays = ${layers.size}")
        layers.forEachIndexed { index, layer ->
            appendLine("overlay${index}_overlay = \"${layer.image}\"")
            appendLine("overlay${index}_full_screen = true")
            // No descriptors: nothing here can be pressed.
            appendLine("overlay${index}_descs = 0")
            layer.viewport?.let { vp ->
                appendLine("overlay${index}_viewport = \"$vp\"")
            }
            layer.name?.let { layerName ->
                appendLine("overlay${index}_name = \"${layerName.replace("\"", "")}\"")
            }
        }
    }
}
