package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.companion.data.PokeType
import com.garromex.app.companion.data.RomRandomizer
import com.garromex.app.companion.data.typeLabel
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The state of the RANDOMIZE dialog: finding the ROMs to start from,
 * picking a style and options, and making the randomized ROM. The work
 * itself arrives as functions, and each ROM made is handed to [onAdded].
 */
class RomRandomizeFlow(
    /** Look for the ROMs to start from, reporting progress 0..1. */
    private val find: ((Float) -> Unit) -> List<Base>,
    /**
     * Randomize the base with the options and seed, reporting progress
     * 0..1. Throws [NotTheCart] if the copy is not the original cart's file.
     */
    private val make: (Base, RomRandomizer.Options, Long, (Float) -> Unit) -> Made,
    /** The settings used last time, encoded. */
    private val lastOptions: () -> String?,
    /** Remember the settings used this time. */
    private val saveLastOptions: (String) -> Unit,
    /** Called with each ROM made. */
    private val onAdded: (Made) -> Unit,
) {
    sealed class Step {
        class Looking(val progress: Float) : Step()
        data object NotFound : Step()
        class Ready(val bases: List<Base>) : Step()
        /**
         * -1 until the first progress report arrives.
         */
        class Making(val base: Base, val progress: Float = -1f) : Step()
        class Done(val made: Made) : Step()
        class Failed(val message: String) : Step()
    }

    /** Which page of the dialog is on screen. */
    enum class Page { GAME, GAME_LIST, STYLE, POKEMON, WILD, RULES, TRAINERS, ITEMS, EXTRAS, MOVES, READY }

    /** A cartridge family. */
    enum class Platform(val label: String) {
        DS(tk("NINTENDO DS")),
        GBA(tk("GBA")),
        GB(tk("GAME BOY")),
    }

    /** A ready-made set of settings, or the player's own. */
    enum class Style(val label: String, val blurb: String) {
        CLASSIC(tk("CLASSIC"),
            tk("New starters, wild Pok\u00e9mon by area and shuffled trainers.")),
        WILD_ONLY(tk("WILD ONLY"),
            tk("New starters and wild Pok\u00e9mon. Trainers keep their teams.")),
        CHAOS(tk("CHAOS"),
            tk("Everything shuffled: encounters, items, stats, abilities, moves and evolutions.")),
        LAST_TIME(tk("LAST TIME"), tk("The settings you used last time.")),
        CUSTOM(tk("CUSTOM"), tk("Pick each setting yourself.")),
    }

    /** The base is not the original cart's file. */
    class NotTheCart : Exception()

    /** A randomized ROM that was saved. */
    class Made(
        val path: String,
        val fileName: String,
        val folder: String,
        val label: String,
    )

    /** A ROM that can be randomized. */
    class Base(
        val id: String,
        /** What to call it. */
        val label: String,
        /** The game it is. */
        val game: String,
        val ds: Boolean = false,
        val gb: Boolean = false,
    ) {
        /**
         * ds wins when both flags are set; neither flag means GBA.
         */
        val platform: Platform
            get() = if (ds) Platform.DS else if (gb) Platform.GB else Platform.GBA
    }

    var step: Step? by mutableStateOf(null)
        internal set
    var page: Page by mutableStateOf(Page.GAME)
    /** The one platform of all the games found, or null when there are several. */
    var listPlatform: Platform? by mutableStateOf(null)
    /** The style picked, or null before one is. */
    var style: Style? by mutableStateOf(null)
    /**
     * Pages to return to with back, most recent last. The page on screen is not in it.
     */
    private val history = ArrayList<Page>()
    /**
     * Index into the Ready list, not a Base.
     */
    var base by mutableStateOf(0)
    var options by mutableStateOf(RomRandomizer.Options())
    /**
     * nextLong's upper bound is excluded, so seeds always have six digits, 100000 to 999999.
     */
    var seed by mutableStateOf(Random.nextLong(100_000, 1_000_000))
    /** Bumped on every close, so work from an earlier run no longer
     *  changes what the dialog shows. */
    private var run = 0
    private var work: Job? = null
    /**
     * find and make run on IO inside jobs from this scope, while every state change happens back
     * on Main.
     */
    private val ui = CoroutineScope(Dispatchers.Main)

    /** Look for the ROMs to start from. Does nothing while a ROM is being made. */
    fun start() {
        if (step is Step.Making) return
        // close runs before the tag is read, so this search gets a run number of its own.
        close()
        val tag = run
        step = Step.Looking(0f)
        // A post can land after the list has arrived. The Looking check keeps it from replacing
        // Ready or NotFound.
        val show = progress(tag) { n -> if (step is Step.Looking) step = Step.Looking(n) }
        work = ui.launch {
            val found = try {
                withContext(Dispatchers.IO) { find(show) }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled search ends the job instead of being read as no
                // ROMs found.
                throw e
            } catch (e: Exception) {
                // Any other failure of find shows as NotFound, not as an error.
                emptyList()
            }
            // A close or a new start may have outlived this search. Its result then changes
            // nothing.
            if (run != tag) return@launch
            // Games in ORDER's order, unknown ones last, then by label.
            val bases = found.sortedWith(
                compareBy({ ORDER.indexOf(it.game).let { i -> if (i < 0) ORDER.size else i } }, { it.label })
            )
            // Reset before step changes: base indexes the new sorted list, and a style or history
            // from an earlier search must not carry over.
            base = 0
            style = null
            history.clear()
            step = if (bases.isEmpty()) Step.NotFound else Step.Ready(bases)
            // firstPage also sets listPlatform. With no bases it gives GAME and sets listPlatform
            // to null.
            page = firstPage(bases)
        }
    }

    /** One game: start with its styles. Games of one platform: the list
     *  of them. Games of several platforms: the game page. */
    fun firstPage(bases: List<Base>): Page {
        val platforms = bases.map { it.platform }.distinct()
        // Null both when the games span platforms and when there are none.
        listPlatform = platforms.singleOrNull()
        return when {
            bases.size == 1 -> Page.STYLE
            platforms.size == 1 -> Page.GAME_LIST
            else -> Page.GAME
        }
    }

    fun forward(p: Page) {
        val again = history.lastIndexOf(p)
        // Going to a page already in history unwinds back to it instead of stacking it again. For
        // example, history [GAME, STYLE] on READY, then forward(GAME), leaves history empty.
        if (again >= 0) while (history.size > again) history.removeAt(history.size - 1)
        else history.add(page)
        page = p
    }

    /** Go to the page before, or close the dialog if there is none. */
    fun back() {
        // Pages are walked back only while Ready. Otherwise Back closes, which does nothing while
        // Making.
        if (step is Step.Ready && history.isNotEmpty()) page = history.removeAt(history.size - 1)
        else dismiss()
    }

    /** A game was chosen: back to READY if a style was picked and READY
     *  was already seen, else on to the styles. */
    fun pickGame(index: Int) {
        base = index
        // READY in history means the player has already reached READY; forward then unwinds
        // history back to it.
        forward(if (style != null && history.contains(Page.READY)) Page.READY else Page.STYLE)
    }

    /** A style was chosen: fill the options with what it means and go to
     *  READY. Custom leaves the options as they are and starts the tabs. */
    fun pickStyle(s: Style) {
        style = s
        when (s) {
            Style.CUSTOM -> forward(Page.POKEMON)
            Style.LAST_TIME -> {
                // A saved line that no longer decodes gives the default options rather than
                // failing.
                options = decode(lastOptions()) ?: RomRandomizer.Options()
                forward(Page.READY)
            }
            else -> {
                options = optionsOf(s)
                forward(Page.READY)
            }
        }
    }

    /** The styles that can be used at all: last time needs one to have
     *  been used. */
    fun styles(): List<Style> = Style.entries.filter { it != Style.LAST_TIME || decode(lastOptions()) != null }

    /** The options on screen, without those this ROM can't take. */
    fun optionsFor(b: Base): RomRandomizer.Options = options.copy(
        fieldItems = options.fieldItems && takesFieldItems(b),
        trainerItems = options.trainerItems && takesHeldItems(b),
        // A type that is not one of this game's cannot be asked for.
        monotype = options.monotype?.takeIf { it in typesFor(b) },
    )

    /** Make the randomized ROM from the chosen base, with the options on screen. */
    fun make() {
        // Works only from a ready list. A press while looking, making or after an error does
        // nothing.
        val current = step as? Step.Ready ?: return
        // base is an index into the sorted list; an out-of-range index does nothing.
        val b = current.bases.getOrNull(base) ?: return
        val applied = optionsFor(b)
        // Captured now so that a newSeed during the run does not change the ROM being made.
        val rolled = seed
        // The on-screen options are saved, not the applied ones, so choices one game can't take
        // are kept for the next.
        saveLastOptions(encode(options))
        step = Step.Making(b)
        val tag = run
        // A late post must not overwrite Done or Failed, so it only updates while still Making.
        val show = progress(tag) { n -> if (step is Step.Making) step = Step.Making(b, n) }
        work = ui.launch {
            val made = try {
                withContext(Dispatchers.IO) { make(b, applied, rolled, show) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: NotTheCart) {
                // NotTheCart is caught ahead of the general case so it gets its own message. Each
                // message shows only if the dialog is still on this run.
                if (run == tag) step = Step.Failed(
                    tr("This copy of the game has been changed, so RANDOMIZE can't use it. It needs the original cart's file.")
                )
                return@launch
            } catch (e: Exception) {
                if (run == tag) step = Step.Failed(
                    tr("The randomized ROM couldn't be saved. Check there's free space and try again.")
                )
                return@launch
            }
            // A ROM made after the dialog closed is still added.
            onAdded(made)
            // Done is shown only if this run is still current; onAdded above is not held back by a
            // close.
            if (run == tag) step = Step.Done(made)
        }
    }

    /** Roll a new seed. */
    fun newSeed(): Long = Random.nextLong(100_000, 1_000_000).also { seed = it }

    /** Close the dialog, unless a ROM is being made. */
    fun dismiss() {
        if (step is Step.Making) return
        close()
    }

    /** Close, cancelling the work unless a ROM is being made. */
    fun close() {
        // Bumping run first means any job or progress post tagged with an earlier run stops
        // changing the dialog. A job making a ROM is left running rather than cancelled, so the
        // file is still finished and handed to onAdded.
        run++
        if (step !is Step.Making) work?.cancel()
        work = null
        step = null
    }

    /** Passes progress on to [show] on the main thread, only when the
     *  whole percent changes and only while run [tag] is current. */
    private fun progress(tag: Int, show: (Float) -> Unit): (Float) -> Unit {
        // Starts below any real percent, so the first report, even 0, always goes through. For
        // example, 0.120 and 0.129 both give 12, so only the first of them is posted.
        var shown = -1
        return { value ->
            val n = (value * 100).toInt()
            if (n != shown) {
                shown = n
                // Reports come from the IO thread, so they are posted to the main thread. The run
                // check happens when the post runs, so a post that lands after close is dropped.
                ui.launch { if (run == tag) show(value) }
            }
        }
    }

    companion object {
        /**
         * Index in this list is the sort key used by start. For example, Emerald is 7, and a game
         * not listed gets ORDER.size, 18, and sorts after all of these, then by label.
         */
        private val ORDER = listOf(
            "Black 2", "White 2", "Black", "White", "HeartGold", "SoulSilver", "Platinum",
            "Emerald", "FireRed", "LeafGreen", "Ruby", "Sapphire",
            "Crystal", "Gold", "Silver", "Yellow", "Red", "Blue",
        )

        /**
         * Matches outputName's names plus an optional " (n)" suffix, for example "Pokemon Emerald
         * Randomized (seed 123456) (2).gba".
         */
        private val MADE_NAME = Regex(
            """^Pokemon .+ Randomized \(seed \d+\)( \(\d+\))?\.(gba|nds|gb|gbc)$"""
        )

        /** The level raises offered, in percent. */
        val LEVEL_STEPS = listOf(0, 10, 25, 50)

        /** A found ROM was made here if its path is among [made], or if it
         *  is randomized and named the way [outputName] names it. */
        fun madeByTool(made: Set<String>, path: String, fileName: String, randomized: Boolean): Boolean =
            made.contains(path) || (randomized && namedByTool(fileName))

        /** Whether a file name is one [outputName] makes. */
        fun namedByTool(name: String): Boolean = MADE_NAME.matches(name)

        /** The file name a randomized ROM is saved under. */
        fun outputName(game: String, seed: Long, extension: String): String =
            "Pokemon $game Randomized (seed $seed).$extension"

        /**
         * 0 shows AS THEY ARE; 25 shows +25%.
         */
        fun levelsLabel(p: Int) = if (p == 0) tr("AS THEY ARE") else "+$p%"
        fun typeName(t: PokeType): String = typeLabel(t.name)

        /** This game's types: Red, Blue and Yellow lack those with no Gen 1 type. */
        fun typesFor(b: Base): List<PokeType> = PokeType.entries.filter {
            // Only GB games named Red, Blue or Yellow lose types here.
            !(b.gb && b.game in setOf("Red", "Blue", "Yellow") && it.gen1 == null)
        }

        /**
         * DS games never take TM moves.
         */
        fun takesTmMoves(b: Base) = !b.ds

        /** Red, Blue and Yellow take no held items. */
        fun takesHeldItems(b: Base) = !(b.gb && b.game in setOf("Red", "Blue", "Yellow"))

        /** The options each style stands for. */
        fun optionsOf(s: Style): RomRandomizer.Options = when (s) {
            // Fields not named keep the Options defaults. LAST_TIME and CUSTOM fall to the last
            // branch, like CLASSIC, though pickStyle never passes them here.
            Style.WILD_ONLY -> RomRandomizer.Options(
                trainers = false,
                gifts = true,
                easyEvolutions = true,
            )
            Style.CHAOS -> RomRandomizer.Options(
                starters = RomRandomizer.Starters.RANDOM,
                wild = RomRandomizer.Wild.RANDOM,
                trainers = true,
                similarStrength = false, noLegendaries = false,
                fieldItems = true, trainerItems = true, baseStats = true,
                learnsets = true, gifts = true,
                evolutions = true, abilities = true, easyEvolutions = true,
                wildItems = true, tmMoves = true, tmLearners = true,
            )
            else -> RomRandomizer.Options(
                gifts = true, bossTypes = RomRandomizer.BossTypes.OWN, rivalStarter = true,
                easyEvolutions = true,
            )
        }

        /** Sets habitats and zones for [p]. */
        fun withPlaces(o: RomRandomizer.Options, p: Places) = o.copy(
            habitats = p == Places.HABITATS,
            zones = when (p) {
                Places.ZONES -> RomRandomizer.Zones.RANDOM
                Places.TERRAIN_ZONES -> RomRandomizer.Zones.TERRAIN
                else -> RomRandomizer.Zones.OFF
            },
        )

        fun placesLabel(p: Places) = when (p) {
            Places.HABITATS -> tk("HABITATS")
            Places.ZONES -> tk("ZONES")
            Places.TERRAIN_ZONES -> tk("ZONES BY TERRAIN")
            Places.OFF -> tk("OFF")
        }

        fun placesInfo(p: Places) = when (p) {
            Places.HABITATS -> tk("Water types in the water, Rock and Ground types in caves.")
            Places.ZONES -> tk("Each area's wild Pok\u00e9mon share a random type.")
            Places.TERRAIN_ZONES -> tk("Each area gets a type that suits the place.")
            Places.OFF -> tk("Any Pok\u00e9mon can turn up anywhere.")
        }

        /**
         * Only Yellow on GB is left out.
         */
        fun takesRival(b: Base) = !b.gb || b.game != "Yellow"

        fun bossTypesLabel(t: RomRandomizer.BossTypes) = when (t) {
            RomRandomizer.BossTypes.OWN -> tk("OWN TYPE")
            RomRandomizer.BossTypes.RANDOM -> tk("RANDOM TYPE")
            RomRandomizer.BossTypes.OFF -> tk("AS THEY ARE")
        }

        fun bossTypesInfo(t: RomRandomizer.BossTypes) = when (t) {
            RomRandomizer.BossTypes.OWN -> tk("Leaders, the Elite Four and the Champion keep their own types.")
            RomRandomizer.BossTypes.RANDOM -> tk("Leaders, the Elite Four and the Champion each get a random type.")
            RomRandomizer.BossTypes.OFF -> tk("Leaders' new teams can be any type.")
        }

        fun takesAbilities(b: Base) = !b.gb

        fun startersInfo(s: RomRandomizer.Starters) = when (s) {
            RomRandomizer.Starters.THREE_STAGE -> tk("Three that evolve twice, like the game's own.")
            RomRandomizer.Starters.RANDOM -> tk("Any three Pok\u00e9mon but legendaries.")
            RomRandomizer.Starters.OFF -> tk("The game's own three.")
        }

        fun wildInfo(w: RomRandomizer.Wild) = when (w) {
            RomRandomizer.Wild.PER_AREA -> tk("Each kind swapped for another, route by route.")
            RomRandomizer.Wild.RANDOM -> tk("Anything can turn up anywhere.")
            RomRandomizer.Wild.GLOBAL -> tk("Each kind becomes one other kind, all game.")
            RomRandomizer.Wild.OFF -> tk("The game's own wild Pok\u00e9mon.")
        }

        fun startersLabel(s: RomRandomizer.Starters) = when (s) {
            RomRandomizer.Starters.THREE_STAGE -> tk("EVOLVE TWICE")
            RomRandomizer.Starters.RANDOM -> tk("ANY POK\u00e9MON")
            RomRandomizer.Starters.OFF -> tk("AS THEY ARE")
        }

        fun wildLabel(w: RomRandomizer.Wild) = when (w) {
            RomRandomizer.Wild.PER_AREA -> tk("PER AREA")
            RomRandomizer.Wild.RANDOM -> tk("EVERY ENCOUNTER")
            RomRandomizer.Wild.GLOBAL -> tk("SWAPPED EVERYWHERE")
            RomRandomizer.Wild.OFF -> tk("AS THEY ARE")
        }

        /** Every game takes field items. */
        fun takesFieldItems(b: Base) = true

        // --- remembered last time -------------------------------------

        /** The options as one comma-separated line, for [decode]. */
        fun encode(o: RomRandomizer.Options): String = listOf(
            o.starters.name, o.wild.name, o.trainers, o.similarStrength,
            o.noLegendaries, o.fieldItems, o.trainerItems, o.baseStats,
            o.learnsets, o.levelScale, o.noDuplicates, o.allCatchable,
            o.trainersKeepType, o.monotype?.name ?: "",
            o.gifts, o.evolutions, o.abilities, o.bossTypes.name,
            o.rivalStarter, o.wildLevelScale, o.habitats, o.zones.name,
            o.easyEvolutions, o.wildItems, o.tmMoves, o.tmLearners,
            o.toughTrainers,
        ).joinToString(",")

        /** A remembered set of settings this build cannot read falls back
         *  to nothing rather than to an error. Fields missing after the
         *  first nine read as off. */
        fun decode(s: String?): RomRandomizer.Options? = try {
            // A null string fails here and, like a line with fewer than nine fields or a bad name,
            // is caught below as null.
            val cut = s!!.split(',')
            // Positions follow encode. Fields from index 9 on are read with getOrNull, so lines
            // saved with fewer fields still load. An empty monotype field reads back as null.
            RomRandomizer.Options(
                starters = RomRandomizer.Starters.valueOf(cut[0]),
                wild = RomRandomizer.Wild.valueOf(cut[1]),
                trainers = cut[2].toBooleanStrict(),
                similarStrength = cut[3].toBooleanStrict(),
                noLegendaries = cut[4].toBooleanStrict(),
                fieldItems = cut[5].toBooleanStrict(),
                trainerItems = cut[6].toBooleanStrict(),
                baseStats = cut[7].toBooleanStrict(),
                learnsets = cut[8].toBooleanStrict(),
                levelScale = cut.getOrNull(9)?.toInt() ?: 0,
                noDuplicates = cut.getOrNull(10)?.toBooleanStrict() ?: false,
                allCatchable = cut.getOrNull(11)?.toBooleanStrict() ?: false,
                trainersKeepType = cut.getOrNull(12)?.toBooleanStrict() ?: false,
                monotype = cut.getOrNull(13)?.takeIf { it.isNotEmpty() }?.let { PokeType.valueOf(it) },
                gifts = cut.getOrNull(14)?.toBooleanStrict() ?: false,
                evolutions = cut.getOrNull(15)?.toBooleanStrict() ?: false,
                abilities = cut.getOrNull(16)?.toBooleanStrict() ?: false,
                bossTypes = cut.getOrNull(17)?.let { RomRandomizer.BossTypes.valueOf(it) }
                    ?: RomRandomizer.BossTypes.OFF,
                rivalStarter = cut.getOrNull(18)?.toBooleanStrict() ?: false,
                wildLevelScale = cut.getOrNull(19)?.toInt() ?: 0,
                habitats = cut.getOrNull(20)?.toBooleanStrict() ?: false,
                zones = cut.getOrNull(21)?.let { RomRandomizer.Zones.valueOf(it) }
                    ?: RomRandomizer.Zones.OFF,
                easyEvolutions = cut.getOrNull(22)?.toBooleanStrict() ?: false,
                wildItems = cut.getOrNull(23)?.toBooleanStrict() ?: false,
                tmMoves = cut.getOrNull(24)?.toBooleanStrict() ?: false,
                tmLearners = cut.getOrNull(25)?.toBooleanStrict() ?: false,
                toughTrainers = cut.getOrNull(26)?.toBooleanStrict() ?: false,
            )
        } catch (_: Throwable) {
            // Catches Throwable, so any parse error gives null.
            null
        }

        /** Which of the place rules the options hold. */
        fun placesOf(o: RomRandomizer.Options) = when {
            // Zones win over habitats. withPlaces sets habitats only when zones are OFF, so the
            // two map back and forth.
            o.zones == RomRandomizer.Zones.RANDOM -> Places.ZONES
            o.zones == RomRandomizer.Zones.TERRAIN -> Places.TERRAIN_ZONES
            o.habitats -> Places.HABITATS
            else -> Places.OFF
        }

        /** How wild Pok\u00e9mon are fitted to where they live. */
        enum class Places { OFF, HABITATS, ZONES, TERRAIN_ZONES }

        /** The options in plain words, for the chosen base. */
        fun summary(o: RomRandomizer.Options, b: Base): List<String> = buildList {
            when (o.starters) {
                RomRandomizer.Starters.THREE_STAGE -> add(tr("New starters that evolve twice"))
                RomRandomizer.Starters.RANDOM -> add(tr("Any Pok\u00e9mon as a starter"))
                RomRandomizer.Starters.OFF -> {}
            }
            when (o.wild) {
                RomRandomizer.Wild.PER_AREA -> add(tr("Wild Pok\u00e9mon shuffled area by area"))
                RomRandomizer.Wild.RANDOM -> add(tr("A random wild Pok\u00e9mon in every encounter"))
                RomRandomizer.Wild.GLOBAL -> add(tr("Each wild Pok\u00e9mon swapped for another everywhere"))
                RomRandomizer.Wild.OFF -> {}
            }
            if (o.gifts) add(tr("Gift and static Pok\u00e9mon swapped"))
            if (o.trainers) add(tr("Trainers' teams shuffled"))
            // Whether any Pok\u00e9mon get swapped at all.
            val wilds = o.starters != RomRandomizer.Starters.OFF ||
                o.wild != RomRandomizer.Wild.OFF || o.trainers || o.gifts
            // A monotype is listed only when some Pokémon get swapped.
            val monotype = o.monotype?.takeIf { wilds }
            if (monotype != null) add(tr("Only {0} Pok\u00e9mon", typeName(monotype)))
            // A monotype hides the trainer-type and leader-type lines.
            if (o.trainers && o.trainersKeepType && o.monotype == null) add(tr("Trainers keep their types"))
            if (o.trainers && o.monotype == null) {
                when (o.bossTypes) {
                    RomRandomizer.BossTypes.OWN -> add(tr("Leaders keep their own types"))
                    RomRandomizer.BossTypes.RANDOM -> add(tr("Leaders get a random type each"))
                    RomRandomizer.BossTypes.OFF -> {}
                }
            }
            if (o.rivalStarter && o.starters != RomRandomizer.Starters.OFF && takesRival(b))
                add(tr("Your rival carries a new starter"))
            if (o.levelScale > 0) add(tr("Trainers' levels up {0}%", o.levelScale))
            if (o.wildLevelScale > 0) add(tr("Wild levels up {0}%", o.wildLevelScale))
            // Place rules are listed only with every-encounter or per-area wild swaps and no
            // monotype.
            if (o.monotype == null &&
                (o.wild == RomRandomizer.Wild.RANDOM || o.wild == RomRandomizer.Wild.PER_AREA)
            ) when (placesOf(o)) {
                Places.HABITATS -> add(tr("Pok\u00e9mon fit where they live"))
                Places.ZONES -> add(tr("Each area has a type of its own"))
                Places.TERRAIN_ZONES -> add(tr("Each area has a type that suits it"))
                Places.OFF -> {}
            }
            // Global swapping never lists the no-duplicates line.
            if (o.wild != RomRandomizer.Wild.OFF && o.wild != RomRandomizer.Wild.GLOBAL && o.noDuplicates)
                add(tr("No Pok\u00e9mon twice in one area"))
            if (o.wild != RomRandomizer.Wild.OFF && o.allCatchable) add(tr("As many kinds as possible in the wild"))
            if (wilds && o.similarStrength) add(tr("Swaps keep to Pok\u00e9mon of similar strength"))
            // Listed when noLegendaries is false.
            if (wilds && !o.noLegendaries) add(tr("Legendaries can turn up"))
            if (o.fieldItems && takesFieldItems(b)) add(tr("Items lying around shuffled"))
            if (o.trainerItems && takesHeldItems(b)) add(tr("Trainers hold random items"))
            if (o.baseStats) add(tr("Base stats shuffled"))
            if (o.abilities && takesAbilities(b)) add(tr("Random abilities"))
            if (o.learnsets) add(tr("Random moves learned by level"))
            // On DS tmMoves is dropped, so only the learners line can show.
            val tms = o.tmMoves && takesTmMoves(b)
            if (tms && o.tmLearners) add(tr("TMs and who learns them shuffled"))
            else if (tms) add(tr("TMs teach other moves"))
            else if (o.tmLearners) add(tr("Who can learn each TM shuffled"))
            // Follows the held-items rule, so GB Red, Blue and Yellow never list it.
            if (o.toughTrainers && takesHeldItems(b)) add(tr("Trainers fight with their best moves"))
            if (o.evolutions) add(tr("Random evolutions"))
            if (o.easyEvolutions) add(tr("Trade evolutions happen by level or stone"))
            if (o.wildItems && takesHeldItems(b)) add(tr("Wild Pok\u00e9mon hold random items"))
        }
    }
}

/**
 * The RANDOMIZE window, overlaid on the library: the current step of [flow] and, once the games
 * are found, the page on screen (the platforms, the games, the styles, the custom settings tabs,
 * READY with the seed). Nothing while the flow has no step. Back walks the pages back.
 */
@Composable
fun RandomizeWindow(
  flow: RomRandomizeFlow,
  m: GbaTextMetrics,
  small: GbaTextMetrics,
  /** "PLAY" on the done step, with the made ROM's path; null hides it. */
  onPlay: ((String) -> Unit)? = null,
) {
  val step = flow.step ?: return
  OptionOverlay({ flow.back() }, Modifier.widthIn(max = 900.dp)) {
    Column {
      OptionTitleWindow(
        tr("RANDOMIZE"), m,
        onBack = { flow.back() }.takeIf { step !is RomRandomizeFlow.Step.Making },
      )
      Spacer(Modifier.height(m.u * 4))
      OptionListWindow(m, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = m.u * 6, vertical = m.u * 2)) {
          val actions = ArrayList<Triple<String, Boolean, () -> Unit>>()
          when (step) {
            is RomRandomizeFlow.Step.Looking -> {
              Note(tr("Looking for games to randomize\u2026 {0}%", (step.progress * 100).toInt()), m)
              Spacer(Modifier.height(m.u * 3))
              SetupProgressBar(step.progress, m)
            }
            RomRandomizeFlow.Step.NotFound -> {
              Note(tr("NO GAME TO RANDOMIZE"), m, isValue = true)
              Spacer(Modifier.height(m.u * 2))
              Note(tr("RANDOMIZE starts from the original cart's file of a game it knows, and no ROM in your library is one. Add one to your library or a ROMs folder, then try again."), small)
              actions += Triple(tr("CLOSE"), true) { flow.dismiss() }
            }
            is RomRandomizeFlow.Step.Ready -> ReadyPage(flow, step.bases, m, small, actions)
            is RomRandomizeFlow.Step.Making -> {
              Note(tr("Randomizing {0}\u2026", step.base.label), m)
              Spacer(Modifier.height(m.u * 3))
              SetupProgressBar(step.progress.coerceAtLeast(0f), m)
            }
            is RomRandomizeFlow.Step.Done -> {
              Note(tr("RANDOMIZED!"), m, isValue = true)
              Spacer(Modifier.height(m.u * 2))
              Note(tr("{0} is saved in {1}.", step.made.fileName, step.made.folder), small)
              Note(tr("{0} is in your library.", step.made.label), small)
              actions += Triple(tr("CLOSE"), onPlay == null) { flow.dismiss() }
              if (onPlay != null) actions += Triple(tr("PLAY"), true) { flow.dismiss(); onPlay(step.made.path) }
            }
            is RomRandomizeFlow.Step.Failed -> {
              Note(tr("RANDOMIZE FAILED"), m, isValue = true)
              Spacer(Modifier.height(m.u * 2))
              Note(step.message, small)
              actions += Triple(tr("CLOSE"), true) { flow.dismiss() }
            }
          }
          if (actions.isNotEmpty()) Row(
            Modifier.fillMaxWidth().padding(top = m.u * 6, bottom = m.u * 2),
            horizontalArrangement = Arrangement.spacedBy(m.u * 4),
          ) {
            for ((label, primary, onClick) in actions) {
              OptionButton(label, m, onClick = onClick, modifier = Modifier.weight(1f), value = primary)
            }
          }
        }
      }
    }
  }
}

/** The custom settings tabs, in the order NEXT walks them. */
private val TABS = listOf(
  RomRandomizeFlow.Page.POKEMON, RomRandomizeFlow.Page.WILD, RomRandomizeFlow.Page.RULES,
  RomRandomizeFlow.Page.TRAINERS, RomRandomizeFlow.Page.ITEMS, RomRandomizeFlow.Page.EXTRAS,
  RomRandomizeFlow.Page.MOVES,
)

/** One settings row: its label, what it does, its value shown, and the tap that changes it. */
private class Setting(val label: String, val info: String?, val value: String, val change: () -> Unit)

/** The page on screen of a ready list, with its actions added to [actions]. */
@Composable
private fun ReadyPage(
  flow: RomRandomizeFlow,
  bases: List<RomRandomizeFlow.Base>,
  m: GbaTextMetrics,
  small: GbaTextMetrics,
  actions: MutableList<Triple<String, Boolean, () -> Unit>>,
) {
  val b = bases.getOrNull(flow.base) ?: bases.first()
  when (val page = flow.page) {
    RomRandomizeFlow.Page.GAME -> {
      val platforms = bases.map { it.platform }.distinct()
      OptionRows(platforms.map { p ->
        Triple(tr(p.label), null) { flow.listPlatform = p; flow.forward(RomRandomizeFlow.Page.GAME_LIST) }
      }, m)
    }
    RomRandomizeFlow.Page.GAME_LIST -> {
      // The list holds the chosen platform's games; each row picks its index in the whole list.
      val shown = bases.withIndex().filter { flow.listPlatform == null || it.value.platform == flow.listPlatform }
      OptionRows(shown.map { (i, base) -> Triple(base.label, base.game) { flow.pickGame(i) } }, m)
    }
    RomRandomizeFlow.Page.STYLE -> {
      Note(b.label, small)
      OptionRows(flow.styles().map { s -> Triple(tr(s.label), tr(s.blurb)) { flow.pickStyle(s) } }, m)
    }
    RomRandomizeFlow.Page.READY -> {
      Note(b.label, m, isValue = true)
      Spacer(Modifier.height(m.u * 2))
      for (line in RomRandomizeFlow.summary(flow.optionsFor(b), b)) Note("\u2022 $line", small)
      Spacer(Modifier.height(m.u * 2))
      OptionRows(listOf(Triple(tr("SEED"), tr("The same seed makes the same ROM.")) { flow.newSeed(); Unit }), m,
        optionValue = { flow.seed.toString() })
      actions += Triple(tr("CHANGE"), false) { flow.back() }
      actions += Triple(tr("RANDOMIZE"), true) { flow.make() }
    }
    else -> {
      val settings = settingsOf(flow, page, b)
      OptionRows(settings.map { Triple(it.label, it.info, it.change) }, m, optionValue = { settings[it].value })
      val next = TABS.getOrNull(TABS.indexOf(page) + 1) ?: RomRandomizeFlow.Page.READY
      actions += Triple(tr("NEXT"), true) { flow.forward(next) }
    }
  }
}

/** The rows of one custom settings tab, for the chosen base: the settings it can't take are left out. */
private fun settingsOf(flow: RomRandomizeFlow, page: RomRandomizeFlow.Page, b: RomRandomizeFlow.Base): List<Setting> {
  val o = flow.options
  fun set(change: RomRandomizer.Options) { flow.options = change }
  fun onOff(on: Boolean) = if (on) tr("ON") else tr("OFF")
  fun toggle(label: String, on: Boolean, flip: (Boolean) -> RomRandomizer.Options) =
    Setting(tr(label), null, onOff(on)) { set(flip(!on)) }
  fun <T> next(all: List<T>, now: T): T = all[(all.indexOf(now) + 1) % all.size]
  fun levels(now: Int) = next(RomRandomizeFlow.LEVEL_STEPS, now)
  return when (page) {
    RomRandomizeFlow.Page.POKEMON -> listOfNotNull(
      Setting(tr("STARTERS"), tr(RomRandomizeFlow.startersInfo(o.starters)), tr(RomRandomizeFlow.startersLabel(o.starters))) {
        set(o.copy(starters = next(RomRandomizer.Starters.entries, o.starters)))
      },
      toggle("GIFTS", o.gifts) { o.copy(gifts = it) },
      Setting(tr("ONLY ONE TYPE"), null, o.monotype?.let(RomRandomizeFlow::typeName) ?: tr("OFF")) {
        set(o.copy(monotype = next(listOf<PokeType?>(null) + RomRandomizeFlow.typesFor(b), o.monotype)))
      },
      toggle("RIVAL'S STARTER", o.rivalStarter) { o.copy(rivalStarter = it) }.takeIf { RomRandomizeFlow.takesRival(b) },
    )
    RomRandomizeFlow.Page.WILD -> {
      val places = RomRandomizeFlow.placesOf(o)
      listOf(
        Setting(tr("WILD"), tr(RomRandomizeFlow.wildInfo(o.wild)), tr(RomRandomizeFlow.wildLabel(o.wild))) {
          set(o.copy(wild = next(RomRandomizer.Wild.entries, o.wild)))
        },
        Setting(tr("PLACES"), tr(RomRandomizeFlow.placesInfo(places)), tr(RomRandomizeFlow.placesLabel(places))) {
          set(RomRandomizeFlow.withPlaces(o, next(RomRandomizeFlow.Companion.Places.entries, places)))
        },
        toggle("NO DUPLICATES", o.noDuplicates) { o.copy(noDuplicates = it) },
        toggle("ALL CATCHABLE", o.allCatchable) { o.copy(allCatchable = it) },
        Setting(tr("WILD LEVELS"), null, RomRandomizeFlow.levelsLabel(o.wildLevelScale)) {
          set(o.copy(wildLevelScale = levels(o.wildLevelScale)))
        },
      )
    }
    RomRandomizeFlow.Page.RULES -> listOf(
      toggle("SIMILAR STRENGTH", o.similarStrength) { o.copy(similarStrength = it) },
      toggle("NO LEGENDARIES", o.noLegendaries) { o.copy(noLegendaries = it) },
    )
    RomRandomizeFlow.Page.TRAINERS -> listOfNotNull(
      toggle("TRAINERS", o.trainers) { o.copy(trainers = it) },
      toggle("KEEP THEIR TYPES", o.trainersKeepType) { o.copy(trainersKeepType = it) },
      Setting(tr("LEADERS"), tr(RomRandomizeFlow.bossTypesInfo(o.bossTypes)), tr(RomRandomizeFlow.bossTypesLabel(o.bossTypes))) {
        set(o.copy(bossTypes = next(RomRandomizer.BossTypes.entries, o.bossTypes)))
      },
      Setting(tr("TRAINER LEVELS"), null, RomRandomizeFlow.levelsLabel(o.levelScale)) {
        set(o.copy(levelScale = levels(o.levelScale)))
      },
      toggle("BEST MOVES", o.toughTrainers) { o.copy(toughTrainers = it) }.takeIf { RomRandomizeFlow.takesHeldItems(b) },
    )
    RomRandomizeFlow.Page.ITEMS -> listOfNotNull(
      toggle("FIELD ITEMS", o.fieldItems) { o.copy(fieldItems = it) }.takeIf { RomRandomizeFlow.takesFieldItems(b) },
      toggle("TRAINER ITEMS", o.trainerItems) { o.copy(trainerItems = it) }.takeIf { RomRandomizeFlow.takesHeldItems(b) },
      toggle("WILD ITEMS", o.wildItems) { o.copy(wildItems = it) }.takeIf { RomRandomizeFlow.takesHeldItems(b) },
    )
    RomRandomizeFlow.Page.EXTRAS -> listOfNotNull(
      toggle("BASE STATS", o.baseStats) { o.copy(baseStats = it) },
      toggle("ABILITIES", o.abilities) { o.copy(abilities = it) }.takeIf { RomRandomizeFlow.takesAbilities(b) },
      toggle("EVOLUTIONS", o.evolutions) { o.copy(evolutions = it) },
      toggle("EASY EVOLUTIONS", o.easyEvolutions) { o.copy(easyEvolutions = it) },
    )
    RomRandomizeFlow.Page.MOVES -> listOfNotNull(
      toggle("LEARNSETS", o.learnsets) { o.copy(learnsets = it) },
      toggle("TM MOVES", o.tmMoves) { o.copy(tmMoves = it) }.takeIf { RomRandomizeFlow.takesTmMoves(b) },
      toggle("TM LEARNERS", o.tmLearners) { o.copy(tmLearners = it) },
    )
    else -> emptyList()
  }
}

/** A body line in value or label colours, with no line limit. */
@Composable
private fun Note(text: String, m: GbaTextMetrics, isValue: Boolean = false) {
  if (isValue) GbaText(text, OptionColors.value, OptionColors.valueShadow, m, maxLines = Int.MAX_VALUE)
  else GbaText(text, OptionColors.label, OptionColors.labelShadow, m, maxLines = Int.MAX_VALUE)
}
