/*
 * Resolves a kit base key to one of a fixed set of NativeConfig constants by exact string match.
 * The lookup is a single when expression with no shared state, caching or required call order, and
 * each branch returns a constant defined elsewhere in this package. A caller that gets null has no
 * config for that key from this function.
 */
package com.garromex.app.companion.data

/**
 * Looks up the NativeConfig for a kit base key.
 *
 * Returns the config for the key, or null if the key is unknown.
 */
fun kitBaseConfig(key: String): NativeConfig? {
    // Each branch compares the whole key with String equality, so matching is case-sensitive and
    // nothing is trimmed or normalized: "Emerald" or "emerald " falls through to null. Versioned
    // and regional keys are separate entries rather than variants of a base key. For example,
    // "amethyst_v1_4_1" returns NATIVE_AMETHYST_V1_4_1, while an unlisted "amethyst_v1_9" returns
    // null instead of NATIVE_AMETHYST, because there is no prefix fallback. Supporting a new key
    // means adding both its branch here and its constant, or lookups for that key keep returning
    // null.
    return when (key) {
        "hns_legends_m8_1b" -> NATIVE_HNS_LEGENDS_M8_1B
        "gen3_evolved_v1_0_0" -> NATIVE_GEN3_EVOLVED_V1_0_0
        "leafgreen_rev0" -> NATIVE_LEAFGREEN_REV0
        "leafgreen_rev1" -> NATIVE_LEAFGREEN_REV1
        "firered_rev0_retail" -> NATIVE_FIRERED_REV0_RETAIL
        "heart_and_soul" -> NATIVE_HEART_AND_SOUL
        "gen3_evolved" -> NATIVE_GEN3_EVOLVED
        "amethyst" -> NATIVE_AMETHYST
        "royal_sapphire" -> NATIVE_ROYAL_SAPPHIRE
        "sword_shield" -> NATIVE_SWORD_SHIELD
        "emerald" -> NATIVE_EMERALD
        "hns_legends" -> NATIVE_HNS_LEGENDS
        "odyssey" -> NATIVE_ODYSSEY
        "team_rocket_v3" -> NATIVE_TEAM_ROCKET_V3
        "team_rocket" -> NATIVE_TEAM_ROCKET
        "leafgreen_rev0_retail" -> NATIVE_LEAFGREEN_REV0_RETAIL
        "petalburg_dynasty" -> NATIVE_PETALBURG_DYNASTY
        "clover" -> NATIVE_CLOVER
        "monomyth_v1_1" -> NATIVE_MONOMYTH_V1_1
        "monomyth_v1_2" -> NATIVE_MONOMYTH_V1_2
        "heart_and_soul_de" -> NATIVE_HEART_AND_SOUL_DE
        "elite_redux_v2_65_4_1b" -> NATIVE_ELITE_REDUX_V2_65_4_1B
        "glazed" -> NATIVE_GLAZED
        "emerald_de" -> NATIVE_EMERALD_DE
        "emerald_es" -> NATIVE_EMERALD_ES
        "emerald_fr" -> NATIVE_EMERALD_FR
        "emerald_it" -> NATIVE_EMERALD_IT
        "emerald_ja" -> NATIVE_EMERALD_JA
        "ceruleum_alt" -> NATIVE_CERULEUM_ALT
        "pisces" -> NATIVE_PISCES
        "rhythm" -> NATIVE_RHYTHM
        "elite_redux_v2_65_3b" -> NATIVE_ELITE_REDUX_V2_65_3B
        "lets_go_pikachu" -> NATIVE_LETS_GO_PIKACHU
        "quetzal_v084_es" -> NATIVE_QUETZAL_V084_ES
        "wishes" -> NATIVE_WISHES
        "ceruleum" -> NATIVE_CERULEUM
        "ash_gray" -> NATIVE_ASH_GRAY
        "radical_red_v4_1" -> NATIVE_RADICAL_RED_V4_1
        "ultra_violet" -> NATIVE_ULTRA_VIOLET
        "amethyst_v1_4_1" -> NATIVE_AMETHYST_V1_4_1
        "amethyst_v1_4_3" -> NATIVE_AMETHYST_V1_4_3
        "orange_islands" -> NATIVE_ORANGE_ISLANDS
        "unbound_es" -> NATIVE_UNBOUND_ES
        "unbound_fr" -> NATIVE_UNBOUND_FR
        "unbound_it" -> NATIVE_UNBOUND_IT
        "rocket_edition" -> NATIVE_ROCKET_EDITION
        "imperium" -> NATIVE_IMPERIUM
        "monomyth" -> NATIVE_MONOMYTH
        "unbound" -> NATIVE_UNBOUND
        "soulgold_v1_2b" -> NATIVE_SOULGOLD_V1_2B
        "soulgold_v1_2c" -> NATIVE_SOULGOLD_V1_2C
        "soulgold_v1_2_1" -> NATIVE_SOULGOLD_V1_2_1
        "emerald_seaglass" -> NATIVE_EMERALD_SEAGLASS
        "lazarus" -> NATIVE_LAZARUS
        "modern_emerald" -> NATIVE_MODERN_EMERALD
        "rowe" -> NATIVE_ROWE
        "ruby" -> NATIVE_RUBY
        "tmt2" -> NATIVE_TMT2
        "gen3_evolved_v1_0_17" -> NATIVE_GEN3_EVOLVED_V1_0_17
        "gen3_evolved_v1_0_26" -> NATIVE_GEN3_EVOLVED_V1_0_26
        "azoth" -> NATIVE_AZOTH
        "celia" -> NATIVE_CELIA
        "port_axpd0" -> NATIVE_PORT_AXPD0
        "port_axpd1" -> NATIVE_PORT_AXPD1
        "port_axpe0" -> NATIVE_PORT_AXPE0
        "port_axpf0" -> NATIVE_PORT_AXPF0
        "port_axpf1" -> NATIVE_PORT_AXPF1
        "port_axpi0" -> NATIVE_PORT_AXPI0
        "port_axpi1" -> NATIVE_PORT_AXPI1
        "port_axpj0" -> NATIVE_PORT_AXPJ0
        "port_axpj1" -> NATIVE_PORT_AXPJ1
        "port_axps0" -> NATIVE_PORT_AXPS0
        "port_axps1" -> NATIVE_PORT_AXPS1
        "port_axvd0" -> NATIVE_PORT_AXVD0
        "port_axvd1" -> NATIVE_PORT_AXVD1
        "port_axve0" -> NATIVE_PORT_AXVE0
        "port_axvf0" -> NATIVE_PORT_AXVF0
        "port_axvf1" -> NATIVE_PORT_AXVF1
        "port_axvi0" -> NATIVE_PORT_AXVI0
        "port_axvi1" -> NATIVE_PORT_AXVI1
        "port_axvj0" -> NATIVE_PORT_AXVJ0
        "port_axvj1" -> NATIVE_PORT_AXVJ1
        "port_axvs0" -> NATIVE_PORT_AXVS0
        "port_axvs1" -> NATIVE_PORT_AXVS1
        "port_bpgd0" -> NATIVE_PORT_BPGD0
        "port_bpgf0" -> NATIVE_PORT_BPGF0
        "port_bpgi0" -> NATIVE_PORT_BPGI0
        "port_bpgj0" -> NATIVE_PORT_BPGJ0
        "port_bpgj1" -> NATIVE_PORT_BPGJ1
        "port_bpgs0" -> NATIVE_PORT_BPGS0
        "port_bprd0" -> NATIVE_PORT_BPRD0
        "port_bprf0" -> NATIVE_PORT_BPRF0
        "port_bpri0" -> NATIVE_PORT_BPRI0
        "port_bprj0" -> NATIVE_PORT_BPRJ0
        "port_bprj1" -> NATIVE_PORT_BPRJ1
        "port_bprs0" -> NATIVE_PORT_BPRS0
        "emerald_legacy" -> NATIVE_EMERALD_LEGACY
        "leafgreen_rev1_retail" -> NATIVE_LEAFGREEN_REV1_RETAIL
        "emerald_retail" -> NATIVE_EMERALD_RETAIL
        "elysium_a" -> NATIVE_ELYSIUM_A
        "elysium_b" -> NATIVE_ELYSIUM_B
        "mariomon_v1_2_1" -> NATIVE_MARIOMON_V1_2_1
        "mariomon_v1_2_2" -> NATIVE_MARIOMON_V1_2_2
        "mariomon_v1_5_1" -> NATIVE_MARIOMON_V1_5_1
        "mariomon_v1_5_2" -> NATIVE_MARIOMON_V1_5_2
        "quetzal" -> NATIVE_QUETZAL
        "soulgold_v1_2_de_alpha1" -> NATIVE_SOULGOLD_V1_2_DE_ALPHA1
        "recordkeepers" -> NATIVE_RECORDKEEPERS
        "mariomon_v1_3" -> NATIVE_MARIOMON_V1_3
        "epsilon_emerald" -> NATIVE_EPSILON_EMERALD
        "oops_all_eevees" -> NATIVE_OOPS_ALL_EEVEES
        "quetzal_de_v1" -> NATIVE_QUETZAL_DE_V1
        "quetzal_es_v1" -> NATIVE_QUETZAL_ES_V1
        "emerald_kaizo" -> NATIVE_EMERALD_KAIZO
        "emerald_rogue" -> NATIVE_EMERALD_ROGUE
        "dreamstone" -> NATIVE_DREAMSTONE
        "firered_rev0" -> NATIVE_FIRERED_REV0
        "firered_rev1" -> NATIVE_FIRERED_REV1
        "crestfall" -> NATIVE_CRESTFALL
        "crystal_advance_redux" -> NATIVE_CRYSTAL_ADVANCE_REDUX
        "lets_go_eevee" -> NATIVE_LETS_GO_EEVEE
        "quetzal_moemon_v084" -> NATIVE_QUETZAL_MOEMON_V084
        "soulgold_v1_2" -> NATIVE_SOULGOLD_V1_2
        "epsilon_emerald_v1_0_3" -> NATIVE_EPSILON_EMERALD_V1_0_3
        "epsilon_emerald_v1_0_4" -> NATIVE_EPSILON_EMERALD_V1_0_4
        "epsilon_emerald_v1_0_5" -> NATIVE_EPSILON_EMERALD_V1_0_5
        "quetzal_v084" -> NATIVE_QUETZAL_V084
        "rhythm_v1_6_0" -> NATIVE_RHYTHM_V1_6_0
        "team_rocket_v3_1" -> NATIVE_TEAM_ROCKET_V3_1
        "unbound_with_dex" -> NATIVE_UNBOUND_WITH_DEX
        "gs_chronicles" -> NATIVE_GS_CHRONICLES
        "platinum_emerald" -> NATIVE_PLATINUM_EMERALD
        "hns_legends_m9_17f" -> NATIVE_HNS_LEGENDS_M9_17F
        "frlg_plus" -> NATIVE_FRLG_PLUS
        "mercury_de_b28" -> NATIVE_MERCURY_DE_B28
        "quetzal_moemon_v084_es" -> NATIVE_QUETZAL_MOEMON_V084_ES
        "gaia_v3_2" -> NATIVE_GAIA_V3_2
        "quetzal_es" -> NATIVE_QUETZAL_ES
        "quetzal_v1" -> NATIVE_QUETZAL_V1
        "soulgold" -> NATIVE_SOULGOLD
        "super_dark_worship" -> NATIVE_SUPER_DARK_WORSHIP
        "sapphire" -> NATIVE_SAPPHIRE
        else -> null
    }
}
