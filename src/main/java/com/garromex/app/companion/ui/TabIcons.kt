/*
 * Holds a fixed set of pixel-art icons, each a list of row strings plus its own map from
 * characters to colours, and a lookup from tab id strings to those icons. Each string is read as
 * one row, and each character in it as one column coloured through that icon's palette. Every
 * palette maps 'k' to the shared OUTLINE, while other letters are local to one icon, so the same
 * letter can mean different colours in different icons. Because TabIcons is an object, the icons
 * are built once, on first access, and forTab hands back those same instances on every call.
 * forTab matches its sixteen ids exactly and case-sensitively, one icon per id.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * The on-phone icon for each main tab, in a bit-art style (a dark outline, a couple of fills,
 * big pixels). Drawn on a 16×16 grid — one char per pixel, looked up in the icon's palette;
 * chars missing from the palette are left empty.
 */
object TabIcons {

    /**
     * Pairs a picture with its colours: each string in bitmap is one row, with its index in the
     * list as the y position and each character's index as the x position. palette is looked up by
     * Char, so keys are case-sensitive ('g' and 'G' are different entries), and a missing key
     * gives null from the Map.
     */
    class TabIcon(
        val bitmap: List<String>,
        val palette: Map<Char, Color>,
    )

    /** Pixel grid side. */
    const val SIZE = 16

    /**
     * Opaque dark grey shared by every icon under the key 'k'; the leading FF byte of each ARGB
     * literal here is full alpha.
     */
    private val OUTLINE = Color(0xFF303038)
    /**
     * Shared near-white used as 'w' by party, guide, states and dungeon; other icons give their
     * light tones their own literals (boxes maps 'w' to a grey, jobs to a cream), so changing this
     * does not touch those.
     */
    private val WHITE = Color(0xFFF8F8F8)

    /**
     * Party icon: a ball with a red upper half and a pale 'h' highlight at the upper left, a white
     * lower half, and a dark band across the middle (rows 7–8) holding a square white button at
     * its centre.
     */
    private val party = TabIcon(listOf(
        ".....kkkkkk.....",
        "...kkrrrrrrkk...",
        "..krhhrrrrrrrk..",
        ".krhrrrrrrrrrrk.",
        ".krrrrrrrrrrrrk.",
        "krrrrrrrrrrrrrrk",
        "krrrrrkkkkrrrrrk",
        "kkkkkkwwwwkkkkkk",
        "kkkkkkwwwwkkkkkk",
        "kwwwwwkkkkwwwwwk",
        "kwwwwwwwwwwwwwwk",
        ".kwwwwwwwwwwwwk.",
        ".kwwwwwwwwwwwwk.",
        "..kwwwwwwwwwwk..",
        "...kkwwwwwwkk...",
        ".....kkkkkk.....",
    ), mapOf(
        'k' to OUTLINE, 'r' to Color(0xFFE83838), 'h' to Color(0xFFFF9C8C), 'w' to WHITE,
    ))

    /**
     * Dex icon: a red handheld device with a small framed blue screen at the upper left, yellow
     * and green indicator dots beside it on row 2, a larger green screen with a pale 'l' glint in
     * the middle, and dark button marks on row 13. Its 'r' red is a different shade from the party
     * icon's 'r'.
     */
    private val dex = TabIcon(listOf(
        "..kkkkkkkkkkkk..",
        ".krrrrrrrrrrrrk.",
        ".krkkkkrryrgrrk.",
        ".krkbbkrrrrrrrk.",
        ".krkbbkrrrrrrrk.",
        ".krkkkkrrrrrrrk.",
        ".krrrrrrrrrrrrk.",
        ".krkkkkkkkkkkrk.",
        ".krkggggggggkrk.",
        ".krkgllgggggkrk.",
        ".krkggggggggkrk.",
        ".krkkkkkkkkkkrk.",
        ".krrrrrrrrrrrrk.",
        ".krkkrrrrrkkkrk.",
        ".krrrrrrrrrrrrk.",
        "..kkkkkkkkkkkk..",
    ), mapOf(
        'k' to OUTLINE, 'r' to Color(0xFFD83030), 'b' to Color(0xFF58B0F8),
        'y' to Color(0xFFF8D030), 'g' to Color(0xFF88D870), 'l' to Color(0xFFC8F8B8),
    ))

    /**
     * Map icon: a folded sheet in three panels, the middle one ('q') a darker shade to read as a
     * fold. A red 'x' trail runs diagonally through the left and middle panels, and in the right
     * panel rows 6–9 form an X mark below a blue 'b' patch; the left panel has a green 'g' patch
     * at the top.
     */
    private val map = TabIcon(listOf(
        "kkkkkk....kkkkkk",
        "kppppkkkkkkppppk",
        "kggppkqqqqkppbbk",
        "kgggpkqqqqkpbbbk",
        "kggppkqqqqkppbbk",
        "kppppkqqqqkppppk",
        "kppppkqqqqkxppxk",
        "kppppkqqqxkpxxpk",
        "kppppkqqxqkpxxpk",
        "kppppkqxqqkxppxk",
        "kppxpkxqqqkppppk",
        "kpxppkqqqqkppppk",
        "kppppkqqqqkppppk",
        "kppppkqqqqkppppk",
        "kkkkkkqqqqkkkkkk",
        ".....kkkkkk.....",
    ), mapOf(
        'k' to OUTLINE, 'p' to Color(0xFFF8E8B8), 'q' to Color(0xFFE0C888),
        'g' to Color(0xFF70C058), 'b' to Color(0xFF58A8F0), 'x' to Color(0xFFE03830),
    ))

    /**
     * Bag icon: a handle loop in rows 0–2, a dark brown 'd' flap over a lighter 'b' body, and a
     * yellow two-pixel clasp at the centre of rows 8–9, outlined so it reads against both browns.
     */
    private val bag = TabIcon(listOf(
        ".....kkkkkk.....",
        "....kk....kk....",
        "....k......k....",
        "..kkkkkkkkkkkk..",
        ".kddddddddddddk.",
        "kddddddddddddddk",
        "kddddddddddddddk",
        "kddddddkkddddddk",
        "kbbbbbkyykbbbbbk",
        "kbbbbbkyykbbbbbk",
        "kbbbbbbkkbbbbbbk",
        "kbbbbbbbbbbbbbbk",
        "kbbbbbbbbbbbbbbk",
        "kbbbbbbbbbbbbbbk",
        ".kbbbbbbbbbbbbk.",
        "..kkkkkkkkkkkk..",
    ), mapOf(
        'k' to OUTLINE, 'd' to Color(0xFFA06030), 'b' to Color(0xFFD08848), 'y' to Color(0xFFF8D030),
    ))

    /**
     * Guide icon: a book with a dark blue 'd' spine on the left, a lighter blue cover, a framed
     * yellow title label in rows 3–5, a red bookmark poking out at the top, and white and grey
     * page edges at the bottom.
     */
    private val guide = TabIcon(listOf(
        ".kkkkkkkkrrkkk..",
        "kddbbbbbbrrbbk..",
        "kddbbbbbbbbbbbk.",
        "kddbkkkkkkkkbbk.",
        "kddbkyyyyyykbbk.",
        "kddbkkkkkkkkbbk.",
        "kddbbbbbbbbbbbk.",
        "kddbbbbbbbbbbbk.",
        "kddbbbbbbbbbbbk.",
        "kddbbbbbbbbbbbk.",
        "kddbbbbbbbbbbbk.",
        "kddbbbbbbbbbbbk.",
        "kdkwwwwwwwwwwwwk",
        "kdkssssssssssssk",
        ".kkkkkkkkkkkkkkk",
    ), mapOf(
        'k' to OUTLINE, 'd' to Color(0xFF2850A8), 'b' to Color(0xFF4880E0),
        'y' to Color(0xFFF8D030), 'w' to WHITE, 's' to Color(0xFFC8C8D0), 'r' to Color(0xFFE03830),
    ))

    /**
     * Card icon: a pale card with a two-row red header, a framed portrait on the left (brown hair
     * 'a', skin 's', blue 'p' shirt) beside grey 'l' text lines, and a row of yellow 'y' marks
     * near the bottom. This picture is wider than it is tall.
     */
    private val card = TabIcon(listOf(
        ".kkkkkkkkkkkkkk.",
        "khhhhhhhhhhhhhhk",
        "khhhhhhhhhhhhhhk",
        "kcccccccccccccck",
        "kckkkkkcccccccck",
        "kckaaakcllllllck",
        "kckssskcccccccck",
        "kckpppkcllllccck",
        "kckkkkkcccccccck",
        "kcccccccccccccck",
        "kcyycyycyyccccck",
        ".kkkkkkkkkkkkkk.",
    ), mapOf(
        'k' to OUTLINE, 'h' to Color(0xFFE85848), 'c' to Color(0xFFD8F0F0),
        'a' to Color(0xFF805030), 's' to Color(0xFFF8C8A0), 'p' to Color(0xFF4880E0),
        'l' to Color(0xFF708890), 'y' to Color(0xFFF0B820),
    ))

    /**
     * States icon: a purple disk with a grey shutter and dark slot at the top and a white label
     * with grey lines below; the top-right corner is cut away by the '.' cells in rows 0–1.
     */
    private val states = TabIcon(listOf(
        "kkkkkkkkkkkkkk..",
        "kbbkssssssskbbk.",
        "kbbkssddssskbbbk",
        "kbbkssddssskbbbk",
        "kbbkssssssskbbbk",
        "kbbbkkkkkkkbbbbk",
        "kbbbbbbbbbbbbbbk",
        "kbbwwwwwwwwwwbbk",
        "kbbwllllllllwbbk",
        "kbbwwwwwwwwwwbbk",
        "kbbwllllllwwwbbk",
        "kbbwwwwwwwwwwbbk",
        "kbbwwwwwwwwwwbbk",
        "kkkkkkkkkkkkkkkk",
    ), mapOf(
        'k' to OUTLINE, 'b' to Color(0xFF7048C8), 's' to Color(0xFFD0D0D8),
        'd' to Color(0xFF606070), 'w' to WHITE, 'l' to Color(0xFF9090A0),
    ))

    /**
     * Achievements icon: a yellow cup with a pale 'h' stripe down its left side, handle loops on
     * rows 1–4 whose insides stay empty, a narrowing stem, an orange 'o' base and a brown 'd'
     * plinth.
     */
    private val achievements = TabIcon(listOf(
        "..kkkkkkkkkkkk..",
        "kkkyhyyyyyyyykkk",
        "k.kyhyyyyyyyyk.k",
        "k.kyhyyyyyyyyk.k",
        ".kkyhyyyyyyyykk.",
        "...kyhyyyyyyk...",
        "....kyyyyyyk....",
        ".....kyyyyk.....",
        "......kyyk......",
        "......kyyk......",
        ".....kkyykk.....",
        "....kooooook....",
        "...kkkkkkkkkk...",
        "...kddddddddk...",
        "...kkkkkkkkkk...",
    ), mapOf(
        'k' to OUTLINE, 'y' to Color(0xFFF8C830), 'h' to Color(0xFFFFF0A0),
        'o' to Color(0xFFD89820), 'd' to Color(0xFF905830),
    ))

    /** Tombstone for NUZLOCKE — a stone marker on a small mound. */
    val grave = TabIcon(listOf(
        "................",
        ".....kkkkkk.....",
        "...kkwwsssskk...",
        "..kwwssddsssdk..",
        "..kwsssddsssdk..",
        "..kwsddddddsdk..",
        "..kwsddddddsdk..",
        "..kwsssddsssdk..",
        "..kwsssddsssdk..",
        "..kwsssddsssdk..",
        "..kwssssssssdk..",
        "..kwssssssssdk..",
        ".gkkkkkkkkkkkkg.",
        "gggGggggggGggggg",
        "ggggggGgggggggGg",
        "GGGGGGGGGGGGGGGG",
    ), mapOf('k' to OUTLINE, 'w' to Color(0xFFE0E0E8), 's' to Color(0xFFA8A8B8),
        'd' to Color(0xFF686878), 'g' to Color(0xFF58B848), 'G' to Color(0xFF388830)))

    /**
     * Boxes icon: a screen with a grey frame and a green display dotted with red, blue and yellow
     * pixels, on a stand. Here 'w' is a light grey rather than WHITE, since every palette is
     * independent.
     */
    private val boxes = TabIcon(listOf(
        "................",
        ".kkkkkkkkkkkkkk.",
        ".kwwwwwwwwwwwwk.",
        ".kwkkkkkkkkkkwk.",
        ".kwkggggggggkwk.",
        ".kwkgrgggbggkwk.",
        ".kwkggggggggkwk.",
        ".kwkggyggggrkwk.",
        ".kwkggggggggkwk.",
        ".kwkkkkkkkkkkwk.",
        ".kwwwwwwwwwwwwk.",
        ".kkkkkkkkkkkkkk.",
        "......kssk......",  // ┐ a PC-terminal stand
        ".....kssssk.....",
        "...kkkkkkkkkk...",
        "...kssssssssk...",
    ), mapOf('k' to OUTLINE, 'w' to Color(0xFFD8D8E0), 's' to Color(0xFF9898A8),
        'g' to Color(0xFF78C058), 'r' to Color(0xFFE83838), 'b' to Color(0xFF3878E8), 'y' to Color(0xFFF8C830)))

    /**
     * Every row reads the same backwards, so the two blades mirror each other about the vertical
     * centre line; 'w' is the grey blade colour and 'b' the brown pommel.
     */
    private val battle = TabIcon(listOf(
        "kk............kk",
        "kwk..........kwk",
        ".kwk........kwk.",
        "..kwk......kwk..",  // two blades crossed (upper left
        "...kwk....kwk...",                                  // → bottom right), with the little
        "....kwk..kwk....",                                  // guard at the grip
        ".....kwkkwk.....",// the crossing
        "......kwwk......",
        "......kwwk......",
        ".....kwkkwk.....",
        "..kkkwk..kwkkk..",
        "..kyyk....kyyk..",// the guard
        "...kyk....kyk...",
        "..kyyyk..kyyyk..",// the grip
        ".kbk.kk..kk.kbk.",// the pommel
        ".kk..........kk.",
    ), mapOf('k' to OUTLINE, 'w' to Color(0xFFD8D8E0), 'y' to Color(0xFFF8C830), 'b' to Color(0xFF8A5A2A)))

    /**
     * Red roof rising to a two-pixel peak on row 1, cream walls, two blue 2×2 windows and a brown
     * door three rows tall. Like grave, sparkles and missions it is public, so callers can use it
     * directly as well as through forTab("HOME").
     */
    val home = TabIcon(listOf(
        "................",
        ".......kk.......",  // ◆ small house (roof + body/door)
        "......krrk......",
        ".....krrrrk.....",
        "....krrrrrrk....",
        "...krrrrrrrrk...",
        "..krrrrrrrrrrk..",
        ".kkkkkkkkkkkkkk.",
        "..kwwwwwwwwwwk..",
        "..kwuuwwwwuuwk..",
        "..kwuuwkkwuuwk..",
        "..kwwwkbbkwwwk..",
        "..kwwwkbbkwwwk..",
        "..kwwwkbbkwwwk..",
        "..kkkkkkkkkkkk..",
        "................",
    ), mapOf('k' to OUTLINE, 'r' to Color(0xFFE05048), 'w' to Color(0xFFF8E8B8),
        'u' to Color(0xFF58A8F0), 'b' to Color(0xFFA0683A)))

    /** sparkle, a starburst for cute flair. */
    val sparkles = TabIcon(listOf(
        "................",
        "......k.........",  // ✦  a 4-point sparkle + a couple of dots
        ".....kyk........",
        ".....kyk........",
        "....kyWyk.....k.",
        "..kkyWWWykk..kpk",
        ".kyyWWWWWyyk.kpk",
        "..kkyWWWykk.kpWk",
        "....kyWyk....kpk",
        ".....kyk.....kpk",
        ".....kyk......k.",
        "......k...k.....",
        ".........kbk....",
        "........kbWbk...",
        ".........kbk....",
        "..........k.....",
    ), mapOf('k' to OUTLINE, 'y' to Color(0xFFF8C830), 'W' to Color(0xFFFFF4C0),
        'p' to Color(0xFFF070A8), 'b' to Color(0xFF58A8F0)))

    /** Icon for the DUNGEON tab: a framed entrance with steps leading down. */
    private val dungeon = TabIcon(listOf(
        "..kkkkkkkkkkkk..",
        ".kssssssssssssk.",
        "kssddddddddddssk",
        "ksddddddddddddsk",
        "ksddddddddddddsk",
        "ksdddddddddwwwsk",
        "ksdddddddddwkksk",
        "ksddddddwwwwkksk",
        "ksddddddwkkkkksk",
        "ksdddwwwwkkkkksk",
        "ksdddwkkkkkkkksk",
        "kswwwwkkkkkkkksk",
        "kswkkkkkkkkkkksk",
        "kssssssssssssssk",
        ".kkkkkkkkkkkkkk.",
        "................",
    ), mapOf(
        'k' to OUTLINE,
        's' to Color(0xFF8C6B4A),   // frame
        'd' to Color(0xFF214A6B),
        'w' to WHITE,
    ))

    /**
     * Jobs icon: an envelope with a cream body, a darker 'p' flap folding down to a point, and a
     * red seal at the flap's tip. The drawn part fills rows 2–12 only, and the empty rows above
     * and below leave it sitting above centre on the grid.
     */
    private val jobs = TabIcon(listOf(
        "................",
        "................",
        "kkkkkkkkkkkkkkkk",
        "kwkppppppppppkwk",
        "kwwkppppppppkwwk",
        "kwwwkppppppkwwwk",
        "kwwwwkkrrkkwwwwk",
        "kwwwwwkrrkwwwwwk",
        "kwwwwwwkkwwwwwwk",
        "kwwwwwwwwwwwwwwk",
        "kwwwwwwwwwwwwwwk",
        "kwwwwwwwwwwwwwwk",
        "kkkkkkkkkkkkkkkk",
        "................",
        "................",
        "................",
    ), mapOf('k' to OUTLINE, 'w' to Color(0xFFF0E8D0),
        'p' to Color(0xFFD8CCA8), 'r' to Color(0xFFD83030)))

    /** Clipboard for MISSIONS — a clasp, a clip, a checklist card and green ticks. */
    val missions = TabIcon(listOf(
        "................",
        ".....kkkkkk.....",
        "..kkkkSSSSkkkk..",
        ".kBBkSSSSSSkBBk.",
        ".kBWkkkkkkkkWBk.",
        ".kBWWWWWWWWWWBk.",
        ".kBWllllWWWWWBk.",
        ".kBWWWWWWWWWgBk.",
        ".kBWlllllWWgWBk.",
        ".kBWWWWWgWgWWBk.",
        ".kBWllllWgWWWBk.",
        ".kBWWWWWWWWWWBk.",
        ".kBWllllllWWWBk.",
        ".kBWWWWWWWWWWBk.",
        ".kBBBBBBBBBBBBk.",
        "..kkkkkkkkkkkk..",
    ), mapOf('k' to OUTLINE, 'B' to Color(0xFFB07840), 'W' to Color(0xFFF8F8F0),
        'S' to Color(0xFFC0C8D0), 'l' to Color(0xFF8890A0), 'g' to Color(0xFF38B048)))

    /**
     * The picture for a tab, keyed by the tab id; null for an unknown id.
     */
    fun forTab(id: String): TabIcon? = when (id) {
            "HOME"    -> home
            "PARTY"   -> party
            "DEX"     -> dex
            "ITEMS"   -> bag
            "MAP"     -> map
            "JOBS"    -> jobs
            "NUZLOCKE" -> grave
            "GUIDE"   -> guide
            "MISSIONS"-> missions
            "CARD"    -> card
            "BOXES"   -> boxes
            "HUNT"    -> sparkles
            "DUNGEON"-> dungeon
            "ACHIEVEMENTS"-> achievements
            "STATES"  -> states
            "BATTLE" -> battle
            else -> null                   // unknown tab id → no icon (the row just won't show one)
        }
}
