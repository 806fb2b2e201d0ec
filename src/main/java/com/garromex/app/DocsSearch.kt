/*
 * Builds a search index once, when the object is created, and answers ranked queries from it with
 * no further changes to shared state. The init block splits each manual page into sections at
 * level-2 headings. It turns every section into a Record of per-field stemmed terms, counts
 * document frequencies into df, and normalizes the synonym keys. search() expands the query into
 * one group of alternatives per term and scores every record against those groups. It keeps only
 * the records that match the most groups, orders them by score, and builds a highlighted snippet
 * for each result.
 */
package com.garromex.app

import com.garromex.app.companion.i18n.stripAccents
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToLong

/**
 * On-device search over the Docs manual: query expansion through a synonyms map,
 * typo-tolerant fuzzy matching, per-field boosts, idf, coverage-aware scoring,
 * and deterministic ranking. No ML, no network.
 */
class DocsSearch(manual: DocsApi.Manual) {
    /**
     * marks index into snippet, including its leading ellipsis; score is the ranking total rounded
     * to three decimals.
     */
    class Hit(
        val page: String,
        val anchor: String?,      // null = page-level result
        val heading: String?,
        val pageTitle: String,
        val score: Double,
        val snippet: String,
        val marks: List<IntRange>,
    )

    /** Ranks the records that match the most query terms, best score first. */
    fun search(query: String, limit: Int = 8): List<Hit> {
        /**
         * One group per query term: the term at weight 1.0 plus its synonyms at 0.8; empty when
         * every word is a stop word.
         */
        val groups = expand(query)
        if (groups.isEmpty()) return emptyList()
        val idfBase = records.size.toDouble()

        /**
         * Tokens missing from df count as frequency 1; e.g. 100 records, token in 4 gives ln(1 +
         * 25) ≈ 3.26. It is applied to the record's matched token, so a fuzzy match takes that
         * word's rarity.
         */
        fun idf(token: String) = ln(1 + idfBase / (df[token] ?: 1))

        class Scored(val r: Record, var total: Double, val matched: Int)

        val scored = ArrayList<Scored>()
        for (rec in records) {
            var matched = 0
            var total = 0.0
            for (group in groups) {
                var best = 0.0
                // Only the strongest alternative/field pair counts, so each group adds at most one
                // value per record.
                for (alt in group) for ((field, boost) in FIELDS) {
                    var hits = 0
                    var bestTerm = 0.0
                    var bestTok: String? = null
                    for (tok in rec.fields.getValue(field)) {
                        val s = matchScore(alt.t, tok)
                        if (s > 0) hits++
                        if (s > bestTerm) { bestTerm = s; bestTok = tok }
                    }
                    if (bestTerm == 0.0) continue
                    // hits - 1 is capped at 4, so repetition multiplies by at most 1.6; e.g. title
                    // boost 6, exact match, idf 2, 3 hits gives 6 * 2 * 1.3 = 15.6.
                    best = maxOf(best, boost * alt.w * bestTerm * idf(bestTok!!) * (1 + minOf(hits - 1, 4) * 0.15))
                }
                if (best > 0) matched++
                total += best
            }
            if (matched == 0) continue

            // Boost records whose title is covered by the query.
            val tokens = rec.fields.getValue("title").toSet()
            var titleHits = 0
            // Counts distinct title tokens matched by any alternative; 2 of 4 covered multiplies
            // the total by 1.3.
            for (t in tokens) if (groups.any { g -> g.any { matchScore(it.t, t) > 0 } }) titleHits++
            if (tokens.isNotEmpty()) total *= 1 + titleHits.toDouble() / tokens.size * 0.6
            // Page-level records get a 5% lift over their sections.
            if (rec.anchor == null) total *= 1.05

            scored.add(Scored(rec, total, matched))
        }

        /**
         * Records matching fewer groups than the best one are dropped, however high their score.
         */
        val level = scored.maxOfOrNull { it.matched } ?: return emptyList()
        /**
         * Ties on score fall back to page plus anchor, so equal results always come out in the
         * same order.
         */
        val pool = scored.filter { it.matched == level }.sortedWith(
            compareByDescending<Scored> { it.total }.thenBy { it.r.page + (it.r.anchor ?: "") }
        )

        return pool.take(limit).map { s ->
            val (snip, marks) = snippet(s.r.body, groups)
            // Rounded to 3 decimal places for stable output.
            Hit(s.r.page, s.r.anchor, s.r.heading, s.r.pageTitle,
                ((s.total * 1000).roundToLong()) / 1000.0, snip, marks)
        }
    }

    companion object {
        // ── Tokenizing ─────────────────────────────────────────────────────────

        fun words(text: String): List<String> =
            stripAccents(text).lowercase().split(SPLIT).filter { it.isNotEmpty() }

        /** Small deterministic suffix stemmer. */
        fun stem(w: String): String = when {
            // Rules are tried in order, and the length guards keep short words whole: "flies"
            // becomes "fly", "ring" stays, "class" keeps its "ss".
            w.length > 4 && w.endsWith("ies") -> w.dropLast(3) + "y"
            w.length > 5 && w.endsWith("ing") -> w.dropLast(3)
            w.length > 4 && w.endsWith("ed")  -> w.dropLast(2)
            w.length > 3 && w.endsWith("s")
                && !w.endsWith("ss")          -> w.dropLast(1)
            else -> w
        }

        /**
         * Stop words are removed before stemming, so the list matches unstemmed words.
         */
        fun terms(text: String): List<String> =
            words(text).filter { it !in STOP }.map { stem(it) }

        /** Edit distance with adjacent transpositions; gives up with max + 1 once every row exceeds max. */
        fun distance(a: String, b: String, max: Int): Int {
            // Returns max + 1 rather than an exact distance whenever the length gap alone already
            // exceeds max.
            if (abs(a.length - b.length) > max) return max + 1
            val dp = Array(a.length + 1) { i -> IntArray(b.length + 1).also { it[0] = i } }
            for (j in 1..b.length) dp[0][j] = j
            for (i in 1..a.length) {
                var rowMin = Int.MAX_VALUE
                for (j in 1..b.length) {
                    val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                    var d = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
                    if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
                        d = minOf(d, dp[i - 2][j - 2] + 1) // transposition
                    dp[i][j] = d; rowMin = minOf(rowMin, d)
                }
                // Once a whole row exceeds max, the result is reported as max + 1; callers only
                // compare it against max.
                if (rowMin > max) return max + 1
            }
            return dp[a.length][b.length]
        }

        // ── Internals ──────────────────────────────────────────────────────────

        private val FIELDS = listOf(
            "title" to 6.0, "keywords" to 4.0, "context" to 1.5, "summary" to 2.0, "text" to 1.0,
        )
        private val WORD = Regex("[A-Za-z0-9À-ɏ]+")
        /**
         * Applied after lowercasing and accent stripping, so any remaining character outside a-z
         * and 0-9 separates words.
         */
        private val SPLIT = Regex("[^a-z0-9]+")
        private val STOP = setOf(
            "a", "an", "the", "to", "of", "in", "on", "at", "and", "or", "is", "it", "its",
            "how", "do", "does", "i", "me", "my", "what", "can", "for", "with", "you", "your",
            "be", "are", "from", "by", "this", "that", "there", "when",
        )
    }

    // ── Indexing ────────────────────────────────────────────────────────────────

    internal class Record(
        val page: String, val anchor: String?, val heading: String?,
        val pageTitle: String, val body: String, val fields: Map<String, List<String>>,
    )

    private class Section(val anchor: String?, val heading: String?, val text: String)

    /**
     * Each token counts once per record, whichever fields it appears in.
     */
    private val df = HashMap<String, Int>()
    private val records: List<Record>
    private val synonyms: Map<String, List<String>>

    init {
        val recs = ArrayList<Record>()
        for (page in manual.pages) {
            for (sec in sectionsOf(page)) {
                // The section before the first h2 has no heading, so its title field uses the page
                // title.
                val anchorHeading = sec.heading ?: page.title
                // Keywords and summary go only to the page-level record, while anchored sections
                // carry the page title as weaker context.
                val fields = mapOf(
                    "title" to terms(anchorHeading),
                    "keywords" to if (sec.anchor == null) page.keywords.flatMap { terms(it) } else emptyList(),
                    "context" to if (sec.anchor != null) terms(page.title) else emptyList(),
                    "summary" to if (sec.anchor == null) terms(page.summary) else emptyList(),
                    "text" to terms(sec.text),
                )
                recs.add(Record(page.slug, sec.anchor, sec.heading, page.title, sec.text, fields))
            }
        }
        records = recs
        // Document frequency: number of records containing each token.
        for (rec in records) for (tok in rec.fields.values.flatten().toSet()) df[tok] = (df[tok] ?: 0) + 1
        /**
         * Keys pass through terms() like the query, so they can be looked up by a stemmed query term.
         */
        synonyms = manual.synonyms.entries.associate { (phrase, alts) ->
            terms(phrase).joinToString(" ") to alts.flatMap { terms(it) }
        }
    }

    /** Text blocks grouped by the h2 that starts them (anchor null before the first). */
    private fun sectionsOf(page: DocsApi.Page): List<Section> {
        class Acc(val anchor: String?, val heading: String?) {
            val text = mutableListOf<String>()
        }

        fun plain(spans: List<DocsApi.Span>) = spans.joinToString("") { it.text }

        // This first accumulator collects content before any h2 and is kept even when empty, so
        // each page yields one page-level record.
        val sections = mutableListOf(Acc(null, null))
        var current = sections[0]
        fun walk(blocks: List<DocsApi.Block>) {
            for (block in blocks) when (block) {
                is DocsApi.Block.Heading -> if (block.level == 2) {
                    // Only level-2 headings open a section; other heading levels become text of
                    // the current one.
                    current = Acc(block.id, block.text); sections.add(current)
                } else current.text.add(block.text)
                is DocsApi.Block.Paragraph -> current.text.add(plain(block.spans))
                is DocsApi.Block.Bullets -> for (item in block.items) walk(item)
                is DocsApi.Block.Note -> walk(block.blocks)
                is DocsApi.Block.Table ->
                    for (row in listOf(block.head) + block.rows)
                        // The header row is indexed as an ordinary line of text, cells joined by
                        // spaces.
                        current.text.add(row.joinToString(" ") { plain(it) })
                is DocsApi.Block.Image -> current.text.add(block.caption ?: block.alt)
                DocsApi.Block.Rule -> {}
            }
        }
        walk(page.blocks)
        return sections.map { Section(it.anchor, it.heading, it.text.joinToString(" ")) }
    }

    /**
     * Exact matches score 1.0, and a prefix of at least 2 characters scores 0.75 (e.g. "instal" in
     * "installation"). Otherwise fuzzy matching allows 1 edit for queries of 4–7 characters and 2
     * edits for 8 or more; shorter queries never match fuzzily.
     */
    private fun matchScore(q: String, t: String): Double = when {
        q == t -> 1.0
        q.length >= 2 && t.startsWith(q) -> 0.75
        else -> {
            val d = when { q.length >= 8 -> 2; q.length >= 4 -> 1; else -> 0 }
            if (d > 0 && distance(q, t, d) <= d) 0.5 else 0.0
        }
    }

    private fun expand(query: String): List<List<Alt>> = terms(query).map { term ->
        listOf(Alt(term, 1.0)) + (synonyms[term] ?: emptyList()).map { Alt(it, 0.8) }
    }

    // ── Snippets ────────────────────────────────────────────────────────────────

    /** A window of the body around the first matching word, with the ranges of the matching words inside it. */
    private fun snippet(body: String, groups: List<List<Alt>>, size: Int = 160): Pair<String, List<IntRange>> {
        if (body.isEmpty()) return "" to emptyList()
        val qterms = groups.flatten().map { it.t }
        // Start and end (exclusive) of every body word that matches a query term.
        val hits = WORD.findAll(body).mapNotNull { m ->
            val t = stem(words(m.value).firstOrNull() ?: "")
            if (t.isNotEmpty() && qterms.any { matchScore(it, t) > 0 }) m.range.first to m.range.last + 1 else null
        }.toList()
        // Without any hit the window starts at the beginning of the body.
        val firstStart = hits.firstOrNull()?.first ?: 0

        // Starts about a third of the window before the first hit, then moves past the next space
        // if that space lies before the hit. For example, a hit at 300 with size 160 gives lo =
        // 247.
        var lo = maxOf(0, firstStart - size / 3)
        if (lo > 0) body.indexOf(' ', lo).let { if (it in 0 until firstStart) lo = it + 1 }
        var hi = minOf(body.length, lo + size)
        // Trims the end back to a word boundary, but only if that keeps the first hit's start
        // inside.
        if (hi < body.length) body.lastIndexOf(' ', hi).let { if (it > firstStart) hi = it }

        val lead = if (lo > 0) "…" else ""
        val window = buildString {
            append(lead)
            append(body, lo, hi)
            if (hi < body.length) append('…')
        }
        val marks = hits
            .filter { (start, end) -> start >= lo && end <= hi }
            .map { (start, end) -> (start - lo + lead.length) until (end - lo + lead.length) }
        return window to marks
    }

    /**
     * t is the normalized term and w its weight in scoring.
     */
    private class Alt(val t: String, val w: Double)
}
