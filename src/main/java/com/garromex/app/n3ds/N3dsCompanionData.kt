package com.garromex.app.n3ds

import com.garromex.app.companion.data.BoxView
import com.garromex.app.companion.data.BoxesView
import com.garromex.app.companion.data.ExpProgress
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.LocationView
import com.garromex.app.companion.data.MonStats
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveKind
import com.garromex.app.companion.data.MoveStats
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.MoveVsFoe
import com.garromex.app.companion.data.OwnMoveFacts
import com.garromex.app.companion.data.TypeMatchup
import com.garromex.app.companion.data.TypeMatchups
import com.garromex.app.companion.data.formatDexHeight
import com.garromex.app.companion.data.formatDexWeight
import com.garromex.app.companion.data.formatMultiplier
import com.garromex.app.companion.data.gen3ExperienceTables
import com.garromex.app.companion.data.statusLabel
import com.garromex.app.companion.ui.XyBoss
import com.garromex.app.companion.ui.XyBossMon
import com.garromex.app.companion.ui.XyDexDetail
import com.garromex.app.companion.ui.XyDexEvo
import com.garromex.app.companion.ui.XyDexMachine
import com.garromex.app.companion.ui.XyDexMove
import com.garromex.app.companion.ui.XyDexRow
import com.garromex.app.companion.ui.XyMapPlace
import com.garromex.app.companion.ui.XyWildRow

/**
 * The 3DS games' facts expressed as the companion's views.
 */
object N3dsCompanionData {

    /** The wallpaper every box view is drawn with. */
    private const val PLAIN_WALLPAPER = 15

    /** The party as views. Move names/power resolve when the [Gen6Moves] tables were read,
     *  types when the personal table was, EXP when the info table was — leave
     *  them empty/null and the view stays a plain one. */
    fun party(
        sample: Gen6Reader.Sample,
        text: Gen6Text?,
        moves: List<Gen6Moves.Move>? = null,
        personal: List<IntArray>? = null,
        layout: N3dsLayout = N3dsLayout.XY,
        info: List<Gen6Personal.Info>? = null,
    ) = sample.party.map { monView(it, text, moves, personal, layout, info) }

    /** Any list of mons as views. */
    fun mons(list: List<Gen6Reader.Mon>, text: Gen6Text?, moves: List<Gen6Moves.Move>?,
             personal: List<IntArray>?, layout: N3dsLayout,
             info: List<Gen6Personal.Info>?) =
        list.map { monView(it, text, moves, personal, layout, info) }

    /** Every box as [BoxView]s; unnamed boxes are called "BOX n". Empty slots stay null. */
    fun boxes(boxes: Gen6Reader.Boxes, text: Gen6Text?, moves: List<Gen6Moves.Move>?,
              personal: List<IntArray>?, layout: N3dsLayout,
              info: List<Gen6Personal.Info>?): BoxesView =
        BoxesView(
            currentBox = boxes.current,
            boxes = boxes.mons.mapIndexed { i, row ->
                BoxView(boxes.names[i].ifEmpty { "BOX ${i + 1}" }, PLAIN_WALLPAPER,
                    row.map { m -> m?.let { monView(it, text, moves, personal, layout, info) } })
            },
        )

    private fun monView(m: Gen6Reader.Mon, text: Gen6Text?, moves: List<Gen6Moves.Move>?,
                        personal: List<IntArray>?, layout: N3dsLayout,
                        info: List<Gen6Personal.Info>?): MonView {
        // One record index from species and form serves both the personal types and the info EXP
        // growth.
        val idx = Gen6Personal.index(info, m.species, m.form)
        // Eggs get no types, so they also get no matchup lists.
        val types = if (m.isEgg) null else personal?.getOrNull(idx)
        // Defensive matchups use the record's first two entries.
        val foe = types?.let { matchups(it[0], it[1]) }
        // Zero HP shows "FNT" whatever the status word holds. The status is widened to an unsigned
        // 32-bit value. Empty move slots are dropped, but mapIndexedNotNull keeps the original
        // slot index, so each move still reads its own PP. A nature of 25 or more becomes -1.
        return MonView(
            species = m.species, name = text?.species?.getOrNull(m.species) ?: "#${m.species}",
            level = m.level, hp = m.hp, maxHp = m.maxHp,
            status = if (m.hp == 0) "FNT" else statusLabel(m.status.toLong() and 0xffffffffL),
            types = types?.distinct()?.mapNotNull { Gen6Moves.TYPES.getOrNull(it) } ?: emptyList(),
            // The icon by species, form and female.
            iconAsset = layout.iconIndex(m.species, m.form, m.female)?.let(layout::iconAsset),
            // 1 male, 2 female, 3 genderless.
            genderSymbol = if (m.genderless) 3 else if (m.female) 2 else 1,
            isEgg = m.isEgg,
            moves = if (m.isEgg) emptyList() else m.moves.toList().mapIndexedNotNull { i, id ->
                if (id == 0) null else
                    MoveView(text?.moves?.getOrNull(id) ?: "#$id",
                        moves?.getOrNull(id)?.let { Gen6Moves.TYPES.getOrNull(it.type) } ?: "NORMAL",
                        m.pp.getOrNull(i) ?: 0, moves?.getOrNull(id)?.power ?: 0, id = id)
            },
            weaknesses = foe?.weaknesses ?: emptyList(), resistances = foe?.resistances ?: emptyList(),
            immunities = foe?.immunities ?: emptyList(),
            exp = if (m.isEgg) null
                         else info?.getOrNull(idx)?.let { expProgress(it.growth, m.level, m.exp) },
            personality = m.encryptionConstant,
            stats = if (m.isEgg) null
                    else MonStats(m.ivs.toList(), m.evs.toList(),
                                  if (m.nature >= 25) -1 else m.nature,
                                  listOf(m.maxHp) + m.stats.toList()),
            abilityId = if (m.isEgg) 0 else m.ability,
            abilityName = if (m.isEgg || m.ability == 0) null
                          else text?.abilities?.getOrNull(m.ability)?.takeIf { it.isNotBlank() },
            heldItem = if (m.heldItem == 0) null else text?.items?.getOrNull(m.heldItem)?.takeIf { it.isNotBlank() },
            heldItemId = m.heldItem,
            nickname = m.nickname.ifEmpty { null }, shiny = m.shiny,
        )
    }

    /** The EXP bar fill for a level-[level] mon with [exp] total on growth class [growth],
     *  or null when the growth class or level is outside the tables. */
    fun expProgress(growth: Int, level: Int, exp: Long): ExpProgress? {
        // A growth class with no table gives null rather than an empty bar.
        val table = gen3ExperienceTables.getOrNull(growth) ?: return null
        val current = table.getOrNull(level)?.toLong() ?: return null
        // At the last level in the table there is no next entry, so next equals current.
        val next = table.getOrNull(level + 1)?.toLong() ?: current
        return ExpProgress(exp, current, next)
    }

    private fun matchups(t1: Int, t2: Int): TypeMatchups {
        val strong = mutableListOf<TypeMatchup>()
        val weak = mutableListOf<TypeMatchup>()
        val immune = mutableListOf<TypeMatchup>()
        Gen6Moves.TYPES.forEachIndexed { attack, name ->
            val pct = Gen6Types.multiplierPct(attack, t1, t2)
            val m = TypeMatchup(name, formatMultiplier(pct), pct)
            when {
                // Zero is tested first, because an immunity would otherwise fall into the pct <
                // 100 branch. Exactly 100 goes into no list.
                pct == 0 -> immune += m
                pct > 100 -> strong += m
                pct < 100 -> weak += m
            }
        }
        // Weaknesses run from largest to smallest multiplier, resistances from smallest to
        // largest. Immunities keep the type table's order.
        return TypeMatchups(strong.sortedByDescending { it.pct }, weak.sortedBy { it.pct }, immune)
    }

    /** A live battle mon as a view. While [foe] is set, each damaging move shows its multiplier
     *  against the foe's types; [foeRecord], when given, picks the personal record used for them.
     *  A mon found in [party] takes its stored details from there. */
    fun battleMon(mon: Gen6Reader.BattleMon, text: Gen6Text?,
                  moves: List<Gen6Moves.Move>?, personal: List<IntArray>?,
                  foe: Gen6Reader.BattleMon? = null,
                  layout: N3dsLayout = N3dsLayout.XY,
                  party: List<MonView> = emptyList(), foeRecord: Int? = null): MonView {
        // A party mon keeps the live battle level, HP and moves and takes the rest from the party view.
        party.getOrNull(partyIndexOf(mon, party))?.let { own ->
            return battleMon(mon, text, moves, personal, foe, layout, emptyList(), foeRecord).copy(
                status = if (mon.hp == 0) "FNT" else own.status.takeUnless { it == "FNT" } ?: "",
                types = own.types.ifEmpty {   // falls back to the personal table
                    // This fallback looks up by species alone and ignores form.
                    personal?.getOrNull(mon.species)?.distinct()?.mapNotNull { Gen6Moves.TYPES.getOrNull(it) } ?: emptyList()
                },
                iconAsset = own.iconAsset, genderSymbol = own.genderSymbol,
                nickname = own.nickname, shiny = own.shiny, personality = own.personality,
                stats = own.stats, abilityId = own.abilityId, abilityName = own.abilityName,
                heldItem = own.heldItem, heldItemId = own.heldItemId,
                weaknesses = own.weaknesses, resistances = own.resistances,
                immunities = own.immunities)
        }
        // Reached when no party slot matches. The recursive call passes an empty party, so
        // partyIndexOf returns -1 there and the recursion stops after one level. Types here come
        // from the record at the species id, not a form-aware index.
        val ownTypes = personal?.getOrNull(mon.species)
        // foeRecord, when given, replaces the foe's species id as the personal record index, so
        // the foe's form can be picked.
        val foeTypes = foe?.let { personal?.getOrNull(foeRecord ?: it.species) }
        // Empty when there is no foe. It is only read when foe types exist.
        val foeName = foe?.let { text?.species?.getOrNull(it.species) ?: "#${it.species}" } ?: ""
        return MonView(
            species = mon.species, name = text?.species?.getOrNull(mon.species) ?: "#${mon.species}",
            level = mon.level, hp = mon.hp, maxHp = mon.maxHp,
            status = if (mon.hp == 0) "FNT" else "",
            types = ownTypes?.distinct()?.mapNotNull { Gen6Moves.TYPES.getOrNull(it) } ?: emptyList(),
            iconAsset = layout.iconIndex(mon.species, 0, false)?.let(layout::iconAsset),
            moves = mon.moves.map { mv ->
                val move = moves?.getOrNull(mv.id)
                // PP comes from the live battle slot, and maxPp is passed alongside it.
                MoveView(text?.moves?.getOrNull(mv.id) ?: "#${mv.id}",
                    move?.let { Gen6Moves.TYPES.getOrNull(it.type) } ?: "NORMAL", mv.pp,
                    move?.power ?: 0, id = mv.id, vs =
                    // Status moves and powerless moves have no "×N" multiplier.
                    if (move == null || foeTypes == null ||
                        move.category == 0 || move.power == 0) emptyList() else {
                        // Uses only the first two entries of the foe's record as its types.
                        val m = Gen6Types.multiplierPct(move.type, foeTypes[0], foeTypes[1])
                        listOf(MoveVsFoe(foeName, formatMultiplier(m), m))
                    }, maxPp = mv.maxPp)
            },
        )
    }

    /** The party slot holding [mon]: a non-egg of the same species and level, preferring one
     *  with the same max HP. -1 when there's none. */
    fun partyIndexOf(mon: Gen6Reader.BattleMon, party: List<MonView>): Int {
        val sameBase = party.withIndex().filter { !it.value.isEgg && it.value.species == mon.species && it.value.level == mon.level }
        // A mon with the same max HP wins. Otherwise the first mon with the same species and level
        // is taken, and with neither the result is -1.
        return (sameBase.firstOrNull { it.value.maxHp == mon.maxHp } ?: sameBase.firstOrNull())?.index ?: -1
    }

    /** Encounter tables as rows, one per species per table, most common first within each table. */
    internal fun wild(tables: List<Gen6Wild.Table>, text: Gen6Text?,
             layout: N3dsLayout = N3dsLayout.XY): List<XyWildRow> =
        tables.flatMap { t ->
            t.slots.groupBy { it.species }.map { (s, slots) ->
                val form = slots.first().form.takeIf { it < 30 } ?: 0   // forms from 30 up show the base icon
                // One row per species per table. The percentages of all its slots are summed, the
                // level range spans them all, and the form comes from the first slot.
                XyWildRow(t.method, text?.species?.getOrNull(s) ?: "#$s",
                    layout.iconIndex(s, form, false)?.let(layout::iconAsset),
                    slots.minOf { it.minLevel }, slots.maxOf { it.maxLevel },
                    slots.sumOf { it.percent }, species = s)
            }.sortedByDescending { it.percent }
        }

    /** The town map spots by zone order, named; unnamed spots and repeats at the same spot dropped. */
    fun places(spots: Map<Int, Gen6TownMap.Spot>, zones: IntArray?, text: Gen6Text?): List<XyMapPlace> =
        spots.entries.sortedBy { it.key }.mapNotNull { (zone, spot) ->
            val name = Gen6Zones.placeName(zones, text, zone)
            // Blank names are dropped before de-duplication. With entries in ascending zone order,
            // the lowest zone keeps a repeated name and position.
            if (name.isBlank()) null else XyMapPlace(name, spot.x, spot.y, spot.w, spot.h)
        }.distinctBy { Triple(it.name, it.x, it.y) }

    /** One Pokédex row per species with its seen/caught flags, types and base stats. */
    fun dexRows(trainer: Gen6Reader.Trainer, text: Gen6Text?, personal: List<IntArray>?,
                layout: N3dsLayout, info: List<Gen6Personal.Info>? = null): List<XyDexRow> =
        (1 until trainer.seen.size).map { sp ->
            XyDexRow(sp, sp, text?.species?.getOrNull(sp) ?: "#$sp",
                layout.iconIndex(sp, 0, false)?.let(layout::iconAsset),
                personal?.getOrNull(sp)?.distinct()?.mapNotNull { Gen6Moves.TYPES.getOrNull(it) } ?: emptyList(),
                trainer.seen[sp], trainer.caught[sp],
                info?.getOrNull(sp)?.stats?.let { s -> listOf(s[0], s[1], s[2], s[4], s[5], s[3]) } ?: emptyList())
        }

    /** Machine item id → the move it teaches, for the moves with a known name. */
    fun machineMoves(machines: List<Int>, text: Gen6Text?): Map<Int, String> =
        machines.withIndex().mapNotNull { (i, move) ->
            text?.moves?.getOrNull(move)?.let { Gen6Code.machineItem(i) to it }
        }.toMap()

    /**
     * An empty description becomes null.
     */
    fun moveFacts(moves: List<Gen6Moves.Move>, text: Gen6Text? = null) = OwnMoveFacts(
        kind = { m -> when (moves.getOrNull(m)?.takeIf { m > 0 }?.category) {
            1 -> MoveKind.PHYSICAL
            2 -> MoveKind.SPECIAL
            0 -> MoveKind.STATUS
            else -> null
        } },
        // move id 0 and ids past the table have no facts
        stats = { m ->
            moves.getOrNull(m)?.takeIf { m > 0 }?.let {
                MoveStats("", it.accuracy, it.pp, 0, it.priority)
            }
        },
        { id -> text?.moveDescription(id)?.takeIf { it.isNotEmpty() } },
    )

    /** The trainers in [ahead] with a known team, as boss cards. A trainer without a name
     *  shows its id. */
    fun bosses(ahead: List<Int>, teams: Map<Int, List<Gen6Trainers.Mon>>, text: Gen6Text?,
               personal: List<IntArray>?, info: List<Gen6Personal.Info>?,
               layout: N3dsLayout,
               game: Gen6Trainers.Game = Gen6Trainers.XY, beaten: Boolean = false): List<XyBoss> {
        // With no text, every boss shows "#id".
        val names = text?.lines(game.namesFile).orEmpty()
        // Trainers with no known team are dropped. The rest keep the order of ahead.
        return ahead.mapNotNull { tr ->
            val team = teams[tr] ?: return@mapNotNull null
            // A card is marked beaten only when beaten is true and the trainer is in the game's league list.
            XyBoss(names.getOrNull(tr)?.takeIf { it.isNotBlank() } ?: "#$tr",
                beaten = beaten && game.league.contains(tr),
                team = team.map { m ->
                    val idx = info?.let { Gen6Personal.index(it, m.species, m.form) }
                    // Types prefer the form-aware info record and fall back to the personal record
                    // at the species id.
                    XyBossMon(m.species, text?.species?.getOrNull(m.species) ?: "#${m.species}",
                        layout.iconIndex(m.species, m.form, false)?.let(layout::iconAsset), m.level,
                        types = (idx?.let { info?.getOrNull(it) }?.let { listOf(it.type1, it.type2) }
                            ?: personal?.getOrNull(m.species)?.toList())
                            ?.distinct()?.mapNotNull { Gen6Moves.TYPES.getOrNull(it) } ?: emptyList(),
                        moves = m.moves.map { text?.moves?.getOrNull(it) ?: "#$it" })
                })
        }
    }

    /** A species's Pokédex detail page: base stats, abilities, height and weight, level-up
     *  moves, machines, the evolution line, "how" each step happens, places to find it.
     *  Null when [info] has no entry for [species]. */
    fun dexDetail(species: Int, text: Gen6Text?, info: List<Gen6Personal.Info>?,
                  moves: List<Gen6Moves.Move>?,
                  levelUp: List<List<Gen6Dex.LevelMove>>?,
                  evolutions: List<List<Gen6Dex.Evolution>>?,
                  tables: List<List<Gen6Wild.Table>>?,
                  placeOf: (Int) -> String,
                  sunMoon: Boolean,
                  secondVersion: Boolean = false,
                  machines: List<Int>? = null,
                  metric: Boolean = false): XyDexDetail? {
        // The detail record is indexed by species id alone; forms are not consulted.
        val base = info?.getOrNull(species) ?: return null
        val s = base.stats

        // pre-evolution map for the walk back to the base species: parents[c] = the species
        // that evolves into c; parents keep the LOWEST id per child
        val parents = HashMap<Int, Int>()
        // only entries within the species name count are parents
        val speciesCount = text?.species?.size ?: Int.MAX_VALUE
        // Only entries 1..speciesCount, within info's size, can be parents. Ascending order with
        // putIfAbsent keeps the lowest parent id for each child.
        evolutions?.take(info.size)?.forEachIndexed { e, edges ->
            if (e in 1..speciesCount) for (edge in edges) parents.putIfAbsent(edge.species, e)
        }
        var b = species
        // Walks back at most four steps, so a loop in parents cannot spin forever. If C's parent
        // is B and B's parent is A, b reaches A after two steps and the last two steps change
        // nothing.
        repeat(4) { parents[b]?.let { b = it } }
        val chain = buildList {
            val pending = ArrayDeque(listOf(b))
            val seen = HashSet<Int>()
            // The cap is checked before each species is expanded, so the last species' edges can
            // push the chain a little past 16 entries.
            while (pending.isNotEmpty() && size < 16) {
                val sp = pending.removeFirst()
                // A species reached twice, or through a loop, is expanded only once.
                if (!seen.add(sp)) continue
                // Duplicate edges with the same target and method make a single row.
                for (edge in evolutions?.getOrNull(sp).orEmpty().distinctBy { it.species to it.method }) {
                    add(XyDexEvo(
                        from = text?.species?.getOrNull(sp) ?: "#$sp",
                        to = text?.species?.getOrNull(edge.species) ?: "#${edge.species}",
                        how = Gen6Dex.how(edge, sunMoon, text),
                        fromSpecies = sp, toSpecies = edge.species))
                    pending.add(edge.species)
                }
            }
        }
        // every place this species is wild, each method listed once
        val places = LinkedHashMap<String, LinkedHashSet<String>>()
        // The table list index is the place id handed to placeOf. Places with blank names are
        // skipped. Methods keep first-seen order and appear once each.
        tables?.forEachIndexed { place, ts ->
            ts.forEach { t ->
                if (t.slots.any { it.species == species })
                    placeOf(place).takeIf { it.isNotBlank() }?.let {
                        places.getOrPut(it) { LinkedHashSet() }.add(t.method) }
            }
        }
        return XyDexDetail(
            // six base stats, reordered for display
            stats = listOf(s[0], s[1], s[2], s[4], s[5], s[3]),
            abilities = buildList {
                // The second ability is listed only when it differs from the first.
                dexAbility(text, base.abilities[0])?.let(::add)
                // The hidden ability is compared only with the first ability, not the second.
                if (base.abilities[1] != base.abilities[0]) dexAbility(text, base.abilities[1])?.let(::add)
            },
            hiddenAbility = base.abilities[2].takeIf { it != base.abilities[0] }
                ?.let { dexAbility(text, it) },
            evolutions = chain, moves = levelUp?.getOrNull(species).orEmpty()
                .map { XyDexMove(it.level, text?.moves?.getOrNull(it.move) ?: "#${it.move}",
                    moves?.getOrNull(it.move)?.let { m -> Gen6Moves.TYPES.getOrNull(m.type) } ?: "NORMAL", it.move) },
            areas = places.map { (place, methods) -> "$place: ${methods.joinToString(", ")}" },
            category = text?.categories?.getOrNull(species)?.takeIf { it.isNotBlank() },
            text = text?.dexText(species, secondVersion)?.takeIf { it.isNotBlank() },
            machines = machines.orEmpty().mapIndexedNotNull { m, move ->
                val bit = (base.machines.getOrNull(m / 8)?.toInt() ?: 0) shr (m % 8) and 1
                // Machine m is bit m % 8 of byte m / 8. Machine 10 is bit 2 of byte 1. A missing
                // byte reads as 0.
                if (bit == 0) null else XyDexMachine(
                    label = Gen6Code.machineLabel(m), item = Gen6Code.machineItem(m),
                    name = text?.moves?.getOrNull(move) ?: "#$move",
                    type = moves?.getOrNull(move)?.let { Gen6Moves.TYPES.getOrNull(it.type) } ?: "NORMAL",
                    move = move)
            },
            height = base.heightCm.takeIf { it > 0 }?.let {
                // Centimetres to metres with one decimal, truncated: 165 gives "1.6 m". Imperial
                // uses rounded decimetres: (165 + 5) / 10 = 17.
                if (metric) "${it / 100}.${it % 100 / 10} m"
                else formatDexHeight((it + 5) / 10)   // decimetres, rounded
            },
            weight = base.weightHg.takeIf { it > 0 }?.let {
                // Hectograms to kilograms: 905 gives "90.5 kg".
                if (metric) "${it / 10}.${it % 10} kg" else formatDexWeight(it)
            },
        )
    }

    /**
     * Ability id 0 and blank names both give null, so they never reach the lists.
     */
    private fun dexAbility(text: Gen6Text?, id: Int): String? =
        if (id == 0) null else text?.abilities?.getOrNull(id)?.takeIf { it.isNotBlank() }

    /**
     * Only the place name is filled. The other fields are null or zero.
     */
    fun location(sample: Gen6Reader.Sample, text: Gen6Text?, zones: IntArray?) =
        LocationView(Gen6Zones.placeName(zones, text, sample.zone), null,
                     0, 0, 0, 0)

    /** The bag as item views; a machine's name carries its move when [machineMove] has one. */
    fun bag(sample: Gen6Reader.Sample, text: Gen6Text?,
            itemIcon: (Int) -> String? = { null },
            machineMove: Map<Int, String> = emptyMap()) =
        sample.bag.map {
            // A machine's name gets its move appended after a space when machineMove has one. Any
            // other item keeps its plain name.
            ItemView(it.id,
                (text?.items?.getOrNull(it.id) ?: "#${it.id}").let { n -> machineMove[it.id]?.let { m -> "$n $m" } ?: n },
                it.count, iconAsset = itemIcon(it.id), pocket = it.pocket,
                description = text?.itemDescription(it.id).orEmpty())
        }
}
