/*
 * Turns a skin's info.json text into a DeltaSkin and later picks one of its layouts for a screen.
 * parse walks representations by game key, then display key, then orientation, and builds one
 * SkinRepresentation for each portrait or landscape object that has a positive mapping size and at
 * least one usable item. Each item's frame, extended edges and inputs become a SkinItem holding
 * touch buttons, direction bits or a D-pad flag. The lenient Json and the obj, str and num helpers
 * let missing or wrongly typed fields fall back to defaults instead of failing. pick then chooses
 * among the parsed layouts by orientation and aspect ratio.
 */
package com.garromex.app.companion

import kotlin.math.abs
import kotlin.math.ln
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * parse never returns one of these with an empty representation list; it throws instead.
 */
data class DeltaSkin(
    /** The skin's name, `info.json` "name". */
    val name: String,
    /** The skin's `info.json` "identifier". */
    val identifier: String,
    /** The skin's `info.json` "gameTypeIdentifier". */
    val gameType: String,
    /** Every layout the skin defines. */
    val representations: List<SkinRepresentation>,
) {
    val system: SkinSystem? get() = SkinSystem.of(gameType)

    val hasPortrait: Boolean get() = representations.any { it.portrait }
    val hasLandscape: Boolean get() = representations.any { !it.portrait }

    /**
     * The representation for the given orientation whose mapping aspect ratio is
     * closest to [w]/[h], compared on the log of the ratio so being twice as wide
     * and twice as narrow count the same.
     */
    fun pick(w: Float, h: Float, portrait: Boolean): SkinRepresentation? {
        // A zero or negative height is treated as square so the ratio stays defined; for example,
        // w=1080 and h=2340 give about 0.46.
        val mine = if (h > 0f) w / h else 1f
        // Layouts with no positive mapping size are skipped, and the result is null when none
        // match the orientation.
        return representations.filter { it.portrait == portrait && it.mappingW > 0 && it.mappingH > 0 }.minByOrNull {
            // For example, with mine=0.5, an aspect of 1 scores |ln 2| ≈ 0.693 and an aspect of
            // 0.25 scores |ln 0.5| ≈ 0.693; in such a tie minByOrNull keeps the first.
            abs(ln(it.aspect / mine))
        }
    }

    companion object {
        /** Skin input names mapped to the touch buttons they press. */
        private val BUTTONS = mapOf(
            "" to TouchButton.A, "" to TouchButton.B, "" to TouchButton.X, "" to TouchButton.Y,
            "" to TouchButton.L, "" to TouchButton.R, "start" to TouchButton.START,
            "select" to TouchButton.SELECT,
            "menu" to TouchButton.QUICK_MENU,
            "fastforward" to TouchButton.FF, "togglefastforward" to TouchButton.FF,
            "quicksave" to TouchButton.SAVE_STATE, "quickload" to TouchButton.LOAD_STATE,
        )

        /** Direction bits for an input name, 0 if it isn't a direction. */
        private fun dir(input: String): Int = when (input.lowercase()) {
            "analogstickdown" -> 0x80
            "analogstickleft" -> 0x20
            "analogstickup" -> 0x40
            "up" -> 0x40
            "down" -> 0x80
            "left" -> 0x20
            "right", "analogstickright" -> 0x10
            else -> 0
        }

        /**
         * Throws IllegalArgumentException for unreadable JSON, a root that isn't an object,
         * missing representations, or no usable layout.
         */
        fun parse(json: String): DeltaSkin {
            // runCatching turns any parse error into null and the as? cast rejects a root that
            // isn't an object, so both cases end in the same exception.
            val root = runCatching { LENIENT.parseToJsonElement(json.trimStart(*charArrayOf())) }
                .getOrNull() as? JsonObject ?: throw IllegalArgumentException("info.json can't be read")
            val reps = mutableListOf<SkinRepresentation>()
            val all = root.obj("representations") ?: throw IllegalArgumentException("info.json has no representations")
            for (gameKey in all.keys) {
                val game = all.obj(gameKey) ?: continue
                for (displayKey in game.keys) {
                    val display = game.obj(displayKey) ?: continue
                    for (orientation in display.keys) {
                        // Orientation keys match case-insensitively; any other key skips only that
                        // entry.
                        val portrait = when (orientation.lowercase()) { "portrait" -> true; "landscape" -> false; else -> continue }
                        // The game key is lowercased but the display key is kept as written; an
                        // orientation value that isn't an object is skipped.
                        val rep = representation(gameKey.lowercase(), displayKey, portrait, display.obj(orientation) ?: continue)
                        if (rep != null) reps += rep
                    }
                }
            }
            // A layout is only kept when it has items, which is why an empty result is reported as
            // having no buttons.
            if (reps.isEmpty()) throw IllegalArgumentException("info.json has no buttons")
            // A blank name falls back to the identifier, then to "Skin"; a blank identifier falls
            // back to the name, which may itself be blank.
            return DeltaSkin(
                root.str("name").ifBlank { root.str("identifier", "Skin") },
                root.str("identifier").ifBlank { root.str("name") },
                root.str("gameTypeIdentifier"),
                reps,
            )
        }

        private fun rect(o: JsonObject?): SkinRect? {
            if (o == null) return null
            // NaN as the default separates a missing or non-numeric size from a real value.
            val w = o.num("width", Double.NaN).toFloat()
            val h = o.num("height", Double.NaN).toFloat()
            // A missing, zero or negative size gives no rect, so the caller drops that item or
            // screen.
            if (w.isNaN() || h.isNaN() || w <= 0f || h <= 0f) return null
            return SkinRect(o.num("", 0.0).toFloat(), o.num("", 0.0).toFloat(), w, h)
        }

        // Each side falls back to the matching side of [base].
        private fun edges(o: JsonObject?, base: SkinEdges): SkinEdges {
            // With no edges object at all, base is returned whole.
            if (o == null) return base
            fun side(k: String, fallback: Float) = o.num(k, fallback.toDouble()).toFloat()
            return SkinEdges(side("top", base.top), side("bottom", base.bottom), side("left", base.left), side("right", base.right))
        }

        private fun representation(game: String, display: String, portrait: Boolean, o: JsonObject): SkinRepresentation? {
            val size = o.obj("mappingSize") ?: return null
            val mW = size.num("width", 0.0).toFloat(); val mH = size.num("height", 0.0).toFloat()
            // A missing or zero mapping width or height drops the whole layout.
            if (mW <= 0 || mH <= 0) return null
            val assets = o.obj("assets")
            // Prefer the resizable background, then fall back to a concrete size.
            val asset = assets?.let { a -> listOf("resizable", "large", "medium", "small").firstNotNullOfOrNull { k -> a.str(k).takeIf { it.isNotBlank() } } }
            // These layout-wide edges are the base that each item's own extendedEdges fall back
            // to, side by side.
            val defaultEdges = edges(o.obj("extendedEdges"), SkinEdges())
            val items = mutableListOf<SkinItem>()
            // Missing or non-array items iterate nothing.
            for (el in (o["items"] as? JsonArray) ?: JsonArray(emptyList())) {
                val it = el as? JsonObject ?: continue
                // An item without a valid frame is skipped.
                val frame = rect(it.obj("frame")) ?: continue
                val itemEdges = edges(it.obj("extendedEdges"), defaultEdges)
                when (val inputs = it["inputs"]) {
                    // A list of input names: the buttons and directions they press.
                    is JsonArray -> {
                        // Names are lowercased so the BUTTONS and dir lookups ignore case.
                        val values = inputs.map { it.text().lowercase() }
                        val actions = values.mapNotNull { BUTTONS[it] }.toSet()
                        // Direction bits are OR-combined, so ["up", "right"] gives 0x40 or 0x10 =
                        // 0x50.
                        val direction = values.fold(0) { acc, v -> acc or dir(v) }
                        // A list naming nothing known adds no item.
                        if (actions.isNotEmpty() || direction != 0) items += SkinItem(frame, itemEdges, actions, direction)
                    }
                    // A bare string is a D-pad, a button or a direction.
                    is JsonPrimitive -> {
                        val v = inputs.text()
                        when {
                            // The D-pad check comes before the button and direction lookups.
                            v.equals("dpad", true) -> items += SkinItem(frame, itemEdges, dpad = true)
                            BUTTONS[v.lowercase()] != null ->
                                items += SkinItem(frame, itemEdges, setOf(BUTTONS.getValue(v.lowercase())))
                            dir(v) != 0 -> items += SkinItem(frame, itemEdges, dirs = dir(v))
                        }
                    }
                    // A direction map covering all four directions is a D-pad.
                    is JsonObject -> {
                        // Keys are lowercased so the check ignores case; an object that fails it
                        // adds nothing.
                        val dirs = inputs.keys.map { it.lowercase() }
                        if (dirs.toSet().containsAll(listOf("", "down", "left", "right")))
                            items += SkinItem(frame, itemEdges, dpad = true)
                    }
                    else -> {}
                }
            }
            // The first screen with an output frame, else the skin's game screen frame.
            val screen = (o["screens"] as? JsonArray)?.firstNotNullOfOrNull { rect((it as? JsonObject)?.obj("outputFrame")) }
                ?: rect(o.obj("gameScreenFrame"))
            // This check comes after the screen lookup, so a layout with a screen frame but no
            // items is still dropped.
            if (items.isEmpty()) return null
            // Only a string or boolean equal to "true", in any case, makes the layout translucent.
            val translucent = o.str("translucent").equals("true", true)
            return SkinRepresentation(game, display, portrait, mW, mH, asset, items, screen, translucent)
        }
    }
}

/** JSON leniente: tolera comas finales y comentarios en el `info.json`. */
@OptIn(ExperimentalSerializationApi::class)
internal val LENIENT = Json { isLenient = true; allowTrailingComma = true; allowComments = true }

/**
 * Null when the key is absent or its value isn't an object.
 */
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * Missing values, JSON null, arrays and objects give the default, while numbers and booleans give
 * their text.
 */
private fun JsonElement?.text(default: String = ""): String =
    (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: default

internal fun JsonObject.str(key: String, default: String = ""): String = this[key].text(default)

/**
 * Accepts both JSON numbers and numeric strings; anything else gives the default.
 */
internal fun JsonObject.num(key: String, default: Double): Double =
    this[key].text().toDoubleOrNull() ?: default
