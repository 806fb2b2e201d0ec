/*
 * Supplies a self-contained demo game for the companion UI: a small type chart, a six-member
 * party, a bag and a town map, all held in constant tables inside one object. install first saves
 * the current active game, type names, type chart, town-map model and head, then swaps in the demo
 * tables. uninstall puts the saved values back and clears the saved copies, so the two are meant
 * to be called in pairs. snapshot turns the tables into a SnapshotView, mapping each Creature to a
 * MonView by its list index. Art for the town map and the creature icons is decoded from embedded
 * Base64 image data into GameArt on demand, and keys already present are skipped.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.ItemView
import com.garromex.app.companion.data.LocationView
import com.garromex.app.companion.data.MonStats
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.PcGameTypes
import com.garromex.app.companion.data.PcTownMap
import com.garromex.app.companion.data.RegionMapModel
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.typeMatchups
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * A made-up demo game: its own type chart, party, bag and town map, swapped in over
 * the active game tables by [install].
 */
@OptIn(ExperimentalEncodingApi::class)
object InventedCompanion {
    /**
     * Location name reported by snapshot; it matches the label of the town at HOME_TILE.
     */
    private const val PLACE = "DAISY TOWN"
    /**
     * Type ids used by TYPES, PARTY and the moves. Each constant must equal the literal id of an
     * entry in TYPES, because typeName looks ids up there and throws on a miss.
     */
    private const val NORMAL = 0
    private const val FLYING = 2
    private const val POISON = 3
    private const val GROUND = 4
    private const val ROCK = 5
    private const val BUG = 6
    private const val GHOST = 7
    private const val FIRE = 10
    private const val WATER = 11
    private const val GRASS = 12
    private const val ELECTRIC = 13

    /**
     * Each entry pairs an id and a display name with three lists of other type ids from the
     * constants above. Every id in these lists, and every creature or move type, must have its own
     * entry here.
     */
    private val TYPES = listOf(
        PcGameTypes.Type(0, "Normal", emptyList(), emptyList(), listOf(GHOST)),
        PcGameTypes.Type(2, "Flying", listOf(ELECTRIC, ROCK), listOf(GRASS, BUG), listOf(GROUND)),
        PcGameTypes.Type(3, "Poison", listOf(GROUND), listOf(GRASS, POISON, BUG), emptyList()),
        PcGameTypes.Type(4, "Ground", listOf(WATER, GRASS), listOf(POISON, ROCK), listOf(ELECTRIC)),
        PcGameTypes.Type(5, "Rock", listOf(WATER, GRASS, GROUND), listOf(NORMAL, FIRE, POISON, FLYING), emptyList()),
        PcGameTypes.Type(6, "Bug", listOf(FIRE, FLYING, ROCK), listOf(GRASS, GROUND), emptyList()),
        PcGameTypes.Type(7, "Ghost", listOf(GHOST), listOf(POISON, BUG), listOf(NORMAL)),
        PcGameTypes.Type(10, "Fire", listOf(WATER, GROUND, ROCK), listOf(FIRE, GRASS, BUG), emptyList()),
        PcGameTypes.Type(11, "Water", listOf(ELECTRIC, GRASS), listOf(FIRE, WATER), emptyList()),
        PcGameTypes.Type(12, "Grass", listOf(FIRE, FLYING, POISON, BUG), listOf(WATER, ELECTRIC, GRASS, GROUND), emptyList()),
        PcGameTypes.Type(13, "Electric", listOf(GROUND), listOf(ELECTRIC, FLYING), emptyList()),
    )

    /**
     * List order sets the party slot: emberpup is slot 0 and is shown as 1. Move arguments are
     * name, type, pp, maxPp, power, so CINDER SPIT has 21 of 25 PP. pebblon has 0 HP and is shown
     * as FNT. bubblefin holds PETAL CHARM, which is also an entry in ITEMS.
     */
    private val PARTY = listOf(
        Creature("emberpup", listOf(FIRE), 18, 51, 51,
            moves = listOf(
                Move("CINDER SPIT", FIRE, 21, 25, 40),
                Move("PAW SWIPE", NORMAL, 35, 35, 40),
                Move("WARY GLARE", NORMAL, 40, 40, 0))),
        Creature("galefinch", listOf(NORMAL, FLYING), 16, 33, 44,
            gender = 2, moves = listOf(
                Move("BREEZE CUT", FLYING, 30, 35, 40),
                Move("DUST FLICK", GROUND, 15, 15, 0))),
        Creature("bubblefin", listOf(WATER), 16, 12, 44,
            status = "PSN", held = "PETAL CHARM", shiny = true,
            moves = listOf(
                Move("FIZZ POP", WATER, 30, 30, 40),
                Move("SPLASH JET", WATER, 25, 25, 40))),
        Creature("voltmouse", listOf(ELECTRIC), 17, 40, 46,
            gender = 2, moves = listOf(
                Move("STATIC NIP", ELECTRIC, 30, 30, 40),
                Move("TAIL FLICK", NORMAL, 30, 30, 0))),
        Creature("pebblon", listOf(ROCK, GROUND), 14, 0, 48,
            gender = 3, moves = listOf(Move("BODY BUMP", NORMAL, 35, 35, 40))),
        Creature("wisplet", listOf(GHOST), 12, 30, 31,
            moves = listOf(Move("FAINT GLOW", GHOST, 30, 30, 30))),
    )

    /**
     * Bag contents passed unchanged to snapshot. itemNames resolves names by the first argument of
     * each entry, so these ids should stay unique.
     */
    private val ITEMS = listOf(
        ItemView(1001, "PETAL CHARM", 1, null, 0, "A charm of pressed petals. It smells of spring."),
        ItemView(1002, "ESCAPE TWINE", 2, null, 0, "A long twine that leads you back out of a cave."),
        ItemView(2001, "SODA SPRAY", 5, null, 5, "A fizzy spray that brings back a little HP."),
        ItemView(2002, "FIZZ TONIC", 2, null, 5, "A sweet tonic that cures poison."),
        ItemView(3001, "DAISY BALL", 12, null, 1, "A ball with a daisy painted on it."),
        ItemView(4001, "SEALED LETTER", 1, null, 4, "A letter to deliver. It must not be opened."),
    )

    /**
     * Grid tile (x, y) of DAISY TOWN on the town map. snapshot uses it both as the reported tile
     * and to look up the map section.
     */
    private val HOME_TILE = 8 to 15

    /**
     * Built once, on first access from install or snapshot. It first makes sure the background
     * image is cached, then assembles the labelled points. The value is nullable because
     * PcTownMap.build returns a nullable model.
     */
    private val townMap: RegionMapModel? by lazy {
        // Decodes only when the key is missing, so an image already cached under this key is not
        // replaced. If decoding throws, runCatching yields null, nothing is cached, and the map
        // points are still built.
        if (GameArt.peek("regionmap/invented/daisy-isle.png") == null) {
            val bitmap = runCatching {
                decodeImage(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAPAAAACgCAYAAAAy2+FlAAAOfUlEQVR42u2dK85lxxHHawkBAYGGkYkDAqyQkKBBg72CgQOjyAsYaBwFeAlZQqBhQIBBFmBgYGg20R3pWjfH/ajurvf5g5bsO1J/px+/rup6Nf3jPz9/fPPN96UaxoQx3WVMhEXFmDCmvGMiLCrGhDHlHRNhUTEmjCnvmAiLijFhTHnHRFhUjAljyjsmwqJiTBhT3jERFhVjwpjyjomwqBgTxpR3TIRFxZgwprxjIiwqxoQx5R0TYVExJowp75gIi1p3TF//66dmwzrVGRMBPrvWA0oarNnfsQAZ8BVMZrjzonKhOgHr2s/nX/2h2WZ/C/DlGRMBPjvJ2wOqBdYqyC1wf/zvt812/XtYp7xjIsBnB28PqB5YHLhWwG39PW2IAV/BZIa7GZFWoOqB/ApZS+1u/Y1vvn/38a/fvf1V40IM+AomM2BR9yVvC6Zne8A2kpC91pK6o7/TAjmLOo29V0iFjryoHHh70rElIa8S+fW3HXA9IAZ8BZMZqi5qC+ARsByQX2Fuqd3cPlvfMYMY8BVMZsCiyqjOq2r1KricgwOqdN4xEeDzvfuuwMa9S0OVvs/eI8Dna7jalc7SfcAqfTMVGou6DnAkYKOp0juRadh7hVToCIsqef/1gN4rwMM7bjvz3iPAFwteTynNBVhynThhpki+MAA4wgRIn9orY9oFOJpabSmFuZFqlgdKNmFGVSbAW/XiAox78F6YKZIvEt2BVyegp4ZZLfgI3ujAngCsZeyLcje/lQrtNQGjk1xqwWdjkjZeeUOvCczOXMHNxQQ42wRw1DCvu9xj43337btP7Z8f3n5qz/9v/X6He/DpNQMRY8ncSKMJ4GwGz/vcCryj372ktIYq3VuzlbEgYswIYO0J4Gb8SC44N+dXCt7r75ZSWhoUqWsGVGkGwNEnYPUk7+XXSkYLXQGWhvf6u4VavTJvI+u/BLyvY4EqnSwSqxW1s7oZRknyp8XorOHt3Z011OqV4gI9N96u4UpTO6gSrkmZTp/Tk3xWsoZb/eLaNNVmSYkskW7Ym7dZgT5p//iJKl0pXJMyXeQlTnJO7anexhwFGnjCu2LNPg2zvFYJ6c1Nq4rIruFKUgp7xgxo8ESZXUanEmW0IVcqPEaBtyWNNdxLOwX6NBI7ViE+iRmIqkpThou8VqTT6maMBOnsd01rNacyyG7JH41qIrPqndlCNV95ogw+Me1Ip5l0jQqpVHCIRWy1dRbVzNjoGSAiyRNVUZ1PNkZmSFfU6azx2bvRY73SuyfxAtFUaYrsE7NI0asM7/P3isByrOW90rs7lTlLuJEsT58VeE82RnV4d+/DWaE/qeCZUZWmjGqz1Ma4A7xcP3ElKb1rQLNIpSzjRpo52U+LonM2xl3gbQF8F7U6ckUSN4C1Tp+VyB2JRb0LvI8GYOOmLJ7wRNHUZq2i6CMD1h0MWQD2XUlVmqKBy43akVjUCpB+9tnvh23FkAUpnc8iTd7RVb0IGYtFrSBhH5B+/PC+2Z4A38kfLNVHFlWavKTt7H3blQX50+e/azZOAEd29XgG8KsRqzKwf/77Xz61L/72x1/++/rbbshoZFWavOCVet/2CfBvf/P/7fEbx4iV/W77gPSHL9vt8W8//ft9uXaFdgYuB+asqjRZiH5Oat7JKXwCcHaD1R0BPgH3+ltEiFekOXnUrtoFt6fyrADcuwdnVadnAM+CODKp1a8An4J7/U0qZdFalSYveCU3xgjg6okMM4CvFuis9+AHZC0JLAlzRlWaNEV/lvdys1uhR62C4eoJ2hVgaSk8UqmjqtKkKfozvZdbIXjjucFPk/ojrcsraM/xaYDbUqdPyhNbqdKhVWjrzZVdnX5u8FV4o7uGrgBrgTuzUkdUpUlb9J8asaw3V2Z1+upmyWy4akGlacQaGbYiq9JkIfpnbiSpjfFc4NPNlVWd7gGc7R7cg0rbiMUxbEVTpcMEckhsDK4E4m6uTPBKHmDe0PegsjBicdxLkVRpshT9K4XGdjbGCsA7ZXei5vlqHWAefYygsjJiSUthTVWavB8nk6zaP9rAUtlLkStsaB1gUWKaLY1Y0ndhLZ7CpBNKVOB43cDaGzRibSvtA8zCcDWCytqIFVEKuwBs8cL9Y2OcqJAnGzTKm0eWB5hGHzOoPIxYrwCfhllq8ESaOb+a9Z9bG+MK8MzPZymlNV9S8D7AJCOuRlB5GLGk/cLSPIWqSnn6hMqOkaNSAvsqwJHGwoHKy4gVWY02BVhblT4xclTK1sk4Fs4aeRmxelLYG+AHT/RGsdyH5VMqEkaO7FUrrgBnGgtnjTyNWK39cQKwFE/hCrvvvMggaeTI7EM9vQN7joWzRp5GrNbeuJ0KfapKj1QvSSNH1nvwDsARAzgiGrHK3IEtVGmuFNY0cmS8B3MAjhzAcUcj1ilPYZ8X5UCsaeTIeA9uAZzl8MlkxIr0DIsrwKPTZwawhZEjmyoqcQf2LJmTwYhVJhLLoxje1XClbeTIporuAhxhLNmMWNIA7/IUVoUeQWxp5MikimZP6M8UiXWrWGjJp0ZHFksNI0cmVTR7Qn9kI1bU0jqk7RLSkMCWRo5Mqmj2hP7IRiyrhP5VnlKq0JZGjkyqaIWE/ohGLK767PE+UiiAuXWlLY0cmVTRSgn9kYxYkatTkpfoj2LEmhVGj66Kcr8/KrCz749SE8saYC5PFOGV8RMV+tTIMXueM7oqKv391mOZfb+3EWunwLslTyHvwM8JGAVzSBk5TgHwlmySAHuMZfb9nkas1liiFXcnL9F/Gko5MnKstOzPc1b/fi8jVpQ3kmY8UYRXxndjoXtGDgBQC2BrI5bUe8EWPJVJZthdsNkGiu6S0fh+ayPc7Ps9c35vp0JLnD4r9aJPF0wCAM97sDTAHkY4zvd7Fa6LWIlyCrC3Kr2S0M/NZBkZsVbdSJFcMqdusAhGOO73WyTrz8YSoRJlmZI6q/mk3Fjb7I+DVa+qqW1pzqRG0xvHnF/pqpSnVscqj4PdpaqmVohsZICvPFGU8jm78M7qZK1UGqwQS3zXqprSBRo07sEaPJGHetxrK5UoT7NbqsYSo6qm/lhupULPwG09+u21ubI/Dpa9jyxVNSMA/JTmZOUSusJ6hfb0ZUKJRc3+OFj2PrJU1TwFWFKVJiuLcgvWa/PeXNkfB8veR6aqmuVL6rTutVLQ4nGwmn1kqqqZEmCu6O/Bi8fB0EeVqpotgF+blSpNUQIx8DgY+shUVXMGsJVUpgjwwo2BPjJX1WwZZ60gJsnoqpUkBLgx0EeVqpot284VZC1VmiykL9wY6KNyVc2RkVbbyEWR7r5wY9y7j0qRcFYQk1Rg9SnAcGOgj4qRcNoVPMhL+sKNgT7uEAmnLYXNAIYbA33cNRJOE2I1gOHGQB+IhNNXpUkiGkTKgAU3BhL6q0bCaUlhQgAHEvoRCWfThwbEpgDDjYE+7hwJtwowRzsmzTKwcGOgD0TC6arRFC2IA24MJPRXnY+wAFe5ByOhH5Fwmn1oFMMjqcDqCvdgJPQjEi7aPdhdAsONgT4QCZcA4Ar+YCT0IxIu8j24pR2TZGA1EvoBLCLhkhqxKsRFI6EfkXCafaQFGG4M9IFIODmAX7Vj0qicl7WwHRL6EQmn2UcKCZw5PxgJ/YiE0+wjDcAciKMsyOkD2dECBaS/w/IBdI9IuNn4IicyPLRjeqP4nkuGOlmPRfr44X2zSW9Qi8Rx6e/gzE/mSLid9Y8QwGH2OuHJKw0WoFhuUO0+nnMs+R0aGzxSJJzE+LwSGcyfF229k+Qt2R6L9MOX7Sa9QbUie57wakTCzebnCV3WtrP+qRP6JWKlpd5MstigGSJ7egBLRMIBYN0AjtOKOCYSePRW8OpGkwZlF+DIGS6SkXDc+clqJbbQwMIXtduFOEL2UuYNOnpg6/WAPPkOrQ0eZU4tNLCQAJ+K/h7E1osq4UaKFtmzckBazk/EQ3B3fNIBHLs8mUvgSs+RRo7sqfBSRoU+UhR2x6sOMSN7VuYWc5qnEqUowFKqdPZXHTz6OAEYc5q3EmUoCawRsXWXzSUpgTGneSpRlgT4jpuLszlO5hbAxg3gEAdYo640NoYtwBkPsDtWovwVwBLvI+EeHNNAUvkenKF44m1VaAArYyCpfA/mJG94jyUdwJ5phzCQyAMc0fJ+jf3mplJmrMAx44kkXULwB8czkKzOa0bLe9SiEdrSN4wKjXvwWzcjVgXLe1T3Y2qAI1TwqA49d4NUugdLA+zpp5fgiTSiq+APjmUgqXQPPgU4mp++jApd9c4WwUBSaU5XAa6cyGACsLQqfQeVeKVJAJzd8q7hfuzNd4RKlGyAM6vSGS2rGvBWsi3MChhIXLu4c79jn9DgKZwKfacY3haQK417qlexLUgBPFLNZ2vBlcgW6rMpwJpW6cx32NfNct2UnHYnH/usAsnuFWFlLXogn2hIJzyRRc4vwiz7p/MuuCtlWar42HcB1jhEZyCPtCRJnsKq0FXdSyM1EIegTQmhkaTkGgSvIO9eb9IBLFFXOqsrpLdhshgFM5YQmqm4u2shecUxAzhy2qGUgUTL4m1l1Gitk0a96Ki1pTgQn4DLBdmKpxQqtMQ7S7uuG+uyKhqHZAVj4K7fe6TeSj2y7dncAJZ+ouXUQT9yFexKeiuLZPV78M4cRlBvwwIcRZWeSeNrVsjIz9czTOxG4kSA93WdMt+Dd+cxC7gnPFHWk2cE8arhYtddsOqa8D4kM/qDo2gwUYUZZZ8ADmij+8/ImrnrwPewNHvkXEtcMzyLoke5x7oBHGUCZn65FTWqZ8HlqNfSFs6IqrSU8e/UcFUBPgmeqMrgtf1yI6ncOyyiSolVaz7H8LdyzYhQDK6KKk3VJkDbaLFyUESWEjv2g9l1ZASzdTG4u6jShLvE/piyuSZGAR6cwAcJ45+05f7uqjThLnHvMa3E9c4OKwnjXya1OcLe+x9CwrQlPeaYVAAAAABJRU5ErkJggg=="))
            }.getOrNull()
            // A failed decode leaves GameArt without the image instead of storing null.
            if (bitmap != null) {
                GameArt.put("regionmap/invented/daisy-isle.png", bitmap)
            }
        }
        // Each town is a single labelled tile. HOLLOW CAVE is added as a bare Point in the same
        // shape, so it counts as a landmark in townTiles.
        val towns = town(8, 15, "DAISY TOWN") +
            town(8, 10, "CLOVER CITY") +
            town(14, 10, "BREEZE TOWN") +
            town(14, 6, "SUMMIT CITY") +
            town(20, 10, "HARBOR CITY") +
            town(17, 15, "SHELL TOWN") +
            town(24, 15, "LANTERN POINT") +
            listOf(PcTownMap.Point(6, 6, "HOLLOW CAVE", null))
        // Route tiles that fall on a town or landmark are dropped so the town keeps its label.
        val townTiles = towns.map { it.x to it.y }.toSet()
        // Each span is parsed as (x1 to y1) to (x2 to y2), because infix to is left-associative.
        // ROUTE 1 covers x=8, y=11..14, which is four tiles. The last ROUTE 4 span has the same
        // start and end, so it yields one tile.
        val routes = route("ROUTE 1", 8 to 11 to (8 to 14)) +
            route("ROUTE 2", 9 to 10 to (13 to 10), 14 to 7 to (14 to 9)) +
            route("ROUTE 3", 15 to 10 to (19 to 10)) +
            route("ROUTE 4", 20 to 11 to (20 to 14), 18 to 15 to (19 to 15), 20 to 15 to (20 to 15)) +
            route("ROUTE 5", 15 to 6 to (20 to 6), 21 to 6 to (21 to 9)) +
            route("ROUTE 6", 21 to 15 to (23 to 15)) +
            route("ROUTE 7", 6 to 10 to (7 to 10), 6 to 7 to (6 to 9))
        // Towns are placed ahead of the filtered route tiles in the list passed to build.
        PcTownMap.build("invented/daisy-isle", 8, 4, towns + routes.filter { (it.x to it.y) !in townTiles })
    }

    /**
     * Wraps one point in a list so towns can be joined with + in the same way as route output.
     */
    private fun town(x: Int, y: Int, name: String) = listOf(PcTownMap.Point(x, y, name, null))

    /**
     * Expands each span to every tile in the inclusive rectangle between its corners. min and max
     * make the corner order irrelevant: (13 to 10) to (9 to 10) gives the same five tiles, x=9..13
     * at y=10. A span that covers both x and y ranges fills a whole block, not just a line.
     */
    private fun route(
        name: String,
        vararg spans: Pair<Pair<Int, Int>, Pair<Int, Int>>,
    ): List<PcTownMap.Point> = spans.flatMap { (start, end) ->
        val (x1, y1) = start
        val (x2, y2) = end
        (minOf(x1, x2)..maxOf(x1, x2)).flatMap { x ->
            (minOf(y1, y2)..maxOf(y1, y2)).map { y -> PcTownMap.Point(x, y, name, null) }
        }
    }

    /**
     * An empty status and an empty held string mean none. gender defaults to 1, and types must
     * hold at least one id.
     */
    private class Creature(
        val id: String,
        val types: List<Int>,
        val level: Int,
        val hp: Int,
        val maxHp: Int,
        val status: String = "",
        val gender: Int = 1,
        val held: String = "",
        val shiny: Boolean = false,
        val moves: List<Move>,
    ) {
        /**
         * slot is zero-based, and the displayed slot is slot + 1. For example, galefinch at slot 1
         * gets 2.
         */
        fun mon(slot: Int): MonView {
            // types[0] throws on an empty type list.
            val t1 = types[0]
            // A single-typed creature passes 0xFF as its second id to typeMatchups. typeName never
            // sees this value, because the displayed types map only the ids that are present.
            val t2 = types.getOrElse(1) { 0xFF }
            // Matchups are computed once per call and then split into the three MonView lists
            // below.
            val matchups = typeMatchups(t1, t2)
            // Zero HP overrides any status with FNT. IVs, EVs, nature and ability are the same for
            // every creature. The stats after maxHp come from the level: emberpup at level 18 gets
            // 50, 45, 52, 47, 46. An empty held string becomes a null heldItem. typeName throws if
            // any creature or move type is missing from TYPES.
            return MonView(
                slot + 1,
                id.uppercase(),
                level,
                hp,
                maxHp,
                if (hp == 0) "FNT" else status,
                types.map { typeName(it) },
                iconPath(id),
                gender,
                moves = moves.mapIndexed { i, m ->
                    MoveView(m.name, typeName(m.type), m.pp, m.power, maxPp = m.maxPp)
                },
                weaknesses = matchups.weaknesses,
                resistances = matchups.resistances,
                immunities = matchups.immunities,
                stats = MonStats(
                    ivs = listOf(24, 18, 21, 30, 12, 16),
                    evs = listOf(12, 40, 0, 30, 4, 0),
                    nature = 3,
                    stats = listOf(maxHp, level * 2 + 14, level * 2 + 9,
                        level * 2 + 16, level * 2 + 11, level * 2 + 10),
                ),
                abilityName = "SPARK HEART",
                heldItem = held.ifEmpty { null },
                shiny = shiny,
            )
        }
    }

    /**
     * Argument order is pp before maxPp, while MoveView takes power before pp and maxPp by name,
     * so both call sites must keep this order.
     */
    private class Move(val name: String, val type: Int, val pp: Int, val maxPp: Int, val power: Int)

    /**
     * An id not in ITEMS gives an empty name. If ids were duplicated, the first entry would win.
     */
    val itemNames: (Int) -> String = { id -> ITEMS.firstOrNull { it.itemId == id }?.name.orEmpty() }

    /**
     * Values captured by the first install; null means not installed. uninstall restores them and
     * sets this back to null.
     */
    private var saved: Triple<GameKind, Map<Int, String>, Map<Int, Int>>? = null
    /**
     * Town-map model and head captured by the first install. It is tracked apart from saved, but
     * both are set and cleared together.
     */
    private var savedMap: Pair<RegionMapModel?, String?>? = null

    /** Installs the fictional ruleset (idempotent; restore with [uninstall]). */
    fun install() {
        // Only the first install captures values, so a second install does not overwrite the real
        // tables with the demo ones.
        if (saved == null) {
            saved = Triple(activeGame, PcGameTypes.names, PcGameTypes.chart)
        }
        if (savedMap == null) {
            savedMap = PcTownMap.model to PcTownMap.head
        }
        // From here on, install applies its changes on every call, not only the first.
        activeGame = GameKind.ESSENTIALS
        PcGameTypes.set(TYPES)
        // Decodes any icon not yet cached, so the party's icon paths resolve in GameArt.
        loadIcons()
        // Reading townMap here can trigger the lazy build. The identity check skips the reset when
        // this model is already set. If townMap is null and a model is set, set(null) clears it.
        if (PcTownMap.model !== townMap) {
            // head is cleared before the demo model is set. Its previous value was saved in
            // savedMap and comes back on uninstall.
            PcTownMap.head = null
            PcTownMap.set(townMap)
        }
    }

    /** Restores everything [install] touched. No-op when never installed. */
    fun uninstall() {
        // Returns before touching anything when install has not captured values, so savedMap is
        // left alone too.
        val (game, names, chart) = saved ?: return
        activeGame = game
        // Assigns the saved names and chart directly instead of passing them through
        // PcGameTypes.set.
        PcGameTypes.apply { this.names = names; this.chart = chart }
        // Clearing lets a later install capture fresh values.
        saved = null
        // head is restored before the model, the same order install uses.
        savedMap?.let { (model, head) ->
            PcTownMap.head = head
            PcTownMap.set(model)
        }
        savedMap = null
    }

    /**
     * Fixed demo state: connected and in battle, with money of 4200. The party is rebuilt through
     * Creature.mon on each call.
     */
    fun snapshot(): SnapshotView = SnapshotView(
        connected = true,
        inBattle = true,
        location = LocationView(PLACE, null, 0, 0, 0, 0),
        money = 4200L,
        party = PARTY.mapIndexed { i, c -> c.mon(i) },
        regionMapSectionId = townMap?.let { PcTownMap.sectionAt(it, HOME_TILE.first, HOME_TILE.second) } ?: 0,
        game = GameKind.ESSENTIALS,
        regionMapTile = HOME_TILE,
        items = ITEMS,
    )

    /**
     * first throws NoSuchElementException when no entry has this id.
     */
    private fun typeName(id: Int): String = TYPES.first { it.id == id }.name

    /**
     * Shared key for GameArt and for the paths given to the UI: "emberpup" becomes
     * "invented/emberpup.png".
     */
    private fun iconPath(id: String): String = "invented/$id.png"

    /**
     * Loads the icons first, so the returned path can be found in GameArt when the caller uses it.
     */
    fun icon(id: String): String {
        loadIcons()
        return iconPath(id)
    }

    /** Decodes any bundled icon not yet in [GameArt]; icons that fail to decode are skipped. */
    private fun loadIcons() {
        // Each entry maps a creature id to Base64 image data, and its GameArt key is built the
        // same way iconPath builds it.
        for ((key, value) in INVENTED_ICONS_PNG) {
            // Cached icons are skipped, so repeated calls only decode what is missing. Because
            // nothing is stored on failure, a failed icon is decoded again on the next call.
            if (GameArt.peek(iconPath(key)) == null) {
                val bitmap = runCatching { decodeImage(Base64.decode(value)) }.getOrNull()
                if (bitmap != null) {
                    GameArt.put(iconPath(key), bitmap)
                }
            }
        }
    }
}
