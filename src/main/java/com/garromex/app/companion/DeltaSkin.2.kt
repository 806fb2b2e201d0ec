package com.garromex.app.companion

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON leniente: tolera comas finales y comentarios en el `info.json`. */
@OptIn(ExperimentalSerializationApi::class)
internal val LENIENT = Json { isLenient = true; allowTrailingComma = true; allowComments = true }

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

private fun JsonElement?.text(default: String = ""): String =
    (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: default

internal fun JsonObject.str(key: String, default: String = ""): String = this[key].text(default)

internal fun JsonObject.num(key: String, default: Double): Double =
    this[key].text().toDoubleOrNull() ?: default
