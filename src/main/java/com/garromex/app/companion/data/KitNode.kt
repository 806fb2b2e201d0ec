package com.garromex.app.companion.data

import com.garromex.app.companion.kits.KitError
import com.garromex.app.companion.kits.KitTomlDoc
import com.garromex.app.companion.kits.KitTomlTable
import com.garromex.app.companion.kits.KitValue

/** A required kit-config field, or a [KitError] naming what's missing. */
internal fun <T : Any> kitRequired(v: T?, name: String): T =
    v ?: throw KitError("`$name` must be set (the kit's config has no base)")

/**
 * For a field with no value to pass. The message matches kitRequired's.
 */
internal fun kitMissing(name: String): Nothing =
    throw KitError("`$name` must be set (the kit's config has no base)")

/** A value the app has no meaning for — fail, naming the field and the
 *  value it was given. */
internal fun kitUnknown(field: String, name: String): Nothing =
    throw KitError("`$field` can't be ${name.take(60)}: the app has no value by that name")

/**
 * One TOML table's worth of typed reads. Each getter falls back to a default when the key is
 * absent, and a `{ ref = "..." }` (or `{ kotlin = "..." }`) table names a value through `refs`
 * instead of writing it out.
 *
 * Reads are tracked, so [unread] lists every key nothing asked for.
 */
@Suppress("UNCHECKED_CAST")
class KitNode(
    private val doc: KitTomlDoc,
    private val table: KitTomlTable,
    val path: String,
    /** Whether the records under this one build on the default they are handed. */
    private val inherit: Boolean = false,
) {
    private val read = HashSet<String>()
    private val children = ArrayList<KitNode>()

    /** What this record's body declared as `base`, without descending. */
    internal fun baseName(): String? {
        // Marked read even when absent, like any key asked for.
        read.add("base")
        val value = table.entries["base"] ?: return null
        if (value !is KitValue.Str) fail("base", "should name a record")
        return value.value
    }

    /** This table's name and those of every record read under it. */
    fun tablesRead(): List<String> = listOf(table.name) + children.flatMap { it.tablesRead() }

    /** Every key, here and under records read from here, that nothing read. */
    fun unread(): List<String> =
        table.entries.keys.filter { it !in read }.map { "$path.$it" } + children.flatMap { it.unread() }

    /**
     * Falls back to the table's own line when the key has no line of its own.
     */
    private fun fail(name: String, what: String): Nothing =
        throw KitError("Line ${table.lines[name] ?: table.line}: `$path.$name` $what")

    /**
     * The key counts as read even when absent.
     */
    private fun get(name: String): KitValue? {
        read.add(name)
        return table.entries[name]
    }

    /**
     * Checking for a key does not count as reading it.
     */
    fun has(name: String) = table.entries.containsKey(name)

    /** A `{ ref = "..." }` or `{ kotlin = "..." }` table resolved through [refs]; null for anything else. */
    private fun <T> named(name: String, v: KitValue, refs: ((String) -> T)?): T? {
        if (v !is KitValue.Inline) return null
        val keys = v.entries.keys
        // Only an inline table with exactly one key, `ref` or `kotlin`, is a name; any other
        // inline table returns null so the caller can try its own forms.
        if (keys != setOf("ref") && keys != setOf("kotlin")) return null
        val key = (v.entries.values.single() as? KitValue.Str)?.value
            ?: fail(name, "names a value with a string")
        // The form is recognised before [refs] is checked, so a getter that can't name values
        // fails instead of misreading the table.
        if (refs == null) fail(name, "can't name a value")
        return refs(key)
    }

    /** A `{ from = config, field = ... }` table read out of a stock config; `field` defaults to the key. */
    private fun from(name: String, v: KitValue): Any? {
        if (v !is KitValue.Inline || !v.entries.containsKey("from")) return null
        // `from` stands alone or with `field`; any other key beside it fails.
        if (v.entries.keys != setOf("from") && v.entries.keys != setOf("from", "field")) {
            fail(name, "takes from (and field) only")
        }
        val config = (v.entries["from"] as? KitValue.Str)?.value ?: fail(name, "from names a config")
        val field = (v.entries["field"] as? KitValue.Str)?.value ?: name
        val base = kitBaseConfig(config) ?: fail(name, "from: no config $config")
        return kitConfigField(base, field)
    }

    private fun num(name: String, v: KitValue): Long =
        (v as? KitValue.Num)?.value ?: fail(name, "should be a number")

    /** [n] as an unsigned 32-bit checksum. */
    private fun crc32(name: String, n: Long): Long {
        // Accepts 0 through 0xFFFFFFFF; 0x100000000 and any negative number fail.
        if (n < 0L || n >= 0x100000000L) fail(name, "isn't a CRC32 (${n.toString(16)})")
        return n
    }

    /** [n] within the span a plain number may take. */
    private fun inRange(name: String, n: Long): Long {
        // From -0x10000 inclusive to 0xE010000 exclusive, which fits in an Int, so the toInt calls
        // after it keep the value unchanged.
        if (n < -0x10000L || n >= 0xE010000L) fail(name, "is out of range (${n.toString(16)})")
        return n
    }

    fun <T> long_(name: String, def: T, refs: ((String) -> Long)?): T {
        val value = get(name) ?: return def
        from(name, value)?.let {
            // The field must already be a Long; an Int field fails here. The value is not
            // range-checked.
            return ((it as? Long) ?: fail(name, "from: that field isn't a number")) as T
        }
        named(name, value, refs)?.let { return it as T }
        // CRC keys skip the plain span, so they may reach 0xFFFFFFFF.
        if (KitValueRules.isCrc(name)) return crc32(name, num(name, value)) as T
        return inRange(name, num(name, value)) as T
    }

    fun <T> int_(name: String, def: T, refs: ((String) -> Int)?): T {
        val value = get(name) ?: return def
        from(name, value)?.let {
            // The field must already be an Int; a Long field fails here.
            return ((it as? Int) ?: fail(name, "from: that field isn't a number")) as T
        }
        named(name, value, refs)?.let { return it as T }
        return inRange(name, num(name, value)).toInt() as T
    }

    fun <T> bool(name: String, def: T, refs: ((String) -> Boolean)?): T {
        val value = get(name) ?: return def
        named(name, value, refs)?.let { return it as T }
        return ((value as? KitValue.Bool)?.value ?: fail(name, "should be true or false")) as T
    }

    fun <T> char_(name: String, def: T, refs: ((String) -> Char)?): T {
        val value = get(name) ?: return def
        named(name, value, refs)?.let { return it as T }
        val s = (value as? KitValue.Str)?.value ?: fail(name, "should be one letter")
        if (s.length != 1) fail(name, "should be one letter")
        return s[0] as T
    }

    fun <T> string(name: String, def: T, refs: ((String) -> String)?): T {
        val value = get(name) ?: return def
        named(name, value, refs)?.let { return it as T }
        return ((value as? KitValue.Str)?.value ?: fail(name, "should be a string")) as T
    }

    fun intOrNull(name: String, def: Int?, refs: ((String) -> Int)?): Int? {
        val value = get(name) ?: return def
        // `none` is checked before any other form, so in these getters the string "none" always
        // means null and never a value.
        if (value == NONE) return null
        named(name, value, refs)?.let { return it }
        return inRange(name, num(name, value)).toInt()
    }

    fun longOrNull(name: String, def: Long?, refs: ((String) -> Long)?): Long? {
        val value = get(name) ?: return def
        if (value == NONE) return null
        named(name, value, refs)?.let { return it }
        return inRange(name, num(name, value))
    }

    fun stringOrNull(name: String, def: String?, refs: ((String) -> String)?): String? {
        val value = get(name) ?: return def
        if (value == NONE) return null
        named(name, value, refs)?.let { return it }
        return (value as? KitValue.Str)?.value ?: fail(name, "should be a string")
    }

    fun intRangeOrNull(name: String, def: IntRange?, refs: ((String) -> IntRange)?): IntRange? {
        val value = get(name) ?: return def
        if (value == NONE) return null
        named(name, value, refs)?.let { return it }
        val items = (value as? KitValue.Arr)?.items ?: fail(name, "should be [first, last]")
        if (items.size != 2) fail(name, "should be [first, last]")
        val ends = items.map { inRange(name, num(name, it)).toInt() }
        // No order is enforced: [5, 3] gives an empty range.
        return IntRange(ends[0], ends[1])
    }

    fun itemDescsOrNull(name: String, def: ItemDescTable?, refs: ((String) -> ItemDescTable)?): ItemDescTable? {
        val value = get(name) ?: return def
        if (value == NONE) return null
        named(name, value, refs)?.let { return it }
        val inline = value as? KitValue.Inline ?: fail(name, "should be an inline table")
        return itemDescs(name, inline)
    }

    /** An item description table: a preset with base and count, or one spelled out, chained by `next`. */
    private fun itemDescs(name: String, t: KitValue.Inline): ItemDescTable {
        val known = setOf("preset", "base", "stride", "descOff", "idOff", "first", "count", "next")
        // Unknown keys fail before anything else is read.
        t.entries.keys.firstOrNull { it !in known }?.let { fail(name, "has no $it") }

        // A number, or a `{ ref = "..." }` naming one of the compiled-in offsets.
        fun n(key: String): Long? {
            val v = t.entries[key] ?: return null
            if (v is KitValue.Inline) {
                val ref = (v.entries["ref"] as? KitValue.Str)?.value
                    ?: fail(name, "$key names a value with ref")
                // A ref names a compiled-in offset and is not range-checked.
                return kitItemDescsRef(ref)
            }
            return inRange(name, num(name, v))
        }

        // Base is read before the preset check, so a preset without base fails with "needs base".
        val base = n("base") ?: fail(name, "needs base")
        // Without count the table has no upper bound.
        val count = n("count")?.toInt() ?: Int.MAX_VALUE
        val preset = (t.entries["preset"] as? KitValue.Str)?.value
        if (preset != null) {
            // A preset spells out the layout itself, so stride, offsets and next are rejected
            // beside it.
            if (t.entries.keys - setOf("preset", "base", "count") != emptySet<String>()) {
                fail(name, "with a preset takes base and count")
            }
            return when (preset) {
                "vanilla" -> vanillaItems(base, count)
                "japanese" -> japaneseItems(base, count)
                else -> fail(name, "has no preset $preset")
            }
        }
        val nextValue = t.entries["next"]
        var next: ItemDescTable? = null
        // `none` ends the chain just as leaving `next` out does. The next table is parsed before
        // this one's stride, so its errors surface first.
        if (nextValue != null && nextValue != NONE) {
            if (nextValue !is KitValue.Inline) fail(name, "next should be an inline table")
            next = itemDescs(name, nextValue)
        }
        val stride = n("stride")?.toInt() ?: fail(name, "needs stride")
        val descOff = n("descOff")?.toInt() ?: fail(name, "needs descOff")
        // Defaults come from a throwaway table, so they follow ItemDescTable's own defaults.
        val idOff = n("idOff")?.toInt() ?: ItemDescTable(0L, 0, 0).idOff
        val first = n("first")?.toInt() ?: ItemDescTable(0L, 0, 0).first
        return ItemDescTable(base, stride, descOff, idOff, first, count, next)
    }

    /** A list of numbers; [longs] also allows CRC32s under CRC keys, else each is kept to an Int. */
    private fun numbers(name: String, v: KitValue, longs: Boolean): List<Long> {
        val items = (v as? KitValue.Arr)?.items ?: fail(name, "should be a list of numbers")
        return items.map {
            val n = num(name, it)
            // The CRC check applies to each element of a list under a CRC key.
            if (longs && KitValueRules.isCrc(name)) crc32(name, n)
            else if (longs) inRange(name, n)
            else inRange(name, n).toInt().toLong()
        }
    }

    fun <T> longList(name: String, def: T, refs: ((String) -> List<Long>)?): T {
        val value = get(name) ?: return def
        named(name, value, refs)?.let { return it as T }
        return numbers(name, value, true) as T
    }

    fun <T> intList(name: String, def: T, refs: ((String) -> List<Int>)?): T {
        val value = get(name) ?: return def
        named(name, value, refs)?.let { return it as T }
        return numbers(name, value, false).map { it.toInt() } as T
    }

    fun <T> intSet(name: String, def: T, refs: ((String) -> Set<Int>)?): T {
        val value = get(name) ?: return def
        named(name, value, refs)?.let { return it as T }
        val list = numbers(name, value, false).map { it.toInt() }
        // Duplicates fail instead of merging: [1, 2, 1] is an error.
        if (list.toSet().size != list.size) fail(name, "lists a number twice")
        return list.toSet() as T
    }

    fun <T> longSet(name: String, def: T, refs: ((String) -> Set<Long>)?): T {
        val value = get(name) ?: return def
        named(name, value, refs)?.let { return it as T }
        val list = numbers(name, value, true)
        if (list.toSet().size != list.size) fail(name, "lists a number twice")
        return list.toSet() as T
    }

    fun <T> intMap(name: String, def: T, refs: ((String) -> Map<Int, Int>)?): T {
        val value = get(name) ?: return def
        named(name, value, refs)?.let { return it as T }
        val items = (value as? KitValue.Arr)?.items ?: fail(name, "should be [[key, value], ...]")
        // Entries keep the order they were written in.
        val map = LinkedHashMap<Int, Int>()
        for (item in items) {
            // Each item must itself be a list of exactly two numbers.
            val pair = numbers(name, item, false)
            if (pair.size != 2) fail(name, "should be [[key, value], ...]")
            // A key written twice fails instead of the later pair winning.
            if (map.containsKey(pair[0].toInt())) fail(name, "has a key twice")
            map[pair[0].toInt()] = pair[1].toInt()
        }
        return map as T
    }

    /** A value named by string through [refs]; `none` is null where [nullable] allows it. */
    fun <T> ref(name: String, def: T, nullable: Boolean, refs: ((String) -> T)?): T {
        val value = get(name) ?: return def
        if (value == NONE) {
            if (!nullable) fail(name, "can't be none")
            return null as T
        }
        named(name, value, refs)?.let { return it }
        val key = (value as? KitValue.Str)?.value ?: fail(name, "should name a value")
        if (refs == null) fail(name, "can't name a value")
        return refs(key)
    }

    /**
     * A record spelled out as its own `[table.name]` table, built by [build] from a child node,
     * the base that table names and the default when it builds on one. Without such a table the
     * key is read as a [ref].
     */
    fun <T> record(
        name: String,
        def: T,
        nullable: Boolean,
        refs: ((String) -> T)?,
        build: (KitNode, String?, T?) -> T,
    ): T {
        // With no `[table.name]` table, the key on this table is read the plain way, as a [ref].
        val child = doc.table("${table.name}.$name") ?: return ref(name, def, nullable, refs)
        // Set here and spelled out elsewhere is two sources for one value.
        if (table.entries.containsKey(name)) fail(name, "is set here and spelled out in [${child.name}]")
        read.add(name)
        // An inheriting parent makes every record below it inherit too; otherwise only a nested
        // path (one with a dot) that sets `base` builds on the default it is handed.
        val buildsFrom = if (inherit) true else '.' in path && table.entries.containsKey("base")
        val kid = KitNode(doc, child, "$path.$name", buildsFrom)
        children.add(kid)
        // Reading `base` through [baseName] marks it read in the child, so it is never listed by
        // [unread].
        return build(kid, kid.baseName(), if (buildsFrom) def else null)
    }

    private companion object {
        /** The value `"none"`, which clears a nullable key. */
        val NONE = KitValue.Str("none")
    }
}
