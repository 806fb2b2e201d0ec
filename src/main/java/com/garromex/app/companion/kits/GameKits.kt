/*
 * Parses a kit's TOML text into a GameKit and stops with a KitError at the first malformed,
 * missing or unknown entry. read checks the root format, the [kit] info and the [game] table, then
 * branches. A DS engine goes to readDs; any other engine builds a native config from [config] over
 * an optional named base and reads the optional wide, names and features tables. Each [build.NAME]
 * table goes through readGame with the kit's game as parent, and its own sub-tables replace the
 * kit's. Both paths keep a set of claimed table names and refuse any table left unclaimed, and
 * Fields does the same for keys, so every wanted key must be read before done is called.
 */
package com.garromex.app.companion.kits

import com.garromex.app.companion.data.BestEffort
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.KitNode
import com.garromex.app.companion.data.NdsPortBase
import com.garromex.app.companion.data.TelemetrySampler
import com.garromex.app.companion.data.kitBaseConfig
import com.garromex.app.companion.data.kitBuildNativeConfig

/**
 * Reads a kit's TOML text into the [GameKit] it describes: a GBA kit built over
 * a native config, or a DS kit that names its cart ([KitDs], [KitBoundless]).
 * Every table and key is checked; anything unknown or malformed is refused
 * with a [KitError] that names the line.
 */
object GameKits {

    /** The kit format this app reads. */
    const val FORMAT: Int = 1

    /** The GBA game kind a kit names, by its enum name. */
    private fun kindOf(name: String): GameKind = KIT_KINDS.find { it.name == name }
        ?: throw KitError(
            "The game's kind can't be $name " +
                "(one of the GBA games the app reads, like FIRERED or UNBOUND)",
        )

    /** The game kinds a GBA kit may name. */
    val KIT_KINDS: List<GameKind> = listOf(
        GameKind.FIRERED, GameKind.EMERALD, GameKind.UNBOUND, GameKind.GAIA,
        GameKind.RADICAL_RED, GameKind.ODYSSEY, GameKind.HEART_AND_SOUL,
        GameKind.LAZARUS, GameKind.ROWE, GameKind.EMERALD_ROGUE, GameKind.AMETHYST,
        GameKind.EMERALD_SEAGLASS, GameKind.CELIA, GameKind.TMT2, GameKind.SOULGOLD,
        GameKind.GLAZED, GameKind.IMPERIUM, GameKind.QUETZAL, GameKind.ORANGE_ISLANDS,
        GameKind.RECHARGED_YELLOW, GameKind.MARIOMON, GameKind.SWORD_SHIELD,
        GameKind.GS_CHRONICLES, GameKind.ELITE_REDUX, GameKind.TEAM_ROCKET,
        GameKind.WISHES, GameKind.DREAMSTONE, GameKind.MONOMYTH, GameKind.RHYTHM,
        GameKind.OOPS_ALL_EEVEES, GameKind.SUPER_DARK_WORSHIP, GameKind.CERULEUM,
        GameKind.RECORDKEEPERS, GameKind.GEN3_EVOLVED, GameKind.HNS_LEGENDS,
        GameKind.PISCES, GameKind.AZOTH, GameKind.PLATINUM_EMERALD,
    )

    /** The most builds one kit may carry. */
    private const val MAX_BUILDS = 32

    // ── the shapes of a kit's id and of what names a ROM: a sha1 is 40 hex
    //    digits, a crc32 8, a code 4 capitals or digits ──

    private val ID = Regex("[a-z0-9][a-z0-9._-]{2,63}")
    /**
     * These are used with matches, so the whole string must fit. Hashes are lowercased before the
     * check, so uppercase hex in a kit is accepted.
     */
    private val SHA1 = Regex("[0-9a-f]{40}")
    private val CRC = Regex("[0-9a-f]{8}")
    private val CODE = Regex("[A-Z0-9]{4}")
    /**
     * Captures a build's name from a table key. matchEntire and the dot-free class keep sub-tables
     * such as build.v2.config from counting as builds, so build.v2 and build.v2.config yield only
     * v2.
     */
    private val BUILD = Regex("build\\.([a-z0-9_-]{1,32})")
    /**
     * Matches a build's boundless sub-table, such as build.v2.boundless, so a kit with only
     * per-build boundless tables still counts as boundless.
     */
    private val BUILD_BOUNDLESS = Regex("build\\.[a-z0-9_-]{1,32}\\.boundless")

    /**
     * Reads one kit into the [GameKit] it names. [official] says whether the
     * kit came signed; only then may its id start with [OFFICIAL_PREFIX].
     */
    fun read(text: String, official: Boolean): GameKit {
        val doc = KitToml.parse(text)
        // The root uses an empty name, so where() prints just the key, for example `format` and
        // not `.format`.
        val root = Fields(doc.table("")!!, "")
        val format = root.num("format")
        // Format is read before any other key, so a kit of another format is refused with this
        // message rather than a complaint about its keys. raw echoes the number as the kit wrote
        // it.
        if (format != FORMAT.toLong()) {
            throw KitError(
                "This kit is format ${root.raw("format")}; this app reads format $FORMAT",
            )
        }
        // done runs only after format has been read, so any other root key is refused here.
        root.done()

        val info = run {
            val k = Fields(
                doc.table("kit") ?: throw KitError("The kit has no [kit] table"),
                "kit",
            )
            val id = k.str("id")
            // One leading letter or digit plus 2 to 63 more characters gives the 3 to 64
            // characters the message states.
            if (!id.matches(ID)) throw KitError(
                "The kit's id should be 3 to 64 of a-z, 0-9, . _ -",
            )
            // only a signed kit may carry the official prefix, and it must
            if (id.startsWith(OFFICIAL_PREFIX) != official) throw KitError(
                if (official) "An official kit's id starts with $OFFICIAL_PREFIX"
                else "Only a signed kit's id can start with $OFFICIAL_PREFIX",
            )
            val name = k.label("name")
            val author = k.label("author")
            // The range check runs before toInt, so the conversion can't overflow.
            val version = k.num("version")
                .also { if (it !in 1L..1_000_000L) throw KitError(
                    "The kit's version should be 1 or more",
                ) }.toInt()
            // done follows the four reads, so any other key in [kit] is refused.
            KitInfo(id, name, author, version).also { k.done() }
        }

        val game = run {
            val g = Fields(
                doc.table("game") ?: throw KitError("The kit has no [game] table"),
                "game",
            )
            // With no parent, engine and title must be in [game]. kind comes back as a raw name
            // because GBA and DS kits resolve it against different lists.
            val (base, kindName) = readGame(g, parent = null)
            g.done()
            base to kindName
        }
        // a DS kit names its cart instead of a config
        if (game.first.engine.ds) return readDs(doc, info, game.first, game.second, official)

        // ── a GBA kit: a [config] over an optional base config ──

        val claimed = hashSetOf("", "kit", "game")

        val configTable = doc.table("config") ?: throw KitError("The kit has no [config] table")
        val node = KitNode(doc, configTable, "config")
        val baseName = node.baseName()
        // A named base must resolve through kitBaseConfig. With no base, the config is built from
        // the kit's keys alone.
        val base = baseName?.let {
            kitBaseConfig(it) ?: throw KitError(
                "`config.base` can't be $it: no config by that name",
            )
        }
        val cfg = kitBuildNativeConfig(node, base)
        // Any key the node didn't consume is refused, and only the first such key is reported.
        node.unread().firstOrNull()?.let { throw KitError(
            "`$it` isn't something a config has",
        ) }
        // The nested tables KitNode read are claimed, so the final leftover check doesn't refuse
        // them.
        claimed.addAll(node.tablesRead())
        // only field items the kit itself brings are checked
        var items = cfg.fieldItems
        if (items != null) {
            // This compares identity, not equality. If the config still holds the very list the
            // base supplied, the kit added no field items and the check is skipped; a newly built
            // list with equal content is still checked.
            if (items === base?.fieldItems) items = null
            items?.let { KitFieldChecks.check(it, "config.fieldItems") }
        }

        // Kind is resolved in three steps: a named kind looked up in KIT_KINDS, then the kind of
        // the BestEffort candidate whose config is this same base object, then FIRERED for the
        // FIRERED engine and EMERALD for any other. For example, no kind, no base and engine
        // emerald give EMERALD.
        val kind = game.second?.let { kindOf(it) }
            ?: BestEffort.candidates.firstOrNull { it.cfg === base }?.kind
            ?: if (game.first.engine == KitEngine.FIRERED) GameKind.FIRERED else GameKind.EMERALD

        // These optional tables are claimed only when present. When absent they are null, and
        // builds fall back to that.
        val wide = doc.table("wide")?.let { claimed.add("wide"); KitWide.read(it) }
        val names = doc.table("names")?.let {
            claimed.add("names"); KitNames.read(it, "names")
        }
        val features = doc.table("features")?.let {
            claimed.add("features")
            KitFeatures.read(it, "features")
        }

        // Build names come from the table keys; for example, keys build.a and build.a.config yield
        // just a.
        val buildNames = doc.tables.keys.mapNotNull { BUILD.matchEntire(it)?.groupValues?.get(1) }
        val builds = buildNames.map { name ->
            claimed.add("build.$name")
            val header = "[build.$name]"
            // The !! holds because the name came from a key that exists in doc.tables.
            val b = Fields(doc.table("build.$name")!!, "build.$name")
            // With the kit's game as parent, a build may omit engine, title, code, revision and
            // sizes. Its version, hashes and kind are never inherited.
            val (bg, bkResult) = readGame(b, parent = game.first)
            b.done()
            // A build may still name an engine, but it must be the kit's, so one kit covers one
            // engine.
            if (bg.engine != game.first.engine) throw KitError(
                "$header's engine is the kit's (${game.first.engine.id})",
            )
            // Hashes aren't inherited, so each build must name its own.
            if (bg.sha1s.isEmpty() && bg.crc32s.isEmpty())
                throw KitError("$header names its ROM by sha1 or crc32")
            // a build's config builds on the kit's
            val bCfg = doc.table("build.$name.config")?.let { table ->
                if ("base" in table.entries)
                    // A build's config may not name a base, because it is always built over the
                    // kit's cfg.
                    throw KitError(
                        "Line ${table.lines["base"]}: a build's config builds on the kit's (no base)",
                    )
                val k = KitNode(doc, table, "build.$name.config", true)
                val built = kitBuildNativeConfig(k, cfg)
                k.unread().firstOrNull()?.let { k2 -> throw KitError(
                    "`${k2}` isn't something a config has",
                ) }
                claimed.addAll(k.tablesRead())
                var builtItems = built.fieldItems
                if (builtItems != null) {
                    // Field items are checked only when the list differs by identity from both the
                    // kit's and the base's, so an inherited list isn't checked again.
                    if (builtItems === cfg.fieldItems || builtItems === base?.fieldItems) builtItems = null
                    builtItems?.let { KitFieldChecks.check(it, "build.$name.config.fieldItems") }
                }
                built
            } ?: cfg
            // A build's kind is its own named kind, else the kit's resolved kind. Its wide, names
            // and features are each its own table if present, else the kit's whole value.
            GameKit(
                info, bg, bCfg, baseName, official,
                bkResult?.let { kindOf(it) } ?: kind,
                wide = doc.table("build.$name.wide")
                    ?.let { claimed.add("build.$name.wide"); KitWide.read(it) } ?: wide,
                names = doc.table("build.$name.names")
                    ?.let { claimed.add("build.$name.names"); KitNames.read(it, "build.$name.names") } ?: names,
                features = doc.table("build.$name.features")
                    ?.let { claimed.add("build.$name.features"); KitFeatures.read(it, "build.$name.features") } ?: features,
                tag = name,
            )
        }
        // The limit is checked only after every build has been read, so an error inside a build
        // can surface first.
        if (builds.size > MAX_BUILDS) throw KitError(
            "A kit has $MAX_BUILDS builds at most",
        )
        // [game] may omit hashes only when at least one build exists to name the ROMs.
        if (game.first.sha1s.isEmpty() && game.first.crc32s.isEmpty() && builds.isEmpty())
            throw KitError("The kit names its game by sha1 or crc32")

        // Any unclaimed table is refused, for example a misspelled [feature] table or a
        // [build.x.ds] table in a GBA kit.
        doc.tables.keys.firstOrNull { it !in claimed }?.let { t -> throw KitError(
            "A kit has no [$t] table",
        ) }
        return GameKit(
            info, game.first, cfg, baseName, official, kind,
            wide = wide, names = names, features = features,
            builds = builds,
        )
    }

    // ── a kit for a DS cart: the cart is named by code, revision and crc32,
    //    and described by [ds], or by [boundless] for Boundless Black 2 ──

    private fun readDs(
        doc: KitTomlDoc,
        info: KitInfo,
        base: KitGame,
        baseKind: String?,
        official: Boolean,
    ): GameKit {
        // The !! assumes each DS KitEngine id has an NdsPortBase with the same id.
        val engine = NdsPortBase.byId(base.engine.id)!!
        // ds and boundless are claimed up front whichever form the kit uses, and the check below
        // keeps the two forms from mixing.
        val claimed = hashSetOf("", "kit", "game", "ds", "boundless")
        // A kit is boundless if it has [boundless] or any build has a boundless sub-table.
        val boundless = doc.table("boundless") != null ||
            doc.tables.keys.any { t -> BUILD_BOUNDLESS.matches(t) }
        if (boundless) {
            // A boundless kit may carry neither [ds] nor any table ending in .ds.
            if (doc.tables.keys.any { it == "ds" || it.endsWith(".ds") }) {
                throw KitError(
                    "A Boundless Black 2 kit has [boundless], not [ds] " +
                        "(its cart's words are Black 2's)",
                )
            }
        }
        // b2 is the kit-level ds description, read with no parent, and it is null for a boundless
        // kit.
        val b2 = if (boundless) null
            else KitDs.read(doc.table("ds"), "ds", engine, null)
        // the kit's [boundless] fields, which each build's own table builds on
        val black2 = if (boundless) {
            // The kit's boundless fields are read over an empty map; the result becomes the parent
            // map for each build's own boundless fields.
            KitBoundless.fields(doc.table("boundless"), "boundless", emptyMap())
        } else emptyMap()

        val builds = doc.tables.keys.mapNotNull { BUILD.matchEntire(it)?.groupValues?.get(1) }.map { name ->
                val b = Fields(doc.table("build.$name")!!, "build.$name")
                val (bg, bk) = readGame(b, parent = base)
                b.done()
                claimed.add("build.$name")
                if (bg.engine != base.engine) throw KitError(
                    "[build.$name]'s engine is the kit's (${base.engine.id})",
                )
                if (bg.sha1s.isEmpty() && bg.crc32s.isEmpty())
                    throw KitError("[build.$name] names its ROM by sha1 or crc32")
                readDsCheck(boundless, bg, "[build.$name]")
                // A build's ds table is read over b2, and the build uses b2 if the table is absent
                // or the read yields null.
                val bDs = if (boundless) null else doc.table("build.$name.ds")
                    ?.let { claimed.add("build.$name.ds")
                        KitDs.read(it, "build.$name.ds", engine, b2) ?: b2 } ?: b2
                // In a boundless kit, each build's boundless sub-table is claimed and built even
                // when absent, with black2 as parent, so the build inherits the kit's boundless
                // fields.
                val bBoundless = if (!boundless) null else {
                    claimed.add("build.$name.boundless")
                    KitBoundless.build(
                        KitBoundless.fields(doc.table("build.$name.boundless"), "build.$name.boundless", black2),
                        "build.$name.boundless", bg, name,
                    )
                }
                // DS kits carry no config or base name. Kind comes from the build's kind, else the
                // kit's, and is checked against the engine's kinds.
                GameKit(
                    info, bg, null, null, official, readDsKind(engine, bk ?: baseKind),
                    ds = bDs,
                    boundless = bBoundless,
                    tag = name)
            }
        if (builds.size > MAX_BUILDS) throw KitError(
            "A kit has $MAX_BUILDS builds at most",
        )
        val hasGame = base.sha1s.isNotEmpty() || base.crc32s.isNotEmpty()
        if (!hasGame && builds.isEmpty())
            throw KitError("The kit names its game by sha1 or crc32")
        // [game]'s cart is checked only when it names a hash; otherwise [game] serves only as a
        // parent for builds.
        if (hasGame) readDsCheck(boundless, base, "[game]")
        // a GBA kit's tables get their own message in a DS kit
        doc.tables.keys.find { it !in claimed }?.let { t ->
            throw KitError(
                when (t) {
                    "config", "features", "wide", "names" ->
                        "A DS kit has no [$t] table (only [ds])"
                    else -> "A kit has no [$t] table"
                },
            )
        }
        // The kit-level boundless object is built only when [game] names a cart, so a kit that
        // only lists builds gets null.
        val bBoundless = if (!boundless || !hasGame) null else
            KitBoundless.build(black2, "boundless", base, null)
        return GameKit(
            info, base, null, null, official, readDsKind(engine, baseKind),
            ds = b2,
            boundless = bBoundless,
            builds = builds,
        )
    }

    /** The kind a DS kit names, one of its engine's; the engine's first if none is named. */
    private fun readDsKind(engine: NdsPortBase, baseKind: String?): GameKind =
        baseKind?.let { k -> engine.kinds.find { it.name == k }
            ?: throw KitError(
                "A ${engine.id} cart's kind is " +
                    engine.kinds.joinToString(" or ") { it.name }
                    + ", not $k",
            ) }
            ?: engine.kinds.first()

    /** A DS cart must be named by code, revision and crc32, and must not be one the app already reads. */
    private fun readDsCheck(boundless: Boolean, g: KitGame, where: String) {
        // Code and revision may be inherited, so a build passes here when [game] names them.
        if (g.code == null || g.revision == null)
            throw KitError("$where names its cart's code and revision (a DS cart's header)")
        // Callers only pass a game that names some hash, so in practice any cart without a crc32
        // is refused here, whether it is [game] or a build with only a sha1.
        if (g.crc32s.isEmpty() && (g.sha1s.isNotEmpty() || where == "[game]"))
            throw KitError(
                "$where names its cart by crc32 " +
                    "(a DS cart is too big to hash with SHA-1 as it starts)",
            )
        if (boundless) {
            // Boundless accepts only the BLACK2 engine with code IMWE and revision 0. It returns
            // before the ndsSupported check, which the refusal message below exempts boundless
            // builds from.
            if (g.engine != KitEngine.BLACK2 || g.code != "IMWE" || g.revision != 0)
                throw KitError(
                    "$where: [boundless] is for Boundless Black 2 (engine black2, code IMWE, revision 0)",
                )
            return
        }
        // A cart that ndsSupported reports for this code and revision is refused.
        if (TelemetrySampler.ndsSupported(g.code, g.revision))
            throw KitError(
                "PokéDaisy already reads ${g.code} revision ${g.revision}: a kit " +
                    "can't change that cart (but for a Boundless Black 2 build, with [boundless])",
            )
    }

    /**
     * One game, read from a [game] or build table. A build inherits what it
     * doesn't name from [parent]; the second value is the game's `kind`, if named.
     */
    private fun readGame(g: Fields, parent: KitGame?): Pair<KitGame, String?> {
        // Engine comes from the table, else the parent. With neither, str throws its missing-key
        // error, since strOrNull already found no key.
        val engId = g.strOrNull("engine") ?: parent?.engine?.id ?: g.str("engine")
        val engine = KitEngine.entries.find { it.id == engId }
            ?: throw KitError(
                "The game's engine is firered or emerald (GBA), or " +
                    "heartgold, platinum, black or black2 (DS)",
            )
        // An absent revision takes the parent's value, which is null for [game]. A present one
        // must be a number, on a DS engine, within 0 to 255.
        val revision = when (val r = g.get("revision")) {
            null -> parent?.revision
            else -> {
                val n = (r as? KitValue.Num)?.value
                    ?: throw KitError("${g.where("revision")} should be a number")
                if (!engine.ds) throw KitError(
                    "${g.where("revision")} is a DS cart's (a GBA game is named by its hashes)",
                )
                if (n !in 0L..255L)
                    throw KitError("${g.where("revision")} is 0 to 255")
                n.toInt()
            }
        }
        // the largest ROM of the engine's console
        val maxRom = if (engine.ds) 0x20000000L else 0x2000000L
        val title = g.labelOrNull("title") ?: parent?.title ?: g.label("title")
        // Version is never inherited, so a build without one has none.
        val version = g.labelOrNull("version")
        // An inherited code is checked against CODE again, so the check covers it either way.
        val code = g.strOrNull("code") ?: parent?.code
        if (code != null && !code.matches(CODE))
            throw KitError("The game's code is 4 capitals or digits")
        // Lowercasing before toSet merges hashes that differ only in case into one entry.
        val sha1s = g.strs("sha1").map { it.lowercase() }.onEach {
            if (!it.matches(SHA1)) throw KitError("A sha1 is 40 hex digits")
        }.toSet()
        val crc32s = g.strs("crc32").map { it.lowercase() }.onEach {
            if (!it.matches(CRC)) throw KitError("A crc32 is 8 hex digits")
        }.toSet()
        val sizeList = g.nums("size")
        // Each size must lie between 0x100 and maxRom, which is 0x2000000 (32 MiB) for GBA and
        // 0x20000000 (512 MiB) for DS.
        if (sizeList.any { it !in 0x100L..maxRom })
            throw KitError("The game's size isn't a ${if (engine.ds) "DS" else "GBA"} ROM's")
        // A build inherits sizes only when it lists none; any listed size replaces the parent's
        // whole set.
        val sizes = sizeList.toSet().ifEmpty { parent?.sizes ?: emptySet() }
        // kind is read last, and reading it through get marks it as read so done accepts it.
        return KitGame(title, version, engine, code, sha1s, crc32s, sizes, revision) to
            g.strOrNull("kind")
    }

    /** A table's typed fields, recording which keys were read so [done] can refuse the rest. */
    private class Fields(val t: KitTomlTable, val name: String) {
        /**
         * Holds every key asked for, whether or not it was present.
         */
        val read = HashSet<String>()
        /**
         * Falls back to the table's own line when the key has none, as for a missing key; key id
         * in kit gives Line N: `kit.id`.
         */
        fun where(k: String): String =
            "Line ${t.lines[k] ?: t.line}: `${if (name.isEmpty()) "" else "$name."}$k`"
        /**
         * Used only for messages; it returns ? when the value isn't a number.
         */
        fun raw(k: String): String = (t.entries[k] as? KitValue.Num)?.raw ?: "?"
        /**
         * Every accessor goes through get, so a key counts as read even if its value then fails
         * the type check.
         */
        fun get(k: String): KitValue? { read.add(k); return t.entries[k] }
        fun num(k: String): Long = (get(k) as? KitValue.Num)?.value
            ?: throw KitError("${where(k)} should be a number")
        fun strOrNull(k: String): String? = get(k)?.let {
            (it as? KitValue.Str)?.value ?: throw KitError("${where(k)} should be a string")
        }
        fun str(k: String): String = strOrNull(k) ?: throw KitError("${where(k)} is missing")
        /**
         * The value is trimmed before the length check, so surrounding spaces are dropped and an
         * all-space value is refused.
         */
        fun labelOrNull(k: String): String? = strOrNull(k)?.trim()?.let {
            if (it.isEmpty() || it.length > 64)
                throw KitError("${where(k)} should be 1 to 64 characters")
            it
        }
        fun label(k: String): String = labelOrNull(k) ?: throw KitError("${where(k)} is missing")
        /**
         * A single string and an array of strings are both accepted, and a single string becomes a
         * one-item list.
         */
        fun strs(k: String): List<String> = when (val v = get(k)) {
            null -> emptyList()
            is KitValue.Str -> listOf(v.value)
            is KitValue.Arr -> v.items.map {
                (it as? KitValue.Str)?.value ?: throw KitError("${where(k)} should be strings")
            }
            else -> throw KitError("${where(k)} should be a string or a list of them")
        }
        /**
         * This works like strs for numbers, so size = 0x4000000 and size = [0x4000000] read alike.
         */
        fun nums(k: String): List<Long> = when (val v = get(k)) {
            null -> emptyList()
            is KitValue.Num -> listOf(v.value)
            is KitValue.Arr -> v.items.map {
                (it as? KitValue.Num)?.value ?: throw KitError("${where(k)} should be numbers")
            }
            else -> throw KitError("${where(k)} should be a number or a list of them")
        }
        /**
         * Reports the first key never passed to get, so it must run after all of a table's reads.
         */
        fun done() {
            t.entries.keys.find { it !in read }?.let { k -> throw KitError(
                "${where(k)} isn't something [$name] has",
            ) }
        }
    }

    /** The id prefix only a signed kit may carry. */
    const val OFFICIAL_PREFIX: String = "official."

}
