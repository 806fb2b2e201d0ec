package com.garromex.app.companion.data

/**
 * ANY shows under either setting and ONLY shows only when the game is randomized. Any other tag
 * shows only when it is not.
 */
private fun Randomized.shows(randomized: Boolean): Boolean =
    this == Randomized.ANY || (this == Randomized.ONLY) == randomized

/**
 * The pages of [g] as they apply to a game with the given randomizer setting:
 * sections and entries tagged for the other setting are dropped, and so are
 * sections and pages left empty by that.
 */
fun shownPages(g: GameGuide, randomized: Boolean): List<GuidePage> =
    g.pages.map { p ->
        p.copy(
            sections = p.sections
                .filter { it.randomized.shows(randomized) }
                .map { s ->
                    s.copy(entries = s.entries.filter { it.randomized.shows(randomized) })
                }
                .filter { it.entries.isNotEmpty() },
        )
    }.filter { it.sections.isNotEmpty() }

/**
 * Which guide covers the running game: the one the live tables name, if any,
 * otherwise one picked by game kind. Null when no guide fits, including builds
 * that are hacks or variants of the base game.
 */
fun guideId(game: GameKind?, live: GuideTables?): GuideId? {
    // A guide named by the live tables wins over the game-kind mapping below, even where that
    // mapping would give null for a hack.
    live?.guide?.let { return it }

    return when (game) {
        GameKind.FIRERED -> GuideId.FIRERED
        // When the running Emerald hack matches hackTextEpsilonEmerald, no guide is picked by
        // kind, so the vanilla Emerald guide is never shown for it.
        GameKind.EMERALD -> if (runningEmeraldHack == hackTextEpsilonEmerald)
            null else GuideId.EMERALD
        GameKind.POLISHED_CRYSTAL -> GuideId.POLISHED_CRYSTAL
        GameKind.YELLOW -> GuideId.YELLOW
        // When gen1Shin is set, Red and Blue get no guide by kind.
        GameKind.RED -> if (gen1Shin) null else GuideId.RED
        GameKind.BLUE -> if (gen1Shin) null else GuideId.BLUE
        GameKind.GREEN_JP -> GuideId.GREEN
        GameKind.CRYSTAL -> GuideId.CRYSTAL
        GameKind.YELLOW_LEGACY -> GuideId.YELLOW_LEGACY
        GameKind.CRYSTAL_LEGACY -> GuideId.CRYSTAL_LEGACY
        // The vanilla guides don't apply to hacks running on these games.
        GameKind.PLATINUM -> if (renegadePlatinum || diamondPearl)
            null else GuideId.PLATINUM
        GameKind.HEARTGOLD -> if (originHeartGold || heartfeltGold || sacredGold)
            null else GuideId.HEARTGOLD
        GameKind.SOULSILVER -> if (sacredGold) null else GuideId.SOULSILVER
        GameKind.BLACK -> GuideId.BLACK
        GameKind.WHITE -> GuideId.WHITE
        GameKind.BLACK2 -> if (black2Redux || boundlessBlack2)
            null else GuideId.BLACK2
        GameKind.WHITE2 -> if (black2Redux) null else GuideId.WHITE2
        else -> null
    }
}

/**
 * The guide for [id], narrowed to its randomized or plain view when [randomized]
 * is known, or the whole guide when it is null.
 */
fun gameGuide(id: GuideId?, randomized: Boolean? = gameRandomized): GameGuide? =
    wholeGuide(id)?.let {
        // Null keeps every section and entry, whichever setting they are tagged for.
        when (randomized) {
            null -> it
            true -> it.randomizedView
            false -> it.plain
        }
    }

/**
 * This when has no else, so each new GuideId must get a branch here or the build fails.
 */
private fun wholeGuide(id: GuideId?): GameGuide? = when (id) {
    null -> null
    GuideId.FIRERED -> GUIDE_FIRERED
    GuideId.LEAFGREEN -> GUIDE_LEAFGREEN
    GuideId.EMERALD -> GUIDE_EMERALD
    GuideId.RUBY -> GUIDE_RUBY
    GuideId.SAPPHIRE -> GUIDE_SAPPHIRE
    GuideId.HEART_AND_SOUL -> GUIDE_HEART_AND_SOUL
    GuideId.UNBOUND -> GUIDE_UNBOUND
    GuideId.RADICAL_RED -> GUIDE_RADICAL_RED
    GuideId.ODYSSEY -> GUIDE_ODYSSEY
    GuideId.GAIA -> GUIDE_GAIA
    // All Amethyst ids share one guide. The same holds for the Monomyth and Recharged Yellow ids.
    GuideId.AMETHYST, GuideId.AMETHYST_V141, GuideId.AMETHYST_V143 -> GUIDE_AMETHYST
    GuideId.CELIA -> GUIDE_CELIA
    GuideId.GLAZED -> GUIDE_GLAZED
    GuideId.IMPERIUM -> GUIDE_IMPERIUM
    GuideId.QUETZAL -> GUIDE_QUETZAL
    // Unlike the shared-guide ids, this id maps to a guide of its own.
    GuideId.QUETZAL_V084 -> GUIDE_QUETZAL_V084
    GuideId.LAZARUS -> GUIDE_LAZARUS
    GuideId.SEAGLASS -> GUIDE_SEAGLASS
    GuideId.TMT2 -> GUIDE_TMT2
    GuideId.SOULGOLD -> GUIDE_SOULGOLD
    GuideId.ORANGE_ISLANDS -> GUIDE_ORANGE_ISLANDS
    GuideId.ULTRA_VIOLET -> GUIDE_ULTRA_VIOLET
    GuideId.ROCKET_EDITION -> GUIDE_ROCKET_EDITION
    GuideId.ASH_GRAY -> GUIDE_ASH_GRAY
    GuideId.GHOST_GREY -> GUIDE_GHOST_GREY
    GuideId.LETS_GO -> GUIDE_LETS_GO
    GuideId.ELITE_REDUX -> GUIDE_ELITE_REDUX
    GuideId.TEAM_ROCKET -> GUIDE_TEAM_ROCKET
    GuideId.WISHES -> GUIDE_WISHES
    GuideId.CLOVER -> GUIDE_CLOVER
    GuideId.FRLG_PLUS -> GUIDE_FRLG_PLUS
    GuideId.ELYSIUM -> GUIDE_ELYSIUM
    GuideId.DREAMSTONE -> GUIDE_DREAMSTONE
    GuideId.MONOMYTH, GuideId.MONOMYTH_V1_2 -> GUIDE_MONOMYTH
    GuideId.EPSILON_EMERALD -> GUIDE_EPSILON_EMERALD
    GuideId.SWORD_SHIELD -> GUIDE_SWORD_SHIELD
    GuideId.GS_CHRONICLES -> GUIDE_GS_CHRONICLES
    GuideId.RECHARGED_YELLOW, GuideId.RECHARGED_YELLOW_V180,
    GuideId.RECHARGED_YELLOW_V190, GuideId.RECHARGED_YELLOW_V194 -> GUIDE_RECHARGED_YELLOW
    GuideId.MARIOMON -> GUIDE_MARIOMON
    GuideId.RECHARGED_EMERALD -> GUIDE_RECHARGED_EMERALD
    GuideId.EMERALD_LEGACY -> GUIDE_EMERALD_LEGACY
    GuideId.POLISHED_CRYSTAL -> GUIDE_POLISHED_CRYSTAL
    GuideId.PLATINUM -> GUIDE_PLATINUM
    GuideId.HEARTGOLD -> GUIDE_HEARTGOLD
    GuideId.SOULSILVER -> GUIDE_SOULSILVER
    GuideId.BLACK -> GUIDE_BLACK
    GuideId.WHITE -> GUIDE_WHITE
    GuideId.BLACK2 -> GUIDE_BLACK2
    GuideId.WHITE2 -> GUIDE_WHITE2
    GuideId.YELLOW -> GUIDE_YELLOW
    GuideId.RED -> GUIDE_RED
    GuideId.BLUE -> GUIDE_BLUE
    GuideId.GREEN -> GUIDE_GREEN
    GuideId.CRYSTAL -> GUIDE_CRYSTAL
    GuideId.YELLOW_LEGACY -> GUIDE_YELLOW_LEGACY
    GuideId.CRYSTAL_LEGACY -> GUIDE_CRYSTAL_LEGACY
}

/** A page with the given sections. */
fun page(title: String, vararg sections: GuideSection): GuidePage =
    GuidePage(title, sections.toList())

/** A section shown whatever the randomizer setting. */
fun section(heading: String, vararg entries: GuideEntry): GuideSection =
    GuideSection(heading, entries.toList())

/**
 * A section tagged for one setting; shownPages drops it, and any page left empty by that, under
 * the other setting.
 */
fun section(heading: String, randomized: Randomized, vararg entries: GuideEntry): GuideSection =
    GuideSection(heading, entries.toList(), randomized = randomized)

/** One line of a guide section. */
fun entry(
    title: String,
    answer: String,
    hint: String? = null,
    have: Have? = null,
    areas: List<String> = emptyList(),
    randomized: Randomized = Randomized.ANY,
): GuideEntry = GuideEntry(title, answer, hint, have = have, areas = areas, randomized = randomized)
