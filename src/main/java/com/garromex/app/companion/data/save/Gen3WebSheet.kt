/*
 * Serializes one save layout and one Gen3Rules into a single JSON string for the offline page.
 * build writes a top-level object holding the version, an optional title, a "format" object of
 * layout offsets and flags, and a "rules" object of species, experience-curve, ability, move,
 * item, type-name and trade-evolution tables. badgeFlag, hiddenPower and usedTypeNames supply
 * derived entries. Each per-id rules lookup is wrapped in runCatching, so one that throws becomes
 * null, zero, empty or a default instead of aborting. All output goes through the private Json
 * writer, whose calls must nest exactly as the JSON text does.
 */
package com.garromex.app.companion.data.save

import com.garromex.app.companion.data.typeNames

/**
 * Builds the JSON sheet for the offline web page: a save layout's format
 * constants together with the tables read from its rules.
 */
object Gen3WebSheet {

    /** Sheet version, written as `v`. Bump on any change to the shape below. */
    const val VERSION = 2

    /** Highest item id exported in the items table. */
    private const val MAX_ITEM = 1023

    /**
     * The lowercased enum constant name is used both for the layout's pocket list and for each
     * item's pocket, so the two always match.
     */
    private fun pocketName(p: BagPocket): String = p.name.lowercase()

    /** Badge flag exported for the layout; null when none can be derived. */
    fun badgeFlag(f: Gen3SaveFormat): Int? = when {
        // The first matching branch wins: a layout with party offset 0x38 gets 0x820 whatever its
        // other fields. For the last case, a nationalFlag of 0x840 gives 0x811; at 0x2F or below,
        // the result is null and is written as JSON null.
        f.partyOff == 0x38 -> 0x820
        f === Gen3SaveFormat.RUBY_SAPPHIRE -> 0x807
        f.nationalFlag > 0x2F -> f.nationalFlag - 0x2F
        else -> null
    }

    /** True when the ROM rules' type names match the canonical type names
     *  (first four letters, upper-cased) for types 1..17, type 9 excepted. */
    fun hiddenPower(rules: Gen3Rules): Boolean {
        // Only RomGen3Rules can yield true; any other rules type returns false.
        if (rules !is RomGen3Rules) return false
        val own = rules.typeNames ?: return false
        val canon = typeNames
        // The ROM name's prefix is not upper-cased, so it must already be upper case. Own "FIRE"
        // against canonical "Fire" matches, but "Fire" would not. A missing entry on either side
        // fails the whole check.
        return (1..17).filter { it != 9 }.all { n ->
            val ownPrefix = own[n]?.take(4)
            ownPrefix != null && ownPrefix == canon[n]?.uppercase()?.take(4)
        }
    }

    /** The rules' type-name table trimmed to ids no higher than the largest
     *  type used by any species or move. */
    fun usedTypeNames(rules: Gen3Rules): Map<Int, String> {
        val all = rules.typeNames ?: return emptyMap()
        // Starting at -1 means that if no species or move yields a type, no non-negative id passes
        // the filter.
        var maxId = -1
        // The egg id itself is excluded; a species whose types lookup throws is skipped by
        // continue.
        for (s in 1 until rules.eggSpecies) {
            for (t in runCatching { rules.types(s) }.getOrNull() ?: continue) maxId = maxOf(maxId, t)
        }
        val lastMove = rules.lastMove
        // A lastMove below 1 skips the move scan entirely.
        if (lastMove >= 1) for (m in 1..lastMove) {
            runCatching { rules.moveType(m) }.getOrNull()?.let { maxId = maxOf(maxId, it) }
        }
        return all.filterKeys { it <= maxId }
    }

    fun build(
        format: Gen3SaveFormat,
        rules: Gen3Rules,
        title: String? = null,
    ): String {
        val j = Json()
        j.obj {
            field("v", VERSION)
            if (title != null) field("title", title)
            key("format"); j.obj {
                field("id", format.name)
                field("label", format.label)
                field("sb2", format.saveBlock2Size)
                field("sb1", format.saveBlock1Size)
                field("storage", format.storageSize)
                field("partyCount", format.partyCountOff)
                field("party", format.partyOff)
                field("money", format.moneyOff)
                field("key", format.encryptionKeyOff)
                field("coins", format.coinsOff)
                field("flags", format.flagsOff)
                field("vars", format.varsOff)
                field("seen1", format.seen1Off)
                field("seen2", format.seen2Off)
                field("nationalMagicOff", format.nationalMagicOff)
                field("nationalMagic", format.nationalMagic)
                field("nationalVar", format.nationalVar)
                field("nationalVarValue", format.nationalVarValue)
                field("nationalFlag", format.nationalFlag)
                field("linkRsFlag", format.linkRsFlag)
                field("kanto", format.kanto)
                field("stackMax", format.stackMax)
                field("blockLead", format.blockLead)
                field("dexOwnedSb1", format.dexOwnedSb1Off)
                field("dexSeenSb1", format.dexSeenSb1Off)
                field("boxes", format.boxes)
                field("cfru", format.cfru)
                field("cfruLite", format.cfruLite)
                field("signature", format.signature)
                field("badgeFlag", badgeFlag(format))
                key("pockets"); j.arr {
                    for (pl in format.pockets) j.arr {
                        value(pocketName(pl.pocket)); value(pl.off); value(pl.slots)
                    }
                }
            }
            key("rules"); j.obj {
                field("family", rules.family)
                field("egg", rules.eggSpecies)
                field("lastMove", rules.lastMove)
                field("nationalCount", rules.nationalCount)
                field("hiddenAbilityBit", rules.hiddenAbilityBit)
                field("plainRecords", rules.plainRecords)
                field("packedRecords", rules.packedRecords)
                field("abilityFromPersonality", rules.abilityFromPersonality)
                field("unown", rules.unown)
                field("shedinja", rules.shedinja)
                // Identical experience curves are shared: species refer to them by index.
                val tables = ArrayList<List<Long>>()
                // Keys compare by list contents, so species with equal curves share one index. If
                // species 1 and 4 have the same 101 values, both get index 0 and only one table is
                // written.
                val tableIds = HashMap<List<Long>, Int>()
                val abilityPool = linkedSetOf<Int>()
                j.key("species"); j.arr {
                    val eggMax = rules.eggSpecies
                    // The array runs over ids 0..eggSpecies inclusive, so an entry's position
                    // equals its species id. Id 0 and unnamed species become null placeholders to
                    // keep positions aligned.
                    if (eggMax >= 0) for (s in 0..eggMax) {
                        val name = runCatching { rules.speciesName(s) }.getOrNull()
                        if (s == 0 || name == null) { j.nil(); continue }
                        // 101 values for levels 0..100; level 0 is forced to 0, and a failing
                        // lookup also gives 0.
                        val exp = (0..100).map { lv ->
                            if (lv == 0) 0L else runCatching { rules.expForLevel(s, lv) }.getOrDefault(0L)
                        }
                        val curve = tableIds.getOrPut(exp) { tables.add(exp); tables.size - 1 }
                        val abs = runCatching { rules.abilities(s) }.getOrDefault(emptyList())
                        abilityPool.addAll(abs)
                        // Tuple order: name, national dex number (0 if unknown), gender ratio (255
                        // on failure), curve index, abilities, six base stats (zeros on failure),
                        // regional-dex flag as 1/0, then [type1, type2] or null.
                        j.arr {
                            value(name)
                            value(runCatching { rules.nationalDex(s) }.getOrNull() ?: 0)
                            value(runCatching { rules.genderRatio(s) }.getOrDefault(255))
                            value(curve)
                            j.arr { abs.forEach { value(it) } }
                            j.arr { runCatching { rules.baseStats(s) }.getOrDefault(IntArray(6)).forEach { value(it) } }
                            value(if (runCatching { rules.inRegionalDex(s) }.getOrDefault(false)) 1 else 0)
                            val types = runCatching { rules.types(s) }.getOrNull()
                            if (types == null) j.nil() else j.arr { value(types[0]); value(types[1]) }
                        }
                    }
                }
                j.key("expTables"); j.arr { tables.forEach { t -> j.arr { t.forEach { value(it) } } } }
                // Only abilities seen on some species are named, keyed by id in ascending order; a
                // failed name lookup writes an empty string.
                j.key("abilityNames"); j.obj {
                    abilityPool.sorted().forEach { id ->
                        field(id.toString(), runCatching { rules.abilityName(id) }.getOrDefault(""))
                    }
                }
                j.key("moves"); j.arr {
                    val lastMove = rules.lastMove
                    // As with species, the position equals the move id, and move 0 is always null.
                    if (lastMove >= 0) for (m in 0..lastMove) {
                        val nm = if (m == 0) null else runCatching { rules.moveName(m) }.getOrNull()
                        if (nm == null) j.nil() else j.arr {
                            value(nm)
                            value(runCatching { rules.basePp(m) }.getOrDefault(0))
                            // A failing type lookup writes null here rather than a number.
                            value(runCatching { rules.moveType(m) }.getOrNull())
                        }
                    }
                }
                j.key("items"); j.obj {
                    // Unlike species and moves, items form a sparse object keyed by id string;
                    // unknown or blank names are left out.
                    for (it in 1..MAX_ITEM) {
                        val nm = runCatching { rules.itemName(it) }.getOrNull() ?: continue
                        if (nm.isBlank()) continue
                        key(it.toString())
                        j.arr {
                            value(nm)
                            val pocket = runCatching { rules.pocketOf(it) }.getOrNull()
                            if (pocket == null) j.nil() else value(pocketName(pocket))
                            // Bitmask: 1 for mail, 2 for HM. For example, an HM that is not mail
                            // gives 2, and both give 3.
                            value(
                                (if (runCatching { rules.isMail(it) }.getOrDefault(false)) 1 else 0) or
                                    (if (runCatching { rules.isHm(it) }.getOrDefault(false)) 2 else 0),
                            )
                            // 0 stands for no TM/HM move or a failed lookup.
                            value(runCatching { rules.tmHmMove(it) }.getOrNull() ?: 0)
                        }
                    }
                }
                j.key("typeNames"); j.obj {
                    usedTypeNames(rules).forEach { (id, nm) -> field(id.toString(), nm) }
                }
                field("hiddenPower", hiddenPower(rules))
                // Rules without their own table fall back to the stock trade evolutions.
                key("tradeEvolutions"); j.arr {
                    for (t in rules.tradeEvolutions ?: tradeEvolutions)
                        // Each entry is written as [species, item, into].
                        j.arr { value(t.species); value(t.item); value(t.into) }
                }
            }
        }
        return j.toString()
    }

    /** Minimal JSON writer: commas tracked per container so nesting is
     *  right by construction. Strings escape quotes, backslashes and control
     *  characters; values may be Int/Long/Boolean/String/null. */
    private class Json {
        private val sb = StringBuilder()
        /**
         * One flag per open container, true until its first element is written; it decides whether
         * a comma is needed.
         */
        private val first = ArrayList<Boolean>()
        /**
         * Set by key so that the value right after it gets no comma.
         */
        private var afterKey = false

        /**
         * A value after a key takes no comma, and a top-level value takes none either. The first
         * element of a container clears its flag, and later ones get a leading comma. So arr {
         * value(1); value(2) } gives [1,2].
         */
        private fun sep() {
            if (afterKey) { afterKey = false; return }
            if (first.isEmpty()) return
            if (first.last()) first[first.lastIndex] = false else sb.append(',')
        }

        /**
         * The flag is pushed before body and popped after it, so body must only emit this
         * container's contents. Because obj and arr call sep first, a container placed after a key
         * or beside siblings gets correct punctuation.
         */
        fun obj(body: Json.() -> Unit) { sep(); sb.append('{'); first.add(true); body(); first.removeAt(first.lastIndex); sb.append('}') }
        fun arr(body: Json.() -> Unit) { sep(); sb.append('['); first.add(true); body(); first.removeAt(first.lastIndex); sb.append(']') }
        fun key(k: String) { sep(); str(k); sb.append(':'); afterKey = true }
        fun field(k: String, v: Any?) { key(k); value(v) }
        /**
         * Only null, String, Boolean, Int and Long are accepted; anything else, such as a Double,
         * throws IllegalStateException.
         */
        fun value(v: Any?) {
            when (v) {
                null -> { sep(); sb.append("null") }
                is String -> { sep(); str(v) }
                is Boolean, is Int, is Long -> { sep(); sb.append(v.toString()) }
                else -> error("no JSON for ${v::class}")
            }
        }
        fun nil() = value(null)
        private fun str(s: String) {
            sb.append('"')
            for (c in s) when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c.code < 0x20 -> sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> sb.append(c)
            }
            sb.append('"')
        }
        override fun toString() = sb.toString()
    }
}
