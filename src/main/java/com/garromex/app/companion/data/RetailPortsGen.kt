package com.garromex.app.companion.data

/**
 * Per-game-code text factories for the localized retail ports. Ruby/Sapphire builds use the
 * Emerald map-section data; FireRed/LeafGreen builds use the default map-section data.
 */
val RETAIL_PORT_TEXTS: Map<String, () -> GameText> = mapOf("AXPD" to {
    // Each map value is a factory, so no text table is touched until the factory for a game code
    // is invoked, and each call builds a fresh GameText. Inside, every argument except the nature
    // names is passed as a function and runs only when GameText calls it. natureNamesAxpd is
    // called right away, every time this factory runs. The map has no entries for AXPE or AXVE, so
    // looking up those two codes returns null even though RETAIL_PORT_CODE_TITLES names them.
    GameText({ speciesNamesAxpd },
        { moveNamesAxpd }, { itemNamesAxpd }, natureNamesAxpd,
        { mapSecNamesAxpd }, { smallFontWidthsAxpd },
        { mapSecDataEmerald })
},
    "AXPF" to {
        GameText({ speciesNamesAxpf },
            { moveNamesAxpf }, { itemNamesAxpf }, natureNamesAxpf,
            { mapSecNamesAxpf }, { smallFontWidthsAxpf },
            { mapSecDataEmerald })
    },
    "AXPI" to {
        GameText({ speciesNamesAxpi },
            { moveNamesAxpi }, { itemNamesAxpi }, natureNamesAxpi,
            { mapSecNamesAxpi }, { smallFontWidthsAxpi },
            { mapSecDataEmerald })
    },
    "AXPJ" to {
        // The Japanese build follows the same pattern as the others. Only the code suffix on each
        // getter changes, and the map-section data is still the Emerald set.
        GameText({ speciesNamesAxpj },
            { moveNamesAxpj }, { itemNamesAxpj }, natureNamesAxpj,
            { mapSecNamesAxpj }, { smallFontWidthsAxpj },
            { mapSecDataEmerald })
    },
    "AXPS" to {
        GameText({ speciesNamesAxps },
            { moveNamesAxps }, { itemNamesAxps }, natureNamesAxps,
            { mapSecNamesAxps }, { smallFontWidthsAxps },
            { mapSecDataEmerald })
    },
    "AXVD" to {
        // Ruby builds share the Emerald map-section data with Sapphire, so both letter families
        // starting with AX pass mapSecDataEmerald. Only the per-language getters differ from
        // one entry to the next.
        GameText({ speciesNamesAxvd },
            { moveNamesAxvd }, { itemNamesAxvd }, natureNamesAxvd,
            { mapSecNamesAxvd }, { smallFontWidthsAxvd },
            { mapSecDataEmerald })
    },
    "AXVF" to {
        GameText({ speciesNamesAxvf },
            { moveNamesAxvf }, { itemNamesAxvf }, natureNamesAxvf,
            { mapSecNamesAxvf }, { smallFontWidthsAxvf },
            { mapSecDataEmerald })
    },
    "AXVI" to {
        GameText({ speciesNamesAxvi },
            { moveNamesAxvi }, { itemNamesAxvi }, natureNamesAxvi,
            { mapSecNamesAxvi }, { smallFontWidthsAxvi },
            { mapSecDataEmerald })
    },
    "AXVJ" to {
        GameText({ speciesNamesAxvj },
            { moveNamesAxvj }, { itemNamesAxvj }, natureNamesAxvj,
            { mapSecNamesAxvj }, { smallFontWidthsAxvj },
            { mapSecDataEmerald })
    },
    "AXVS" to {
        GameText({ speciesNamesAxvs },
            { moveNamesAxvs }, { itemNamesAxvs }, natureNamesAxvs,
            { mapSecNamesAxvs }, { smallFontWidthsAxvs },
            { mapSecDataEmerald })
    },
    "BPGD" to {
        // From here on the codes start with BP and use mapSecData instead of the Emerald
        // variant. Moving an entry between the two groups changes which map-section data its
        // map-section names are paired with.
        GameText({ speciesNamesBpgd },
            { moveNamesBpgd }, { itemNamesBpgd }, natureNamesBpgd,
            { mapSecNamesBpgd }, { smallFontWidthsBpgd },
            { mapSecData })
    },
    "BPGF" to {
        GameText({ speciesNamesBpgf },
            { moveNamesBpgf }, { itemNamesBpgf }, natureNamesBpgf,
            { mapSecNamesBpgf }, { smallFontWidthsBpgf },
            { mapSecData })
    },
    "BPGI" to {
        GameText({ speciesNamesBpgi },
            { moveNamesBpgi }, { itemNamesBpgi }, natureNamesBpgi,
            { mapSecNamesBpgi }, { smallFontWidthsBpgi },
            { mapSecData })
    },
    "BPGJ" to {
        GameText({ speciesNamesBpgj },
            { moveNamesBpgj }, { itemNamesBpgj }, natureNamesBpgj,
            { mapSecNamesBpgj }, { smallFontWidthsBpgj },
            { mapSecData })
    },
    "BPGS" to {
        GameText({ speciesNamesBpgs },
            { moveNamesBpgs }, { itemNamesBpgs }, natureNamesBpgs,
            { mapSecNamesBpgs }, { smallFontWidthsBpgs },
            { mapSecData })
    },
    "BPRD" to {
        // The FireRed entries mirror the LeafGreen ones above. Each language suffix must match its
        // key, because a mismatched getter would pair one build's text with another's code without
        // any error.
        GameText({ speciesNamesBprd },
            { moveNamesBprd }, { itemNamesBprd }, natureNamesBprd,
            { mapSecNamesBprd }, { smallFontWidthsBprd },
            { mapSecData })
    },
    "BPRF" to {
        GameText({ speciesNamesBprf },
            { moveNamesBprf }, { itemNamesBprf }, natureNamesBprf,
            { mapSecNamesBprf }, { smallFontWidthsBprf },
            { mapSecData })
    },
    "BPRI" to {
        GameText({ speciesNamesBpri },
            { moveNamesBpri }, { itemNamesBpri }, natureNamesBpri,
            { mapSecNamesBpri }, { smallFontWidthsBpri },
            { mapSecData })
    },
    "BPRJ" to {
        GameText({ speciesNamesBprj },
            { moveNamesBprj }, { itemNamesBprj }, natureNamesBprj,
            { mapSecNamesBprj }, { smallFontWidthsBprj },
            { mapSecData })
    },
    "BPRS" to {
        // This is the last entry. A code added to RETAIL_PORT_CODE_TITLES also needs an entry here
        // if its text tables should be used.
        GameText({ speciesNamesBprs },
            { moveNamesBprs }, { itemNamesBprs }, natureNamesBprs,
            { mapSecNamesBprs }, { smallFontWidthsBprs },
            { mapSecData })
    })
