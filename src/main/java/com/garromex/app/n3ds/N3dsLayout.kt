package com.garromex.app.n3ds

/**
 * Where one 3DS game family (X/Y, OR/AS, S/M) keeps its data: archive paths and the file
 * indexes inside them.
 */
class N3dsLayout(
    val family: Family,
    val artDir: String,
    private val textArchives: Map<Int, Int>,
    private val textPrefix: String,

    val speciesFile: Int,
    val movesFile: Int,
    val itemsFile: Int,
    val abilitiesFile: Int,
    val naturesFile: Int,
    val typesFile: Int,
    val placesFile: Int,

    val movesPath: String,
    val movesPacked: Boolean,

    val personalPath: String,

    val zonesPath: String,
    val zoneRecordsFile: Int,
    val zoneRecord: Int,
    val zonePlaceMask: Int,

    val iconPath: String,
    val iconsGen7: Boolean,

    val maxSpecies: Int,
) {
    /**
     * Fixed per family rather than derived from [itemsFile].
     */
    val itemDescriptionsFile: Int
        get() = when (family) {
            Family.XY -> 99
            Family.ORAS -> 117
            Family.SM -> 35
        }
    val categoriesFile: Int get() = if (family == Family.SM) 116 else 2
    val moveDescriptionsFile: Int
        get() = if (family == Family.SM) movesFile - 1 else movesFile + 2

    val dexTextFile: Int get() = if (family == Family.SM) 119 else 6

    /**
     * Two archives after the moves archive; for X/Y "a/2/1/2" becomes "a/2/1/4".
     */
    val levelUpPath: String get() = archiveAfter(movesPath, 2)

    /**
     * Three archives after the moves archive; for S/M "a/0/1/1" becomes "a/0/1/4".
     */
    val evolutionPath: String get() = archiveAfter(movesPath, 3)
    val evolutionRecord: Int get() = if (family == Family.SM) 8 else 6

    /** The archive [n] places after [path]: its digits read as one number, plus [n],
     *  written back as "a/x/y/z". */
    private fun archiveAfter(path: String, n: Int): String {
        // Digits are read as one base-ten number, so carries work: "a/0/1/9" plus 2 is 21, padded
        // to "021", giving "a/0/2/1". Numbers over 999 give four parts.
        val number = path.filter { it.isDigit() }.toInt() + n
        return "a/" + number.toString().padStart(3, '0').toCharArray().joinToString("/")
    }

    /** The text archive for a language. A language missing from the map uses the archive
     *  of language 2. */
    fun textArchive(language: Int): String =
        textPrefix + (textArchives[language] ?: textArchives.getValue(2))

    /** The icon index for a species and form in this family's icon table, or null when
     *  the table has none. */
    fun iconIndex(species: Int, form: Int, female: Boolean): Int? = when (family) {
        // Each family reads its own table; none falls back to another family's table.
        Family.XY -> Gen6IconTable.index(species, form, female)
        Family.ORAS -> OrasIconTable.index(species, form, female)
        Family.SM -> SmIconTable.index(species, form, female)
    }

    /**
     * Fixed per family and not derived from [iconPath].
     */
    val itemIconPath: String get() = when (family) {
        Family.XY -> "a/0/9/4"
        Family.ORAS -> "a/0/9/2"
        Family.SM -> "a/0/6/1"
    }

    /** The asset path of an item icon, by index. */
    fun itemIconAsset(index: Int): String = "$artDir/items/$index.png"

    /** The asset path of a pokemon icon, by index. */
    fun iconAsset(index: Int): String = "$artDir/icons/$index.png"

    enum class Family { XY, ORAS, SM }

    companion object {
        /**
         * No map has language 6, so [textArchive] gives it language 2's archive, "a/0/7/4" here.
         * Every map must keep key 2 or that fallback throws.
         */
        val XY = N3dsLayout(
            family = Family.XY,
            artDir = "n3ds/pokemonx",
            textArchives = mapOf(1 to 3, 2 to 4, 3 to 5, 4 to 6, 5 to 7, 7 to 8, 8 to 9),
            textPrefix = "a/0/7/",
            speciesFile = 80, movesFile = 13, itemsFile = 96, abilitiesFile = 34,
            naturesFile = 47, typesFile = 17, placesFile = 72,
            movesPath = "a/2/1/2", movesPacked = false,
            personalPath = "a/2/1/8",
            zonesPath = "a/0/1/2", zoneRecordsFile = -1, zoneRecord = 56, zonePlaceMask = 0x1FF,
            iconPath = "a/0/9/3", iconsGen7 = false,
            maxSpecies = 721,
        )
        val ORAS = N3dsLayout(
            family = Family.ORAS,
            artDir = "n3ds/oras",
            textArchives = mapOf(1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 6, 7 to 7, 8 to 8),
            textPrefix = "a/0/7/",
            speciesFile = 98, movesFile = 14, itemsFile = 114, abilitiesFile = 37,
            naturesFile = 51, typesFile = 18, placesFile = 90,
            movesPath = "a/1/8/9", movesPacked = true,
            personalPath = "a/1/9/5",
            zonesPath = "a/0/1/3", zoneRecordsFile = -2, zoneRecord = 56, zonePlaceMask = 0x1FF,
            iconPath = "a/0/9/1", iconsGen7 = false,
            maxSpecies = 721,
        )
        val SM = N3dsLayout(
            family = Family.SM,
            artDir = "n3ds/sm",
            textArchives = mapOf(1 to 1, 2 to 2, 3 to 3, 4 to 4, 5 to 5, 7 to 6, 8 to 7),
            textPrefix = "a/0/3/",
            speciesFile = 55, movesFile = 113, itemsFile = 36, abilitiesFile = 96,
            naturesFile = 87, typesFile = 107, placesFile = 67,
            movesPath = "a/0/1/1", movesPacked = true,
            personalPath = "a/0/1/7",
            zonesPath = "a/0/7/7", zoneRecordsFile = 0, zoneRecord = 84, zonePlaceMask = 0xFFFF,
            iconPath = "a/0/6/2", iconsGen7 = true,
            maxSpecies = 807,
        )

        /** The layout for a title id; any title not listed gets X/Y. */
        fun forTitle(titleId: Long): N3dsLayout = when (titleId) {
            // Two title ids per family; anything else, including an unknown title, falls through
            // to X/Y.
            0x000400000011C400L, 0x000400000011C500L -> ORAS
            0x0004000000164800L, 0x0004000000175E00L -> SM
            else -> XY
        }
    }
}
