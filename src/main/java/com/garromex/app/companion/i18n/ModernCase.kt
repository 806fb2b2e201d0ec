package com.garromex.app.companion.i18n

import kotlin.text.MatchResult

/**
 * Turns all-caps interface text into sentence or title case, keeping names,
 * acronyms and shipped labels in their usual form. Japanese, Korean and Chinese
 * text is left alone.
 */
object ModernCase {

    /** Words that always keep their capitals. */
    private val KEEP = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    /** Words that keep their capitals in German. */
    private val GERMAN_KEEP = setOf("", "")

    /**
     * Fixed spellings for names. A key is also matched as the start of a longer
     * word when a non-letter follows it.
     */
    private val NAMES = mapOf(
        "" to "Pok\u00e9Daisy",
        "GARROMEX" to "GarroMex",
        "" to "Pok\u00e9mon",
        "" to "Pok\u00e9dex",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "ROMS" to "",
        "" to "",
        "" to "Pok\u00e9Nav",
        "" to "Pok\u00e9Gear",
        "" to "Pok\u00e9Mart",
        "RETROACHIEVEMENTS" to "RetroAchievements",
        "SCREENSCRAPER" to "ScreenScraper",
        "STEAMGRIDDB" to "SteamGridDB",
        "DISCORD" to "Discord",
        "ANDROID" to "Android",
        "" to "",
        "KEYS.BIN" to "keys.bin",
        "" to "",
        "NINTENDO" to "Nintendo",
        "" to "",
        "MELONDS" to "melonDS",
        "DSPERATE" to "DSperate",
        "BANANADS" to "BananaDS",
        "AZAHAR" to "Azahar",
        "DOLPHIN" to "Dolphin",
        "RETROARCH" to "RetroArch",
        "GAMESHARK" to "GameShark",
        "CODEBREAKER" to "CodeBreaker",
        "" to "",
        "" to "",
        "SCALEFX" to "ScaleFX",
        "GITHUB" to "",
        "GOOGLE" to "Google",
        "" to "",
        "PATREON" to "Patreon",
        "FIRERED" to "FireRed",
        "LEAFGREEN" to "LeafGreen",
        "HEARTGOLD" to "HeartGold",
        "SOULSILVER" to "SoulSilver",
        "THOR" to "Thor",
        "BLUETOOTH" to "Bluetooth",
        "" to "",
        "NUZLOCKE" to "Nuzlocke",
        "RAOFFLINEPROXY" to "RAOfflineProxy",
        "DELTA" to "Delta",
        "" to "",
    )

    /** German words that stay lowercase inside a heading and inside compounds. */
    private val GERMAN_SMALL = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
    )

    /** Parts of a German compound that stay lowercase after the first part. */
    private val GERMAN_SMALL_PARTS = setOf("", "")

    /** Inner parts of a French compound that stay lowercase. */
    private val FRENCH_SMALL_PARTS = setOf("", "", "", "", "", "", "", "", "", "", "")

    /** English words that stay lowercase inside a title. */
    private val ENGLISH_SMALL = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "",
    )

    private val labels = HashMap<AppLanguage, Set<String>>()
    private val templates = HashMap<AppLanguage, List<Regex>>()
    private val results = HashMap<AppLanguage, HashMap<String, String>>()

    /** Words after which a lone "A" names a button and stays upper case. */
    private val BUTTON_WORDS = setOf("TURBO", "BUTTON", "PRESS", "HOLD", "", "AND", "+", "/")

    /** Words after which a closing lone "A" is read as an article. */
    private val ARTICLE_BEFORE = setOf(
        "PICK", "ADD", "CREATE", "SEND", "CHOOSE", "MAKE", "USE", "FIND",
        "START", "RUN", "TAKE", "GIVE",
    )

    /** Every shipped label in [language]. */
    private fun labelsOf(language: AppLanguage): Set<String> = labels.getOrPut(language) {
        if (language == AppLanguage.EN) {
            translations.keys.mapTo(HashSet()) { it.substringBefore('|') }
        } else {
            translations.values.mapNotNullTo(HashSet()) { it.of(language) }
        }
    }

    /**
     * Patterns built from the shipped sentences in [language] that contain
     * placeholders; each placeholder becomes a capture group.
     */
    private fun templatesOf(language: AppLanguage): List<Regex> = templates.getOrPut(language) {
        val shipped = if (language == AppLanguage.EN) {
            translations.keys.map { it.substringBefore('|') }
        } else {
            translations.values.mapNotNull { it.of(language) }
        }
        val hole = runCatching { Regex("") }.getOrNull() ?: return@getOrPut emptyList()
        shipped.filter { '{' in it && it.any(Char::isLetter) }.mapNotNull { pattern ->
            val words = hole.split(pattern)
            // A sentence made of placeholders only gives no pattern.
            if (words.all(String::isEmpty)) null
            else runCatching { Regex(words.joinToString("") { Regex.escape(it) }) }.getOrNull()
        }
    }

    fun of(text: String, language: AppLanguage = L10n.language): String {
        val memo = results.getOrPut(language) { HashMap() }
        memo[text]?.let { return it }
        if (memo.size > 4000) memo.clear()
        val result = work(text, language)
        memo[text] = result
        return result
    }

    private fun work(text: String, language: AppLanguage): String {
        if (language == AppLanguage.JA || language == AppLanguage.KO || language == AppLanguage.ZH ||
            text in labelsOf(language)
        ) {
            return plain(text, language)
        }
        // Text that fills in a shipped sentence is cased as that sentence, with its values cased apart.
        val shipped = templatesOf(language).firstNotNullOfOrNull { it.matchEntire(text) }
            ?: return plain(text, language)
        return filled(text, shipped, language)
    }

    /**
     * Cases [text] as a shipped label, then cases each captured value as a title
     * and puts it back when its length is unchanged.
     */
    private fun filled(text: String, match: MatchResult, language: AppLanguage): String {
        val frame = plain(text, language, forceLabel = true)
        if (frame.length != text.length) return frame
        val result = StringBuilder(frame)
        for (slot in match.groups.drop(1)) {
            val span = slot?.range ?: continue
            val value = text.substring(span)
            val folded = plain(value, language, forceTitle = true)
            if (folded.length != value.length) continue
            result.replace(span.first, span.last + 1, folded)
        }
        return result.toString()
    }

    /**
     * Lowers text with at least two capitals and fewer than one lowercase letter
     * per four capitals, word by word.
     */
    private fun plain(text: String, language: AppLanguage, forceLabel: Boolean = false, forceTitle: Boolean = false): String {
        if (language == AppLanguage.JA || language == AppLanguage.KO || language == AppLanguage.ZH) return text
        val lowers = text.count { it.isLowerCase() && it != '\u00e9' }
        val capitals = text.count { it.isUpperCase() }
        if (capitals < 2 || lowers * 4 >= capitals) return text

        // Title case unless the text is a shipped label.
        val known = forceTitle || (!forceLabel && text !in labelsOf(language))

        val sentence = StringBuilder(text.length)
        var openOfSentence = true
        var lastWord: String? = null
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (!isWordChar(c)) {
                sentence.append(c)
                // A dot after a word with lowercase letters does not start a new sentence.
                val begins = c == '.' && !(lastWord?.any { it.isLowerCase() } ?: false)
                if (begins || c == '!' || c == '?') openOfSentence = true
                i++
                continue
            }
            var end = i
            while (end < text.length && isWordChar(text[end])) end++
            // Dots between word characters stay inside the word.
            while (end < text.length - 1 && text[end] == '.' && isWordChar(text[end + 1])) {
                end++
                while (end < text.length && isWordChar(text[end])) end++
            }

            val piece = text.substring(i, end)
            sentence.append(word(piece, openOfSentence, known, lastWord, language, end >= text.length))
            openOfSentence = false
            lastWord = piece
            i = end
        }
        return sentence.toString()
    }

    private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '\'' || c == '-' || c == '\u2019'

    /** Cases one word; words that already have lowercase letters are left as they are. */
    private fun word(w: String, first: Boolean, title: Boolean, previous: String?, language: AppLanguage, atEnd: Boolean): String {
        if (w.any { it.isLowerCase() && it != '\u00e9' }) return w
        NAMES[w]?.let { return it }
        if ('-' in w && (title || language == AppLanguage.DE)) return hyphenated(w, language)

        // A name followed by a non-letter keeps its spelling; the rest is lowered.
        val glued = NAMES.entries.firstOrNull { (key, _) ->
            w.length > key.length && w.startsWith(key) && !w[key.length].isLetter()
        }
        if (glued != null) return glued.value + w.substring(glued.key.length).lowercase()

        if (!keeps(w, previous, atEnd) && !(language == AppLanguage.DE && w in GERMAN_KEEP)) {
            val folded = w.lowercase()
            return when {
                first -> folded.capitalised()
                title && language == AppLanguage.EN && folded in ENGLISH_SMALL -> folded
                (!title && language != AppLanguage.DE) || (language == AppLanguage.DE && folded in GERMAN_SMALL) ->
                    if (language == AppLanguage.EN && folded == "") "" else folded
                else -> folded.capitalised()
            }
        }
        return w
    }

    /**
     * Cases each part of a compound as a title word, except small inner parts in
     * German and French.
     */
    private fun hyphenated(w: String, language: AppLanguage): String {
        val parts = w.split(*charArrayOf())
        return parts.mapIndexed { n, part ->
            val folded = part.lowercase()
            if (part.isEmpty()) ""
            else if (language == AppLanguage.DE && n > 0 && folded in GERMAN_SMALL_PARTS) folded
            else if (language == AppLanguage.DE && n in 1 until parts.lastIndex && folded in GERMAN_SMALL) folded
            else if (language == AppLanguage.FR && n in 1 until parts.lastIndex && folded in FRENCH_SMALL_PARTS) folded
            else word(part, first = true, title = true, previous = null, language, atEnd = false)
        }.joinToString("-")
    }

    /**
     * Whether an all-caps word stays as it is: words with digits, dotted
     * abbreviations, kept words, a lone letter other than "I" (a lone "A" only
     * as a button name) and short words that pass the letter check.
     */
    private fun keeps(w: String, previous: String?, atEnd: Boolean): Boolean {
        if (w.any { it.isDigit() }) return true
        if ('.' in w && w.split(*charArrayOf()).all { it.length <= 1 }) return true
        if (w in KEEP) return true
        val letters = w.filter { it.isLetter() }
        return when {
            letters.length == 1 -> letters[0] != 'I' && (letters[0] != 'A' ||
                previous in BUTTON_WORDS ||
                (atEnd && previous != null && previous !in ARTICLE_BEFORE))
            else -> letters.length in 2..4 && letters.none { it in "" }
        }
    }

    private fun String.capitalised() = replaceFirstChar { it.uppercaseChar() }
}
