package com.garromex.app.companion.ui

import com.garromex.app.companion.data.DexSort

/**
 * The rows a dex screen shows: [all] narrowed by [filter], [type], [letter] and, under the
 * HELD filter only, [held].
 *
 * Type and letter matches count only for seen rows. When [sort] names a stat, only seen rows
 * that carry that stat are kept, ordered by it highest first and then by number; otherwise
 * the rows keep their original order.
 */
fun xyDexList(
    all: List<XyDexRow>,
    filter: XyDexFilter,
    type: String?,
    sort: DexSort,
    held: Set<Int>? = null,
    letter: Char? = null,
): List<XyDexRow> {
    val stat = sort.stat
    // Under HELD, a null held set narrows nothing. An unseen row fails any type, letter or stat
    // condition, since each one requires seen.
    val rows =
        all.filter { row ->
            filter.shows(row) &&
                (filter != XyDexFilter.HELD || held == null || row.species in held) &&
                (type == null || row.seen && type in row.types) &&
                (letter == null || row.seen && xyInitial(row.name) == letter) &&
                (stat == null || row.seen && stat < row.stats.size)
        }
    return if (stat != null) {
        // Indexing by stat cannot go out of range, because the filter kept only rows whose stats
        // reach that index. Equal stats fall back to ascending number.
        rows.sortedWith(compareByDescending<XyDexRow> { it.stats[stat] }.thenBy { it.number })
    } else {
        // With no stat, the rows keep the order of all.
        rows
    }
}

/**
 * The initial a row is grouped by: the first letter or digit of [name], upper-cased, or null
 * when the name has none. Leading punctuation is skipped.
 */
fun xyInitial(name: String): Char? = name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()

/**
 * The letters the name list can group under: the distinct initials of seen rows, sorted.
 */
fun xyDexLetters(all: List<XyDexRow>): List<Char> =
    all.filter { it.seen }.mapNotNull { row -> xyInitial(row.name) }.distinct().sorted()

/**
 * The types the type filter can offer: every type a seen row carries, once each, in the
 * order the rows list them.
 */
fun xyDexTypes(all: List<XyDexRow>): List<String> =
    all.filter { it.seen }.flatMap { it.types }.distinct()

/**
 * The sort options a list gets: the full set when any row carries at least six stats,
 * otherwise sorting by number only.
 */
fun xyDexSorts(all: List<XyDexRow>): List<DexSort> =
    if (all.any { it.stats.size >= 6 }) DexSort.offered(false) else listOf(DexSort.NUMBER)
