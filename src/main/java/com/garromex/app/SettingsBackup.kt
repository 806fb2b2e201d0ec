package com.garromex.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Settings backup: a small JSON document of exportable prefs plus the controls/hotkeys/cheat
 * files. Device-local state — secrets, setup flags, and every `debug_*`/`cloud_*` key — is
 * excluded both ways (never exported, never imported). Backups are plain text, so the
 * secret denylist is enforced here by the encoder and defended again by the importer.
 */
object SettingsBackup {
  const val VERSION = 1
  const val FORMAT = "garromex-settings"
  const val MAX_BYTES = 8 * 1024 * 1024
  const val CONTROLS_FILE = "controls.properties"
  const val HOTKEYS_FILE = "hotkeys.properties"

  class NotSettings(val refusal: Refusal) : IllegalArgumentException(refusal.name)
  enum class Refusal { NOT_SETTINGS, NEWER_APP }

  /** Per-game cheat files: `cheats/<8 hex>.cheats`. */
  private val CHEATS_FILE = Regex("cheats/[0-9a-f]{8}\\.cheats")

  val SECRET_KEYS = setOf(
    "ra_username", "ra_token", "ra_web_api_key", "ss_user", "ss_password", "steamgriddb_api_key",
  )
  val DEVICE_KEYS = setOf(
    "setup_done", "setup_requested",
    // per-device state that is not carried to another device
    "app_open_count", "new_feature_since", "light_companion_measured_v2", "fold_seen",
    "crash_reports_enabled", "crash_reports_asked",
  )
  private val DEVICE_PREFIXES = listOf("debug_", "cloud_")

  /** Keys that are this device's folders — dropped on import unless the folder exists. */
  val FOLDER_KEYS = setOf("saves_dir_override", "save_backups_dir", "states_dir_override")

  /** True for prefs that belong in a backup the user may read. */
  fun exportable(key: String): Boolean =
    key.isNotEmpty() && key.length <= 2048 &&
      key !in SECRET_KEYS && key !in DEVICE_KEYS &&
      DEVICE_PREFIXES.none { key.startsWith(it) }

  /** True for config files we may bundle: the two controller maps + per-game cheat files. */
  fun fileAllowed(name: String): Boolean =
    name == CONTROLS_FILE || name == HOTKEYS_FILE || CHEATS_FILE.matches(name)

  data class Backup(
    val prefs: Map<String, Any?>,
    val files: Map<String, String>,
    val appVersion: String?,
    val exportedAt: Long,
  )

  private val pretty = Json { prettyPrint = true }

  /** Serialize [prefs] (type-tagged) and [files]; denylisted entries are dropped, not stored. */
  fun encode(
    prefs: Map<String, Any?>,
    files: Map<String, String>,
    appVersion: String,
    exportedAt: Long,
  ): String {
    val prefsJson = buildJsonObject {
      // Sorting the keys makes identical prefs always encode to identical text.
      for ((key, value) in prefs.entries.sortedBy { it.key }) {
        if (!exportable(key)) continue
        // Unsupported types and non-finite floats are skipped, so the key is absent from the
        // backup and restoreEdits clears it on import.
        put(key, typed(value) ?: continue)
      }
    }
    val filesJson = buildJsonObject {
      for ((name, content) in files.entries.sortedBy { it.key }) {
        if (fileAllowed(name)) put(name, content)
      }
    }
    val root = buildJsonObject {
      put("format", FORMAT)
      put("version", VERSION)
      put("app", appVersion)
      put("exportedAt", exportedAt)
      put("prefs", prefsJson)
      put("files", filesJson)
    }
    return pretty.encodeToString(JsonObject.serializer(), root)
  }

  /**
   * Parse [text]. Throws [NotSettings] unless it is an in-range document of this format and
   * version. Unknown prefs, unknown file names and denylisted keys are dropped silently —
   * forward-compatible, and a hand-edited backup can never smuggle in a secret.
   */
  fun decode(text: String): Backup {
    // This compares the string's character count, not its encoded byte size, against MAX_BYTES.
    if (text.length > MAX_BYTES) throw NotSettings(Refusal.NOT_SETTINGS)
    val root = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
      ?: throw NotSettings(Refusal.NOT_SETTINGS)
    if (root.str("format") != FORMAT) throw NotSettings(Refusal.NOT_SETTINGS)
    // A missing or non-integer version reads as 0 and is refused as NOT_SETTINGS. The
    // newer-version check runs first, so a version 2 document reports NEWER_APP.
    val version = (root["version"] as? JsonPrimitive)?.intOrNull ?: 0
    if (version > VERSION) throw NotSettings(Refusal.NEWER_APP)
    if (version < 1) throw NotSettings(Refusal.NOT_SETTINGS)

    val prefs = LinkedHashMap<String, Any?>()
    (root["prefs"] as? JsonObject)?.forEach { (key, node) ->
      if (!exportable(key)) return@forEach
      untyped(node)?.let { prefs[key] = it }
    }
    val files = LinkedHashMap<String, String>()
    (root["files"] as? JsonObject)?.forEach { (name, node) ->
      val content = (node as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return@forEach
      if (fileAllowed(name)) files[name] = content
    }
    return Backup(
      prefs = prefs,
      files = files,
      appVersion = root.str("app"),
      exportedAt = (root["exportedAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
    )
  }

  /**
   * The pref edits that make the exportable prefs match [backup]: every backup key is
   * written, every other exportable pref is cleared (null = remove), and [FOLDER_KEYS]
   * entries this device cannot reach are cleared too.
   */
  fun restoreEdits(
    current: Set<String>,
    backup: Backup,
    folderExists: (String) -> Boolean,
  ): Map<String, Any?> {
    val edits = LinkedHashMap<String, Any?>()
    for (key in current) {
      // Only exportable keys are cleared, so secrets, device keys and debug_/cloud_ prefs on this
      // device are left untouched by a restore.
      if (exportable(key) && key !in backup.prefs) edits[key] = null
    }
    for ((key, value) in backup.prefs) {
      // A folder path is only checked when it is a String. A path this device cannot reach is
      // cleared rather than kept.
      val folderLost = key in FOLDER_KEYS && value is String && !folderExists(value)
      edits[key] = if (folderLost) null else value
    }
    return edits
  }

  /**
   * Month and day are padded to two digits, so 3 becomes "03".
   */
  fun fileName(year: Int, month: Int, day: Int): String =
    "garromex-settings-$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}.json"

  private fun typed(value: Any?): JsonObject? = when (value) {
    is Boolean -> buildJsonObject { put("b", value) }
    is Int -> buildJsonObject { put("i", value) }
    is Long -> buildJsonObject { put("l", value) }
    is Float -> value.takeIf { it.isFinite() }?.let { buildJsonObject { put("f", it) } }
    is String -> buildJsonObject { put("s", value) }
    else -> null // other types are not exported
  }

  private fun untyped(element: JsonElement): Any? {
    val obj = element as? JsonObject ?: return null
    // The tag must be the object's only entry and must match the JSON kind. For example, {"i":"5"}
    // is rejected because its number is a string, and {"s":5} is rejected because its string is a
    // number.
    if (obj.size != 1) return null
    val (type, node) = obj.entries.first()
    val prim = node as? JsonPrimitive ?: return null
    return when (type) {
      "b" -> if (!prim.isString) prim.booleanOrNull else null
      "i" -> if (!prim.isString) prim.intOrNull else null
      "l" -> if (!prim.isString) prim.longOrNull else null
      "f" -> if (!prim.isString) prim.floatOrNull?.takeIf { it.isFinite() } else null
      "s" -> if (prim.isString) prim.contentOrNull else null
      else -> null
    }
  }

  /**
   * Returns null for non-string values, so a numeric "format" fails the check.
   */
  private fun JsonObject.str(key: String) =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
