package com.garromex.app.companion.kits

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The catalog of official kits the app can offer for download. */
class OfficialKitCatalog(val entries: List<Entry>) {

    /** A game build a kit is made for, recognised by its SHA-1 or CRC32. */
    class Build(val name: String, val version: String, val sha1: List<String>, val crc32: List<String>)

    class Entry(
        val id: String,
        val version: Int,
        val file: String,
        val name: String,
        val author: String,
        val title: String,
        val platform: String,
        val builds: List<Build>,
        val parts: List<String>,
        val minApp: String?,
        val retiredIn: String?,
        val size: Long?,
    ) {
        /** The builds' versions, leaving out empty ones. */
        val versions get() = builds.map { it.version }.filter { it.isNotEmpty() }

        /**
         * Retirement includes the named version itself: with retiredIn "2.0", app version 2.0 no
         * longer offers the kit.
         */
        fun retired(appVersion: String) =
            retiredIn != null && KitPackage.compareVersions(appVersion, retiredIn) >= 0

        /** True when [appVersion] is older than the kit's [minApp]. */
        fun needsNewerApp(appVersion: String) =
            minApp != null && KitPackage.compareVersions(appVersion, minApp) < 0
    }

    /** The first offered entry with a build whose SHA-1 or CRC32 matches. */
    fun match(sha1: String?, crc32: String?, appVersion: String): Pair<Entry, Build>? {
        for (entry in offered(appVersion))
            for (build in entry.builds)
                // The stored hashes are already lowercased by hex(), so lowercasing the inputs
                // makes the match case-insensitive. Entries are tried in catalog order, so an
                // earlier entry wins.
                if ((sha1 != null && sha1.lowercase() in build.sha1) ||
                    (crc32 != null && crc32.lowercase() in build.crc32)
                ) return entry to build
        return null
    }

    fun offered(appVersion: String) = entries.filterNot { it.retired(appVersion) }

    companion object {
        const val URL = "https://dl.kitcatalog.example/kits/v1/catalog.json"
        const val MAX_BYTES = 512 * 1024

        private val ID = Regex("official\\.[a-z0-9._-]{1,60}")

        /** A plain file name ending in `.pdkit`, with no path separators. */
        private val FILE = Regex("[a-z0-9._-]{1,80}\\.pdkit")
        private val SHA1 = Regex("[0-9a-f]{40}")
        private val CRC = Regex("[0-9a-f]{8}")

        /** Parts a kit may list; any other is dropped. */
        private val PARTS = setOf("dex", "guide", "expand", "fly")

        /**
         * Reads the catalog.
         *
         * Malformed entries are skipped; a catalog that isn't an object, or has a format other
         * than 1, fails.
         */
        fun parse(json: String): OfficialKitCatalog {
            val root = Json.parseToJsonElement(json) as? JsonObject
                ?: throw KitError("The official kits' catalog isn't one")
            if ((root["format"] as? JsonPrimitive)?.intOrNull != 1)
                throw KitError("The official kits' catalog isn't one this app reads")
            // A missing or non-array `kits` gives an empty catalog rather than an error.
            val items = root["kits"] as? JsonArray ?: return OfficialKitCatalog(emptyList())
            // Only the first 200 items are considered, and items that aren't objects or fail
            // entry() are dropped.
            return OfficialKitCatalog(items.take(200).mapNotNull { (it as? JsonObject)?.let(::entry) })
        }

        private fun str(o: JsonObject, k: String, max: Int = 64): String? {
            val p = o[k] as? JsonPrimitive ?: return null
            // Non-string primitives, overlong values and control characters all count as absent.
            if (!p.isString || p.content.length > max ||
                p.content.any { it.isISOControl() }) return null
            return p.content
        }

        /**
         * Hashes that don't match the pattern are dropped one by one, so the build keeps any valid
         * ones.
         */
        private fun hex(o: JsonObject, k: String, re: Regex): List<String> =
            (o[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.lowercase()?.takeIf(re::matches) }
                ?: emptyList()

        private fun entry(o: JsonObject): Entry? {
            val id = str(o, "id")?.takeIf { ID.matches(it) } ?: return null
            // The 80-character cap includes ".pdkit", so the name before it is at most 74
            // characters.
            val file = str(o, "file", 80)?.takeIf { FILE.matches(it) } ?: return null
            val version = (o["version"] as? JsonPrimitive)?.intOrNull ?: return null
            // At most 32 builds are read. An entry left with no builds, or with builds that have
            // no hashes, is kept but match() never returns it.
            val builds = (o["builds"] as? JsonArray)?.take(32)?.mapNotNull { (it as? JsonObject)?.let {
                Build(str(it, "name").orEmpty(), str(it, "version").orEmpty(),
                    hex(it, "sha1", SHA1), hex(it, "crc32", CRC)) } }.orEmpty()
            return Entry(
                id = id, version = version, file = file,
                name = str(o, "name") ?: id, author = str(o, "author").orEmpty(),
                title = str(o, "title") ?: str(o, "name") ?: id,
                // Anything but `nds` is treated as GBA.
                platform = if (str(o, "platform") == "nds") "nds" else "gba",
                builds = builds,
                // A part this build doesn't know is dropped rather than failing the entry.
                parts = (o["parts"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.takeIf(PARTS::contains) }.orEmpty(),
                minApp = str(o, "minApp", 20),
                retiredIn = str(o, "retiredIn", 20),
                size = (o["size"] as? JsonPrimitive)?.longOrNull?.takeIf { it in 1..2 * 1024 * 1024 },
            )
        }
    }
}
