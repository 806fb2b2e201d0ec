/*
 * Defines the pixel-art sprites for the tools and a few other screens as data: each sprite is a
 * list of text rows plus a map from a letter to an opaque ARGB Color. The letters are local to
 * each sprite's own map, so the same letter can mean different colours in different sprites; 'g'
 * is gold in the kits sprite but green in the PC one. The '.' character has no entry in any map.
 * Ten private sprites are reached only through [of] by tool id, while games, toolbox and settings
 * are public and read directly.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * Pixel-art sprite icons for the tools. [of] returns the sprite for a tool id,
 * or null when that id has no sprite.
 */
object ToolIcons {

    /**
     * Matches the id with exact, case-sensitive string equality, so of("PC") gives the pcGame
     * sprite but of("pc"), an empty string or any other id falls to the else branch and gives
     * null. Exactly ten ids are mapped. The public games, toolbox and settings sprites cannot be
     * reached this way, so callers have to use those properties directly. The function reads the
     * sprite properties declared below it. This works because it runs only after the object is
     * fully initialized, not while it is being set up.
     */
    fun of(id: String): TabIcons.TabIcon? = when (id) {
        "PC" -> pcGame
        "EDIT" -> edit
        "KITS" -> kits
        "PATCH" -> patch
        "COLLECTION" -> collection
        "TRANSFER" -> transfer
        "LINK" -> link
        "PALPARK" -> palPark
        "TRADE" -> trade
        "RANDOM" -> random
        else -> null
    }

    /**
     * Every sprite's palette maps 'k' to this colour, so changing it recolours the outline of all
     * thirteen sprites at once. It must stay declared above the sprites, because the object
     * initializes its properties in textual order and each palette reads this value while it is
     * being built.
     */
    private val OUTLINE = Color(0xFF303038)
    /**
     * Seven sprites map a letter to this white: 'w' in kits, patch, edit, collection, transfer and
     * random, and 'l' in the PC sprite. Like OUTLINE, it has to be declared before any sprite
     * whose palette uses it.
     */
    private val WHITE = Color(0xFFF8F8F8)

    // ── KITS ───────────────────────────────────────────────────────────────
    private val kits = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "................................",
            "................................",
            "........kkkkkkkkkkkkkkkk........",
            ".......kGGGGGGGkkGGGGGGGk.......",
            "......kGGGGGGGGkkGGGGGGGGk......",
            ".....kGGGGGGGGGkkGGGGGGGGGk.....",
            "....kkkkkkkkkkkkkkkkkkkkkkkk....",
            "....kgggggggggggggggggggggGk....",
            "....kgggggggggkkggggggggggGk....",
            "....kgggggggggkwkgggggggggGk....",
            "....kgggggggggkwkgggggggggGk....",
            "....kgggggggggkwkgggggggggGk....",
            "....kgggggggggkwkgggggggggGk....",
            "....kggggggkkkkwkkkkggggggGk....",
            "....kggggggkwwwwwwwkggggggGk....",
            "....kgggggggkwwwwwkgggggggGk....",
            "....kggggggggkwwwkggggggggGk....",
            "....kgggggggggkwkgggggggggGk....",
            "....kggggggggggkggggggggggGk....",
            "....kggggggggggggggggggggggk....",
            "....kddddddddddddddddddddddk....",
            "....kkkkkkkkkkkkkkkkkkkkkkkk....",
            "................................",
            "................................",
            "................................",
            "................................",
            "................................",
            "................................",
            "................................",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            'g' to Color(0xFFE8B048),
            'G' to Color(0xFFF8D880),
            'd' to Color(0xFFB87C28),
            'w' to WHITE,
        )
    )

    // ── PC GAME ────────────────────────────────────────────────────────────
    private val pcGame = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "................................",
            "..kkkkkkkkkkkkkkkkkkkkkkkkkkkk..",
            ".khhhhhhhhhhhhhhhhhhhhhhhhhhhhk.",
            ".khkkkkkkkkkkkkkkkkkkkkkkkkkkhk.",
            ".khkbbbbbbbbbbbbbbbbbbbbbbbbkhk.",
            ".khkbllbbbbbbbbbbbbbbbbbbbbbkhk.",
            ".khkbllbbbbbbbbbbbbbbbbbbbbbkhk.",
            ".khkbbbbbbbbbbbbbbbbbbbbbbbbkhk.",
            ".khkbbbbbbbbbggbbbbbbbbbbbbbkhk.",
            ".khkbbbbbbbbggggbbbbbbbbbbbbkhk.",
            ".khkbbbbbbbggggggbbbbbbbbbbbkhk.",
            ".khkbbbbbbggggggggbbbbbbbbbbkhk.",
            ".khkbbbbbggggggggggbbbbbbbbbkhk.",
            ".khkbbbbggggggggggggbbbbbbbbkhk.",
            ".khkggggggggggggggggggggggggkhk.",
            ".khkggggggggggggggggggggggggkhk.",
            ".khkggggggggggggggggggggggggkhk.",
            ".khkkkkkkkkkkkkkkkkkkkkkkkkkkhk.",
            ".khhhhhhhhhhhhhhhhhhhhhhhhhhhhk.",
            ".khhhhhhhhhhhhhrrhhhhhhhhhhhhhk.",
            ".kssssssssssssssssssssssssssssk.",
            "..kkkkkkkkkkkkkkkkkkkkkkkkkkkk..",
            "............kssssssk............",
            "............kssssssk............",
            "............kssssssk............",
            ".........kkkkkkkkkkkkkk.........",
            "........khhhhhhhhhhhhhhk........",
            "........kssssssssssssssk........",
            ".........kkkkkkkkkkkkkk.........",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            'h' to Color(0xFFD8E0EC),
            's' to Color(0xFFA4AEC0),
            'b' to Color(0xFF6A9BF4),
            'l' to WHITE,
            'g' to Color(0xFF5ED49A),
            'r' to Color(0xFFE05A5A),
        )
    )

    // ── PATCH ──────────────────────────────────────────────────────────────
    private val patch = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "......kkkkkkkkkkkkkkkkkkkk......",
            ".....khhhhhhhhhhhhhhhhhhhhk.....",
            ".....kssssssssssssssssssssk.....",
            ".....kssskkkkkkkkkkkkkksssk.....",
            ".....ksskwwwwwwwwwwwwwwkssk.....",
            ".....ksskwwwwwwwwwwwwwwkssk.....",
            ".....ksskwwwwwkkkkwwwwwkssk.....",
            ".....ksskwwwwwkGGkwwwwwkssk.....",
            ".....ksskwwwwwkggkwwwwwkssk.....",
            ".....ksskwkkkkGggGkkkkwkssk.....",
            ".....ksskwkGGGggggGGGkwkssk.....",
            ".....ksskwkggggggggggkwkssk.....",
            ".....ksskwkggggggggggkwkssk.....",
            ".....ksskwkkkkggggkkkkwkssk.....",
            ".....ksskwwwwwkggkwwwwwkssk.....",
            ".....ksskwwwwwkggkwwwwwkssk.....",
            ".....ksskwwwwwkkkkwwwwwkssk.....",
            ".....ksskwwwwwwwwwwwwwwkssk.....",
            ".....ksskllllllllllllllkssk.....",
            ".....kssskkkkkkkkkkkkkksssk.....",
            ".....kssssssssssssssssssssk.....",
            ".....kssssssssssssssssssssk.....",
            ".....kssssssssssssssssssssk.....",
            ".....kskksskksskksskksskksk.....",
            ".....kskksskksskksskksskksk.....",
            ".....kskksskksskksskksskksk.....",
            ".....kddddddddddddddddddddk.....",
            "......kkkkkkkkkkkkkkkkkkkk......",
            "................................",
            "................................",
        ),
        mapOf(
            'k' to OUTLINE,
            's' to Color(0xFFB4B4C4),
            'h' to Color(0xFFE0E0E8),
            'd' to Color(0xFF84849A),
            'w' to WHITE,
            'l' to Color(0xFFD8D8E0),
            'g' to Color(0xFF3FA34D),
            'G' to Color(0xFF7FD08A),
        )
    )

    // ── LINK ───────────────────────────────────────────────────────────────
    private val link = TabIcons.TabIcon(
        listOf(
            "................................",
            "....kk...kk..........kk...kk....",
            "....kk...kk..........kk...kk....",
            "....kk...kk..........kk...kk....",
            "....kk...kk..........kk...kk....",
            "...kkkkkkkkk........kkkkkkkkk...",
            "..kBBBBBBBBBk......kBBBBBBBBBk..",
            "..kbbbbbbbbbk......kbbbbbbbbbk..",
            "..kbbbbbbbbbk......kbbbbbbbbbk..",
            "..kbbbbbbbbbk......kbbbbbbbbbk..",
            "..kbbbbbbbbbk......kbbbbbbbbbk..",
            "..kbbbbbbbbbk......kbbbbbbbbbk..",
            "..kbbbbbbbbbk......kbbbbbbbbbk..",
            "..kbbbbbbbbbk......kbbbbbbbbbk..",
            "..kDDDDDDDDDk......kDDDDDDDDDk..",
            "...kkkkkkkkk........kkkkkkkkk...",
            "......kCCCk..........kCCCk......",
            "......kccck..........kccck......",
            "......kcccCk........kCccck......",
            ".......kcccCk......kCccck.......",
            ".......kccccCkkkkkkCcccck.......",
            "........kccccCCCCCCcccck........",
            ".........kcccccccccccck.........",
            "..........kkcccccccckk..........",
            "............kkkkkkkk............",
            "................................",
            "................................",
            "................................",
            "................................",
            "................................",
            "................................",
            "................................",
        ),
        mapOf(
            'k' to OUTLINE,
            'b' to Color(0xFF8058D0),
            'B' to Color(0xFFA888F0),
            'D' to Color(0xFF5A3AA0),
            'c' to Color(0xFF5A3AA0),
            'C' to Color(0xFF7A58C0),
        )
    )

    // ── TRADE ──────────────────────────────────────────────────────────────
    private val trade = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "..................k.............",
            "..................kk............",
            "..................kOk...........",
            "..................koOk..........",
            "..kkkkkkkkkkkkkkkkOooOk.........",
            "..kOOOOOOOOOOOOOOOooooOk........",
            "..kooooooooooooooooooooOk.......",
            "..koooooooooooooooooooork.......",
            "..krrrrrrrrrrrrrrroooork........",
            "..kkkkkkkkkkkkkkkkroork.........",
            "..................kork..........",
            "..................krk...........",
            "..................kk............",
            ".............k....k.............",
            "............kk..................",
            "...........kBk..................",
            "..........kBbk..................",
            ".........kBbbk..................",
            "........kBbbbBkkkkkkkkkkkkkkkk..",
            ".......kBbbbbbBBBBBBBBBBBBBBBk..",
            "......kBbbbbbbbbbbbbbbbbbbbbbk..",
            "......knbbbbbbbbbbbbbbbbbbbbbk..",
            ".......knbbbbbnnnnnnnnnnnnnnnk..",
            "........knbbbnkkkkkkkkkkkkkkkk..",
            ".........knbbk..................",
            "..........knbk..................",
            "...........knk..................",
            "............kk..................",
            ".............k..................",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            'o' to Color(0xFFF08830),
            'O' to Color(0xFFF8B870),
            'r' to Color(0xFFC06018),
            'b' to Color(0xFF3878E0),
            'B' to Color(0xFF80B0F8),
            'n' to Color(0xFF2458B0),
        )
    )

    // ── EDIT ───────────────────────────────────────────────────────────────
    private val edit = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "................................",
            "....kkkkkkkkkkkkkkkkkkkkk.......",
            "...kBBBBBksssssssssssskBBk......",
            "...kbbbbbkssssssskkksskbbBk.....",
            "...kbbbbbkssssssskkksskbbbBk....",
            "...kbbbbbkssssssskkksskbbbbBk...",
            "...kbbbbbkssssssskkksskbbbbbk...",
            "...kbbbbbkssssssskkksskbbbbbk...",
            "...kbbbbbkddddddddddddkbbbbbk...",
            "...kbbbbbkkkkkkkkkkkkkkbbbbbk...",
            "...kbbbbbbbbbbbbbbbbbbbbbbbbk...",
            "...kbbbbbbbbbbbbbbbbbbbbbbbbk...",
            "...kbbbbbbbbbbbbbbbbbbbbbbbbk...",
            "...kbbbbbbbbbbbbbbbbbbbbbbbbk...",
            "...kbbbkkkkkkkkkkkkkkkkkkbbbk...",
            "...kbbbkwwwwwwwwwwwwwwwwkbbbk...",
            "...kbbbkwwwwwwwwwwwwwwwwkbbbk...",
            "...kbbbkwwwwwwwwwwwwwwwwkbbbk...",
            "...kbbbkwwllllllllllllwwkbbbk...",
            "...kbbbkwwwwwwwwwwwwwwwwkbbbk...",
            "...kbbbkwwwwwwwwwwwwwwwwkbbbk...",
            "...kbbbkwwwwwwwwwwwwwwwwkbbbk...",
            "...kbbbkwwllllllllllllwwkbbbk...",
            "...kbbbkwwwwwwwwwwwwwwwwkbbbk...",
            "...kbbbkwwwwwwwwwwwwwwwwkbbbk...",
            "...knnnkwwwwwwwwwwwwwwwwknnnk...",
            "....kkkkkkkkkkkkkkkkkkkkkkkk....",
            "................................",
            "................................",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            'b' to Color(0xFF3878E0),
            'B' to Color(0xFF80B0F8),
            'n' to Color(0xFF2458B0),
            's' to Color(0xFFC8C8D4),
            'd' to Color(0xFF9898A8),
            'w' to WHITE,
            'l' to Color(0xFFA8A8B8),
        )
    )

    // ── PAL PARK ───────────────────────────────────────────────────────────
    private val palPark = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "..........kkkkkk................",
            "........kkhhhhhhkk..............",
            ".......khhhhhhhhhhk.............",
            "......khhhhgggghhhhk............",
            "......khhhhhgghhhghk............",
            ".....khghhhhggghggghkkk.........",
            ".....khgghhgggggggghhhhkk.......",
            ".....kggggggggggggghhhhhhk......",
            ".....kgggggggggggghhhgghhk......",
            "....khggggggggggggghggggghk.....",
            "...khhhhggggggggggggggggghk.....",
            "..khhhhhggggggggggggggggggk.....",
            "..khgggggggggggggggggggggdk.....",
            "..kggggggggggggggddgggddgdk.....",
            "..kdgggggggggggggddgggdddk......",
            "..kddgggggddgggggddddddddk......",
            "...kdddddddggggggddddddkk.......",
            "....kdddddddddddddkkkkk.........",
            "...kkkkkkkkddddddkTk....kk......",
            "..kFyFk....kkkkkkTk...kkhhkk....",
            "..kfyfk......kttTk....khgghhkkk.",
            "...kkk.......kttk....khggggghhk.",
            "....d........kttk....kdggggggghk",
            "....d........kttk.....kdggggggdk",
            "....d..kkkkkkkTTkkk...kkddddddk.",
            "kkkkdkkLLLLLkkkkkkLkkkkkkkkkkkkk",
            "kLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLk",
            "kLLLLLLllllllllllllLLLLLLLLLLLLk",
            "kllllllllllllllllllllllllllllllk",
            "kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk"
        ),
        mapOf(
            'k' to OUTLINE,
            'g' to Color(0xFF48A848),
            'h' to Color(0xFF90D870),
            'd' to Color(0xFF2E7838),
            't' to Color(0xFF8A5A30),
            'T' to Color(0xFF603C20),
            'l' to Color(0xFF70C050),
            'L' to Color(0xFFA8E088),
            'f' to Color(0xFFF06890),
            'F' to Color(0xFFF8A8C0),
            'y' to Color(0xFFF8D030),
        )
    )

    // ── COLLECTION ─────────────────────────────────────────────────────────
    private val collection = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "...kkkkkkkkkkkk..kkkkkkkkkkkk...",
            "...kwwwwwwwwwwk..kwwwwwwwwwwk...",
            "..kkwwkkkkkwwwkkkkwwwkkkkkwwkk..",
            ".kpkwkRRRRRkwwkppkwwkGGGGGkwkpk.",
            ".kpkkRrrrrrRkwkppkwkGgggggGkkpk.",
            ".kpkkrrrrrrrkwkppkwkgggggggkkpk.",
            ".kpkkrrrrrrrkwkppkwkgggggggkkpk.",
            ".kpkkrrrrrrrkwkppkwkgggggggkkpk.",
            ".kpkkrrrrrrrkwkppkwkgggggggkkpk.",
            ".kpkwkrrrrrkwwkppkwwkgggggkwkpk.",
            ".kpkwwkkkkkwwwkppkwwwkkkkkwwkpk.",
            ".kpkwwwwwwwwwwkppkwwwwwwwwwwkpk.",
            ".kpkwwwwwwwwwwkppkwwwwwwwwwwkpk.",
            ".kpkwwkkkkkwwwkppkwwwkkkkkwwkpk.",
            ".kpkwkBBBBBkwwkppkwwkYYYYYkwkpk.",
            ".kpkkBbbbbbBkwkppkwkYyyyyyYkkpk.",
            ".kpkkbbbbbbbkwkppkwkyyyyyyykkpk.",
            ".kpkkbbbbbbbkwkppkwkyyyyyyykkpk.",
            ".kpkkbbbbbbbkwkppkwkyyyyyyykkpk.",
            ".kpkkbbbbbbbkwkppkwkyyyyyyykkpk.",
            ".kpkwkbbbbbkwwkppkwwkyyyyykwkpk.",
            ".kpkwwkkkkkwwwkppkwwwkkkkkwwkpk.",
            ".kpkllllllllllkppkllllllllllkpk.",
            ".kpkkkkkkkkkkkkppkkkkkkkkkkkkpk.",
            ".kppppppppppppppppppppppppppppk.",
            ".kPPPPPPPPPPPPPPPPPPPPPPPPPPPPk.",
            "..kkkkkkkkkkkkkkkkkkkkkkkkkkkk..",
            "................................",
            "................................",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            'w' to WHITE,
            'l' to Color(0xFFD8D8E0),
            'p' to Color(0xFF9060C8),
            'P' to Color(0xFF6A40A0),
            'r' to Color(0xFFE85050),
            'R' to Color(0xFFF89898),
            'g' to Color(0xFF58B858),
            'G' to Color(0xFF98E098),
            'b' to Color(0xFF4880E0),
            'B' to Color(0xFF90B8F8),
            'y' to Color(0xFFF0C030),
            'Y' to Color(0xFFF8E088),
        )
    )

    // ── TRANSFER ───────────────────────────────────────────────────────────
    private val transfer = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "...kkkkkkkkk........kkkkkkkkk...",
            "..kGGGGGGGGGk......kBBBBBBBBBk..",
            "..kgggggggggk......kbbbbbbbbbk..",
            "..kggkkkkkggk......kbbkkkkkbbk..",
            "..kggkwwwkggk......kbbkwwwkbbk..",
            "..kggkwwwkggk......kbbkwwwkbbk..",
            "..kggkwwwkggk......kbbkwwwkbbk..",
            "..kggkkkkkggk......kbbkkkkkbbk..",
            "..kgggggggggk......kbbbbbbbbbk..",
            "..kgggggggggk......kbbbbbbbbbk..",
            "..kgggggggggk......kbbbbbbbbbk..",
            "..kgggggggggk......kbbbbbbbbbk..",
            "..kgggggggggk......kbbbbbbbbbk..",
            "..kgggggggggk......kbbbbbbbbbk..",
            "...kkkkkkkkk........kkkkkkkkk...",
            "..................k.............",
            "..................kk............",
            "..................kAk...........",
            "..................kaAk..........",
            "....kkkkkkkkkkkkkkAaaAk.........",
            "....kAAAAAAAAAAAAAaaaaAk........",
            "....kaaaaaaaaaaaaaaaaaaAk.......",
            "....kaaaaaaaaaaaaaaaaaaRk.......",
            "....kRRRRRRRRRRRRRaaaaRk........",
            "....kkkkkkkkkkkkkkRaaRk.........",
            "..................kaRk..........",
            "..................kRk...........",
            "..................kk............",
            "..................k.............",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            'g' to Color(0xFFD8B040),
            'G' to Color(0xFFF0D480),
            'b' to Color(0xFF4878D8),
            'B' to Color(0xFF88B0F0),
            'w' to WHITE,
            'a' to Color(0xFFE85050),
            'A' to Color(0xFFF89090),
            'R' to Color(0xFFB83030),
        )
    )

    // ── RANDOM: 16×16 ──────────────────────────────────────────────────────
    private val random = TabIcons.TabIcon(
        listOf(
            "................",
            "..kkkkkkkkkkkk..",
            ".kwwwwwwwwwwwwk.",
            ".kwrrwwwwwwrrwk.",
            ".kwrrwwwwwwrrwk.",
            ".kwwwwwwwwwwwsk.",
            ".kwwwwwrrwwwwsk.",
            ".kwwwwwrrwwwwsk.",
            ".kwwwwwwwwwwwsk.",
            ".kwwwwwwwwwwwsk.",
            ".kwrrwwwwwwrrsk.",
            ".kwrrwwwwwwrrsk.",
            ".kwssssssssssdk.",
            "..kkkkkkkkkkkk..",
            "................",
            "................"
        ),
        mapOf(
            'k' to OUTLINE,
            'w' to WHITE,
            's' to Color(0xFFC0C0D0),
            'd' to Color(0xFF9090A8),
            'r' to Color(0xFFE04040),
        )
    )

    // ── GAMES ──────────────────────────────────────────────────────────────
    val games = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "......kkkkkkkkkkkkkkkkkkkk......",
            ".....khhhhhhhhhhhhhhhhhhhhk.....",
            ".....kssssssssssssssssssssk.....",
            ".....kssskkkkkkkkkkkkkksssk.....",
            ".....ksskBBBBBBBBBBBBBBkssk.....",
            ".....ksskbbbbbbbbbbbbbbkssk.....",
            ".....ksskbbbbbbbbbbbbbbkssk.....",
            ".....ksskbbbbbkkkkbbbbbkssk.....",
            ".....ksskbbbbkYYYYkbbbbkssk.....",
            ".....ksskbbbkYyyyyYkbbbkssk.....",
            ".....ksskbbbkyyyyyykbbbkssk.....",
            ".....ksskbbkYyyyyyyYkbbkssk.....",
            ".....ksskbbbkyyyyyykbbbkssk.....",
            ".....ksskbbbkyyyyyykbbbkssk.....",
            ".....ksskbbbbkyyyykbbbbkssk.....",
            ".....ksskbbbbbkkkkbbbbbkssk.....",
            ".....ksskbbbbbbbbbbbbbbkssk.....",
            ".....ksskbbbbbbbbbbbbbbkssk.....",
            ".....kssknnnnnnnnnnnnnnkssk.....",
            ".....kssskkkkkkkkkkkkkksssk.....",
            ".....kssssssssssssssssssssk.....",
            ".....kssssssssssssssssssssk.....",
            ".....kssssssssssssssssssssk.....",
            ".....kskksskksskksskksskksk.....",
            ".....kskksskksskksskksskksk.....",
            ".....kskksskksskksskksskksk.....",
            ".....kddddddddddddddddddddk.....",
            "......kkkkkkkkkkkkkkkkkkkk......",
            "................................",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            's' to Color(0xFFB4B4C4),
            'h' to Color(0xFFE0E0E8),
            'd' to Color(0xFF84849A),
            'b' to Color(0xFF3878E0),
            'B' to Color(0xFF80B0F8),
            'n' to Color(0xFF2458B0),
            'y' to Color(0xFFF8D030),
            'Y' to Color(0xFFF8E890),
        )
    )

    // ── TOOLBOX ────────────────────────────────────────────────────────────
    val toolbox = TabIcons.TabIcon(
        listOf(
            "................................",
            "................................",
            "..........kkkkkkkkkkkk..........",
            ".........kGGGGGGGGGGGGk.........",
            ".........kggkkkkkkkkggk.........",
            ".........kgk........kgk.........",
            ".........kgk........kgk.........",
            ".........kgk........kgk.........",
            "...kkkkkkkkkkkkkkkkkkkkkkkkkk...",
            "..khhhhhhhhhhhhhhhhhhhhhhhhhhk..",
            "..khhhhhhhhhhhhhhhhhhhhhhhhhhk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrkkkkkkrrrrrrrrrrk..",
            "..krrrrrrrrrrkYYYYkrrrrrrrrrrk..",
            "..krrrrrrrrrrkyyyykrrrrrrrrrrk..",
            "..krrrrrrrrrrkyyyykrrrrrrrrrrk..",
            "..krrrrrrrrrrkyyyykrrrrrrrrrrk..",
            "..krrrrrrrrrrkkkkkkrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..krrrrrrrrrrrrrrrrrrrrrrrrrrk..",
            "..kddddddddddddddddddddddddddk..",
            "...kkkkkkkkkkkkkkkkkkkkkkkkkk...",
            "................................",
            "................................",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            'g' to Color(0xFFA8A8B8),
            'G' to Color(0xFFD0D0DC),
            'r' to Color(0xFFE04040),
            'h' to Color(0xFFFF9080),
            'd' to Color(0xFFA02828),
            'y' to Color(0xFFF8D030),
            'Y' to Color(0xFFF8E890),
        )
    )

    // ── SETTINGS ───────────────────────────────────────────────────────────
    val settings = TabIcons.TabIcon(
        listOf(
            "................................",
            ".............kkkkkk.............",
            ".............khhhhk.............",
            ".............khhhhk.............",
            ".......k.....kssssk.....k.......",
            "......khk....kssssk....khk......",
            ".....khhhk..khsssshk..khhhk.....",
            "....kddshhkkhhsssshhkkhhsddk....",
            ".....kddshhhhsssssshhhhsddk.....",
            "......kdsshhsddddddshhssdk......",
            ".......kssssddddddddssssk.......",
            ".......ksssddkkkkkkddsssk.......",
            "......khsssdk......kdssshk......",
            ".kkkkkhhsssk........kssshhkkkkk.",
            ".khhhhhssssk........ksssshhhhhk.",
            ".khhhhsssssk........kssssshhhhk.",
            ".kddddsssssk........ksssssddddk.",
            ".kdddddssssk........kssssdddddk.",
            ".kkkkkddsssk........ksssddkkkkk.",
            "......kdssshk......khsssdk......",
            ".......kssshhkkkkkkhhsssk.......",
            ".......ksssshhhhhhhhssssk.......",
            "......khssddshhhhhhsddsshk......",
            ".....khhsddddssssssddddshhk.....",
            "....kddsddkkddssssddkkddsddk....",
            ".....kdddk..kdssssdk..kdddk.....",
            "......kdk....kssssk....kdk......",
            ".......k.....kssssk.....k.......",
            ".............kddddk.............",
            ".............kddddk.............",
            ".............kkkkkk.............",
            "................................"
        ),
        mapOf(
            'k' to OUTLINE,
            'h' to Color(0xFFD8E0EC),
            's' to Color(0xFFA4AEC0),
            'd' to Color(0xFF6E788C),
        )
    )
}
