package com.garromex.app.companion.data

import com.garromex.app.companion.i18n.stripAccents
import java.util.Locale

private const val GEN1_STAT_COUNT = 5
private const val HANGUL_FIRST = 0xAC00
private const val HANGUL_LAST = 0xD7A3
private const val LATIN_END = 0x0250

/**
 * The orders the Dex list offers: by number, or by one base stat, highest first. [stat] is the
 * stat's place in a dex entry's six stats (HP, ATTACK, DEFENSE, SP. ATK, SP. DEF, SPEED); a Game
 * Boy dex's entries hold [GEN1_STAT_COUNT] (HP, ATTACK, DEFENSE, SPEED, SPECIAL), so it offers no
 * SP. ATK or SP. DEF order. [label] is the English name, translated where shown.
 */
enum class DexSort(val label: String, val stat: Int?) {
    NUMBER("NUMBER", null),
    HP("HP", 0),
    ATTACK("ATTACK", 1),
    DEFENSE("DEFENSE", 2),
    SP_ATK("SP. ATK", 3),
    SP_DEF("SP. DEF", 4),
    SPEED("SPEED", 5);

    /** Whether a dex offers this order; a Game Boy dex ([gen1]) has no split special stats. */
    fun isOffered(gen1: Boolean): Boolean = !gen1 || (this != SP_ATK && this != SP_DEF)

    /** This order's key in an entry's [stats]; null for NUMBER or a list without the stat. */
    fun value(stats: List<Int>): Int? {
        val at = stat ?: return null
        return stats.getOrNull(if (this == SPEED && stats.size == GEN1_STAT_COUNT) 3 else at)
    }

    companion object {
        /** The orders a dex offers, NUMBER first. */
        fun offered(gen1: Boolean): List<DexSort> = entries.filter { it.isOffered(gen1) }
    }
}

// A mon's own types; 255 marks an empty type slot and is dropped.
private fun ownTypes(type1: Int, type2: Int): List<Int> =
    listOf(type1, type2).filter { it != 255 }.distinct()

fun matchesType(type1: Int, type2: Int, type: Int, relation: TypeRelation): Boolean =
    when (relation) {
        TypeRelation.IS -> ownTypes(type1, type2).contains(type)
        // One of the mon's own types hits [type] super-effectively.
        TypeRelation.HITS -> ownTypes(type1, type2)
            .any { typeMultiplierPct(it, type, 255) > 100 }
        // (attacking type, defender type1, defender type2).
        TypeRelation.RESISTS -> typeMultiplierPct(type, type1, type2) < 100
    }

// Descending by sort key; ties keep input order, missing keys sort last.
// statsOf -> null = no sort key. Pure.
fun sortDex(
    nationals: List<Int>,
    sort: DexSort,
    statsOf: (Int) -> List<Int>?,
): List<Int> {
    // Number order returns the input list itself, unsorted.
    if (sort == DexSort.NUMBER) return nationals
    // Int.MIN_VALUE is below every other key, so under a descending sort the missing keys come
    // after every real one.
    val key = { nat: Int -> statsOf(nat)?.let { sort.value(it) } ?: Int.MIN_VALUE }
    return nationals.withIndex()
        .sortedWith(compareByDescending<IndexedValue<Int>> { key(it.value) }.thenBy { it.index })
        .map { it.value }
}

// Accents stripped, uppercased, whitespace removed.
fun foldDexName(name: String): String =
    buildString(name.length) {
        for (ch in name) {
            if (ch.isWhitespace()) continue
            // Hangul syllables are kept as they are.
            if (ch.code in HANGUL_FIRST..HANGUL_LAST) append(ch)
            else append(stripAccents(ch.toString()).uppercase(Locale.ROOT))
        }
    }

// nameOf returns null for entries without a name; those never match.
fun filterDexByName(
    nationals: List<Int>,
    query: String,
    nameOf: (Int) -> String?,
): List<Int> {
    val q = foldDexName(query)
    // A query of only whitespace also folds to empty and keeps the whole list.
    if (q.isEmpty()) return nationals
    // A null name gives null here, and "== true" turns that into no match.
    return nationals.filter { nat -> nameOf(nat)?.let { foldDexName(it).contains(q) } == true }
}

// Keys for the search grid: the full A-Z row when any folded name uses a
// Latin capital, then every other folded character, sorted. Pure.
fun dexNameKeys(names: Collection<String>): List<Char> {
    val present = names.flatMap { foldDexName(it).toList() }.toSet()
    val letters = if (present.any { it in 'A'..'Z' }) ('A'..'Z').toList() else emptyList()
    val extra = present.filter { it !in 'A'..'Z' }.sorted()
    return letters + extra
}

// False when any key is a letter from U+0250 onward, which the grid can't show.
fun dexNameKeysFitGrid(keys: Collection<Char>): Boolean =
    keys.all { !it.isLetter() || it.code < LATIN_END }

// Folded characters that can follow the query in some name: the keys that
// still narrow the matches. Pure.
fun dexNameNextKeys(names: Collection<String>, query: String): Set<Char> {
    // An empty or all-whitespace query folds to "", which matches at every index, so every folded
    // character of every name is returned.
    val q = foldDexName(query)
    val out = HashSet<Char>()
    for (name in names) {
        val folded = foldDexName(name)
        var i = folded.indexOf(q)
        // Stops at a match that ends the name, since no key follows it, and searching again from i
        // + 1 also finds overlapping matches. For "ABAB" and query "AB", i = 0 adds 'A' and i = 2
        // ends the loop.
        while (i >= 0 && q.length + i < folded.length) {
            out.add(folded[q.length + i])
            i = folded.indexOf(q, i + 1)
        }
    }
    return out
}
