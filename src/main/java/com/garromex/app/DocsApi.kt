package com.garromex.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The Manual's wire format. Reading is lenient in one deliberate way: a block kind this
 * build doesn't know is DROPPED, not fatal, so everything else still reads.
 */
object DocsApi {
    const val VERSION = 1
    /** Where the manual is fetched from; a setting, so a build or test can point it elsewhere. */
    @Volatile var url: String = "https://manual.example/api/docs/v1/docs.json"

    /**
     * Inline runs; optional keys may be absent. `page` is a destination slug; `anchor` is a
     * fragment within it; `href` is an external URL.
     */
    data class Span(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false,
        val page: String? = null,
        val anchor: String? = null,
        val href: String? = null,
    )

    sealed class Block {
        data class Paragraph(val spans: List<Span>) : Block()

        /** Level 2 and 3 are the only levels read. */
        data class Heading(val level: Int, val id: String, val text: String) : Block()

        /** A callout of the given kind, "note" when none is given. */
        data class Note(val kind: String, val blocks: List<Block>) : Block()

        /**
         * start is 1 when absent; each item is its own list of blocks.
         */
        data class Bullets(val ordered: Boolean, val start: Int, val items: List<List<Block>>) : Block()

        /**
         * Each cell is a list of spans, and a row is a list of cells.
         */
        data class Table(val head: List<List<Span>>, val rows: List<List<List<Span>>>) : Block()

        /** An image; an empty caption is read as none. */
        data class Image(
            val src: String,
            val alt: String,
            val caption: String?,
            val width: Int,
            val height: Int,
            val version: String,
        ) : Block()

        /** A horizontal rule. */
        object Rule : Block()
    }

    class Page(
        val slug: String,
        val title: String,
        val summary: String,
        val section: String,
        val keywords: List<String>,
        val blocks: List<Block>,
    )

    class Section(val id: String, val title: String, val pages: List<String>)

    class Manual(
        val rev: String,
        val site: String,
        val sections: List<Section>,
        val pages: List<Page>,
        val synonyms: Map<String, List<String>>,
    ) {
        /**
         * If two pages share a slug, the later one wins in this map.
         */
        private val bySlug: Map<String, Page> = pages.associateBy { it.slug }

        fun page(slug: String): Page? = bySlug[slug]

        fun section(id: String): Section? = sections.firstOrNull { it.id == id }

        // Past the edges, or for an unknown slug, there is no next page.
        fun next(slug: String): Page? =
            pages.getOrNull(pages.indexOfFirst { it.slug == slug } + 1).takeIf { slug in bySlug }

        /**
         * Unlike next, no slug check is needed here: an unknown slug gives index -1 - 1 = -2 and
         * the first page gives -1, and getOrNull returns null for both.
         */
        fun previous(slug: String): Page? =
            pages.getOrNull(pages.indexOfFirst { it.slug == slug } - 1)
    }

    /**
     * Parse [json]. Throws IllegalArgumentException on a wrong version or a missing required
     * field; unknown block kinds are dropped instead.
     */
    fun parse(json: String): Manual {
        // A top level that is not an object throws IllegalArgumentException.
        val doc = Json.parseToJsonElement(json).jsonObject
        // A missing version reads as 0 and so fails the check below, before any other field is
        // read.
        val version = doc.int("version")
        require(version == VERSION) { "docs API version $version" }
        return Manual(
            rev = doc.string("rev"),
            site = doc.string("site", "https://manual.example").trimEnd('/'),
            sections = doc.array("sections").objects().map {
                Section(it.required("id"), it.required("title"), it.array("pages").strings())
            },
            pages = doc.array("pages").objects().map {
                // Only slug and title are required; every other page field falls back to empty.
                Page(
                    slug = it.required("slug"),
                    title = it.required("title"),
                    summary = it.string("summary"),
                    section = it.string("section"),
                    keywords = it.array("keywords").strings(),
                    blocks = it.array("blocks").blocks(),
                )
            },
            synonyms = doc.obj("synonyms")?.let { terms ->
                terms.mapValues { (key, _) ->
                    terms.array(key).strings()
                }
            }.orEmpty(),
        )
    }

    private fun JsonObject.primitive(key: String): JsonPrimitive? =
        (get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }

    private fun JsonObject.string(key: String, default: String = ""): String =
        primitive(key)?.content ?: default

    private fun JsonObject.required(key: String): String =
        primitive(key)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException("no \"$key\"")

    private fun JsonObject.int(key: String, default: Int = 0): Int =
        primitive(key)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() } ?: default

    /**
     * Anything but a true value, including a missing key, reads as false.
     */
    private fun JsonObject.bool(key: String): Boolean =
        primitive(key)?.booleanOrNull ?: false

    private fun JsonObject.array(key: String): JsonArray? = get(key) as? JsonArray

    private fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

    /**
     * An absent array reads as empty; an element that is not an object throws
     * IllegalArgumentException.
     */
    private fun JsonArray?.objects(): List<JsonObject> =
        orEmpty().map { it.jsonObject }

    private fun JsonArray?.strings(): List<String> =
        orEmpty().map { it.jsonPrimitive.content }

    /**
     * An empty page, anchor or href string is read as no link.
     */
    private fun JsonArray?.spans(): List<Span> = objects().map { run ->
        Span(
            text = run.string("text"),
            bold = run.bool("b"),
            italic = run.bool("i"),
            code = run.bool("code"),
            page = run.string("page").ifEmpty { null },
            anchor = run.string("anchor").ifEmpty { null },
            href = run.string("href").ifEmpty { null },
        )
    }

    // mapNotNull IS the drop policy: a kind this build doesn't know is skipped.
    private fun JsonArray?.blocks(): List<Block> = objects().mapNotNull { block ->
        when (block.string("t")) {
            "p" -> Block.Paragraph(block.array("c").spans())
            "h2", "h3" -> Block.Heading(
                level = block.string("t").drop(1).toInt(),
                id = block.string("id"),
                text = block.string("text"),
            )
            "note" -> Block.Note(block.string("kind", "note"), block.array("c").blocks())
            "ol", "ul" -> Block.Bullets(
                ordered = block.string("t") == "ol",
                start = block.int("start", 1),
                items = block.array("items").orEmpty().map { it.jsonArray.blocks() },
            )
            "table" -> Block.Table(
                head = block.array("head").orEmpty().map { it.jsonArray.spans() },
                rows = block.array("rows").orEmpty().map { row -> row.jsonArray.map { it.jsonArray.spans() } },
            )
            "img" -> Block.Image(
                src = block.string("src"),
                alt = block.string("alt"),
                caption = block.string("caption").ifEmpty { null },
                width = block.int("w"),
                height = block.int("h"),
                version = block.string("v"),
            )
            "hr" -> Block.Rule
            else -> null
        }
    }

    sealed class Refresh {
        class Updated(val manual: Manual) : Refresh()

        object Unchanged : Refresh()

        class Failed(val offline: Boolean) : Refresh()
    }
}
