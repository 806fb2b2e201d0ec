/*
 * Defines fixed pixel-art motifs as shared singleton values, each a list of row strings plus a
 * palette map from key character to colour. A pixel's row is its list index and its column is its
 * character index within that row string. Keys are local to each motif, so 'K' maps to a different
 * colour in NAVIGATOR than in HEART. '.' is absent from every palette, so looking it up yields
 * null. Every palette colour starts with 0xFF, which is the alpha byte in Compose's ARGB
 * Color(Long), so every coloured pixel is fully opaque.
 */
package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Hand-drawn 16×16 pixel motifs. Each character is a palette key; '.' has no colour.
 * Keys: K outline, O orange casing, k dark frame, S/s blue screen and highlight,
 *       g/G green, r/R red, y/Y yellow, d dark shade.
 */
object ThemeMotifs {
    /**
     * Worked lookup: row index 4 is ".KOkSSSSSSSSkOK.", and its character at index 4 is 'S',
     * giving 0xFF7CC8F0. The same column in row 5 is 'S', but index 5 there is 's', the single
     * lighter cell. Rows 10 and 11 pair the keys: in each pair on row 10 the lighter key (g, r, y)
     * sits left of the darker one (G, R, Y), and the darker key repeats on row 11 above a 'd'
     * cell. The last two rows are all '.', so nothing is drawn there.
     */
    val NAVIGATOR = ThemeMotif(
        listOf(
            "................",
            ".KKKKKKKKKKKKKK.",
            ".KOOOOOOOOOOOOK.",
            ".KOkkkkkkkkkkOK.",
            ".KOkSSSSSSSSkOK.",
            ".KOkSsSSSSSSkOK.",
            ".KOkSSSSSSSSkOK.",
            ".KOkSSSSSSSSkOK.",
            ".KOkkkkkkkkkkOK.",
            ".KOOOOOOOOOOOOK.",
            ".KOgGOOrROOyYOK.",
            ".KOGdOORdOOYdOK.",
            ".KOOOOOOOOOOOOK.",
            "..KKKKKKKKKKKK..",
            "................",
            "................",
        ),
        mapOf(
            'K' to Color(0xFF3A1030),
            'O' to Color(0xFFF79A32),
            'k' to Color(0xFF2A2830),
            'S' to Color(0xFF7CC8F0),
            's' to Color(0xFFE8F8FF),
            'g' to Color(0xFF7CE070),
            'G' to Color(0xFF1AA428),
            'r' to Color(0xFFFF8A8A),
            'R' to Color(0xFFD8222A),
            'y' to Color(0xFFFFE680),
            'Y' to Color(0xFFE3AF0D),
            'd' to Color(0xFF222026),
        ),
    )

    // Keys: K outline, P petal, p petal hi, Y yellow center.
    val BLOSSOM = ThemeMotif(
        listOf(
            "......KKKK......",
            ".....KPppPK.....",
            ".....KPpPPK.....",
            ".KKK..KPPK..KKK.",
            "KPppK.KPPK.KppPK",
            "KPpPPKKPPKKPPpPK",
            ".KPPPPKYYKPPPPK.",
            "..KKKKYYYYKKKK..",
            "...KPKYYYYKPK...",
            "..KPPPKYYKPPPK..",
            ".KPpPPKPPKPPpPK.",
            ".KPpPK.KK.KPpPK.",
            "..KPK......KPK..",
            "...K........K...",
            "................",
            "................",
        ),
        mapOf(
            'K' to Color(0xFFB04070),
            'P' to Color(0xFFFFA0BE),
            'p' to Color(0xFFFFDCE6),
            'Y' to Color(0xFFF8D030),
        ),
    )

    // Keys: K outline, R large red, H heart highlight, D shadow.
    val HEART = ThemeMotif(
        listOf(
            "................",
            "..KKKK...KKKK...",
            ".KHHRRK.KRRRRK..",
            "KHHRRRRKRRRRRDK.",
            "KHRRRRRRRRRRRDK.",
            "KRRRRRRRRRRRRDK.",
            "KRRRRRRRRRRRDDK.",
            ".KRRRRRRRRRRDK..",
            "..KRRRRRRRRDK...",
            "...KRRRRRRDK....",
            "....KRRRRDK.....",
            ".....KRRDK......",
            "......KDK.......",
            ".......K........",
            "................",
            "................",
        ),
        mapOf(
            'K' to Color(0xFF802030),
            'R' to Color(0xFFF04860),
            'D' to Color(0xFFC02840),
            'H' to Color(0xFFFFB0C0),
        ),
    )

    // Keys: K outline, G green, g green hi, D deep green.
    val CLOVER = ThemeMotif(
        listOf(
            "....KKK..KKK....",
            "...KgGGKKgGGK...",
            "...KGGGGGGGGK...",
            "....KGGGGGGK....",
            ".KKK.KGGGGK.KKK.",
            "KgGGKKGGGGKKgGGK",
            "KGGGGGGDDGGGGGGK",
            "KGGGGGDDDDGGGGGK",
            "KGGGGGGDDGGGGGGK",
            ".KGGKKGGGGKKGGK.",
            "..KK.KGGGGK.KK..",
            "....KGGGGGGK....",
            "...KGGGKKGGGK...",
            "...KGGK.KDDKK...",
            "....KK.....KDK..",
            ".............K..",
        ),
        mapOf(
            'K' to Color(0xFF205830),
            'G' to Color(0xFF48B858),
            'g' to Color(0xFFA8E8A0),
            'D' to Color(0xFF308840),
        ),
    )

    // Keys: K outline, p pink high, Y yellow, B ice blue, G green blotch.
    val EGG = ThemeMotif(
        listOf(
            "......KKKK......",
            ".....KppppK.....",
            "....KppppppK....",
            "....KYYYYYYK....",
            "...KYYYYYYYYK...",
            "...KppppppppK...",
            "...KBpBpBpBpK...",
            "..KpBpBpBpBpBK..",
            "..KppppppppppK..",
            "..KGGGGGGGGGGK..",
            "..KGGGGGGGGGGK..",
            "..KppppppppppK..",
            "...KppppppppK...",
            "....KppppppK....",
            ".....KKKKKK.....",
            "................",
        ),
        mapOf(
            'K' to Color(0xFF705880),
            'p' to Color(0xFFFFE8F0),
            'Y' to Color(0xFFF8E070),
            'B' to Color(0xFF80B8F0),
            'G' to Color(0xFF98E0A8),
        ),
    )

    // Keys: K outline, O body, o hi, D shade, G stem, Y eyes and mouth.
    val PUMPKIN = ThemeMotif(
        listOf(
            "................",
            ".......KK.......",
            "......KGK.......",
            "...KKKKGKKKKK...",
            "..KoOOOOOOOOOK..",
            ".KoOOOOOOOOOOOK.",
            ".KOKKOOOOOOKKOK.",
            "KoOKYKOOOOKYKODK",
            "KOOOOOOKKOOOOODK",
            "KOOOOOOOOOOOOODK",
            "KOOKOKKKKKKOKODK",
            ".KOOKYYYYYYKODK.",
            ".KDOOKKOOKKOODK.",
            "..KKDDDDDDDDKK..",
            "....KKKKKKKK....",
            "................",
        ),
        mapOf(
            'K' to Color(0xFF301808),
            'O' to Color(0xFFF08820),
            'o' to Color(0xFFFFC060),
            'D' to Color(0xFFC05810),
            'G' to Color(0xFF408830),
            'Y' to Color(0xFFFFE060),
        ),
    )

    // Keys: K trunk, Y star, D dark green edge, G/g green, R red, W white, B blue.
    val TREE = ThemeMotif(
        listOf(
            ".......Y........",
            "......YYY.......",
            ".......Y........",
            ".......D........",
            "......DGD.......",
            ".....DGRGD......",
            "....DWGGGGD.....",
            ".....DGGgD......",
            "....DGGGYGD.....",
            "...DGRGGGGGD....",
            "..DGGGgGGGBGD...",
            "...DGGWGGGGD....",
            "..DGgGGGGRGGD...",
            ".DGYGGGGBGGGGD..",
            "......KKK.......",
            "......KKK.......",
        ),
        mapOf(
            'Y' to Color(0xFFFFD34A),
            'G' to Color(0xFF2E9E4A),
            'g' to Color(0xFF5CC86A),
            'D' to Color(0xFF14592A),
            'R' to Color(0xFFE0303A),
            'W' to Color(0xFFFFFFFF),
            'B' to Color(0xFF4A8CE8),
            'K' to Color(0xFF6B3A1E),
        ),
    )

    // Keys: R ribbon, r ribbon shade, L lid, G box, D box shade.
    val PRESENT = ThemeMotif(
        listOf(
            "................",
            "....RR...RR.....",
            "...R..RrR..R....",
            "....RRRrRRR.....",
            "..LLLLLRrLLLLL..",
            "..LLLLLRrLLLLL..",
            "...GGGGRrGGGD...",
            "...GGGGRrGGGD...",
            "...GGGGRrGGGD...",
            "...GGGGRrGGGD...",
            "...GGGGRrGGGD...",
            "...GGGGRrGGGD...",
            "...GGGGRrGGGD...",
            "...GGGGRrGGGD...",
            "...DDDDRrDDDD...",
            "................",
        ),
        mapOf(
            'R' to Color(0xFFE0303A),
            'r' to Color(0xFFA81822),
            'L' to Color(0xFF4CC060),
            'G' to Color(0xFF2E9E4A),
            'D' to Color(0xFF14592A),
        ),
    )

    // Keys: Y gold cap and band, y gold shadow, D outline, R red bauble, W shine.
    val ORNAMENT = ThemeMotif(
        listOf(
            "................",
            ".......YY.......",
            "......YYYY......",
            "......yyyy......",
            ".......DD.......",
            ".....DDRRDD.....",
            "....DWWRRRRD....",
            "...DWWRRRRRRD...",
            "...DWRRRRRRRD...",
            "..DRRRRRRRRRRD..",
            "..DYYYYYYYYYYD..",
            "...DRRRRRRRRD...",
            "...DRRRRRRRRD...",
            "....DRRRRRRD....",
            ".....DDRRDD.....",
            ".......DD.......",
        ),
        mapOf(
            'Y' to Color(0xFFFFD34A),
            'y' to Color(0xFFC89A20),
            'D' to Color(0xFF8A1018),
            'R' to Color(0xFFE0303A),
            'W' to Color(0xFFFFE8E8),
        ),
    )

    // Keys: B blue, W white centre.
    val SNOWFLAKE = ThemeMotif(
        listOf(
            ".......B........",
            "....B..B..B.....",
            ".....B.B.B......",
            "......BBB.......",
            ".B.....B.....B..",
            "..B....B....B...",
            "...B..BWB..B....",
            "BBBBBBWWWBBBBBB.",
            "...B..BWB..B....",
            "..B....B....B...",
            ".B.....B.....B..",
            "......BBB.......",
            ".....B.B.B......",
            "....B..B..B.....",
            ".......B........",
            "................",
        ),
        mapOf(
            'B' to Color(0xFF5890D0),
            'W' to Color(0xFFD8ECFF),
        ),
    )

    // Keys: K outline, Y gold bands and tassel, R red body, D rib, H highlight.
    val LANTERN = ThemeMotif(
        listOf(
            ".......KK.......",
            ".......KK.......",
            ".....KKKKKK.....",
            "....KYYYYYYK....",
            "...KRRRRRRRRK...",
            "..KHRRDRRDRRRK..",
            "..KHRRDRRDRRRK..",
            "..KRRRDRRDRRRK..",
            "..KRRRDRRDRRDK..",
            "...KRRRRRRRRK...",
            "....KYYYYYYK....",
            ".....KKKKKK.....",
            ".......YY.......",
            "......YYYY......",
            "......Y.YY......",
            ".......Y.Y......",
        ),
        mapOf(
            'K' to Color(0xFF501010),
            'R' to Color(0xFFE02828),
            'D' to Color(0xFFA81818),
            'H' to Color(0xFFFF8070),
            'Y' to Color(0xFFF8C830),
        ),
    )

    // Keys: K outline, Y yellow, W white core.
    val SPARKLE = ThemeMotif(
        listOf(
            "........K.......",
            ".......KYK......",
            ".......KYK......",
            "......KYYYK.....",
            "......KYWYK.....",
            ".....KYYWYYK....",
            "..KKKYYWWWYYKKK.",
            "KKYYYYWWWWWYYYYK",
            "..KKKYYWWWYYKKK.",
            ".....KYYWYYK....",
            "......KYWYK.....",
            "......KYYYK.....",
            ".......KYK......",
            ".......KYK......",
            "........K.......",
            "................",
        ),
        mapOf(
            'K' to Color(0xFF806010),
            'Y' to Color(0xFFF8C830),
            'W' to Color(0xFFFFF8D0),
        ),
    )

    // Keys: R red, O orange, Y yellow, G green, B blue, V violet.
    val RAINBOW = ThemeMotif(
        listOf(
            "................",
            "................",
            "................",
            ".....RRRRRR.....",
            "...RROOOOOORR...",
            "..ROOYYYYYYOOR..",
            ".ROYYGGGGGGYYOR.",
            ".ROYGGBBBBGGYOR.",
            "ROYGBBVVVVBBGYOR",
            "ROYGBV....VBGYOR",
            "ROYGBV....VBGYOR",
            "ROYGBV....VBGYOR",
            "................",
            "................",
            "................",
            "................",
        ),
        mapOf(
            'R' to Color(0xFFE83838),
            'O' to Color(0xFFF89030),
            'Y' to Color(0xFFF8D838),
            'G' to Color(0xFF58C058),
            'B' to Color(0xFF4890E8),
            'V' to Color(0xFF9060D0),
        ),
    )

}
