package com.garromex.app.companion.data

import com.garromex.app.companion.coop.EMERALD_COOP_SHA1
import com.garromex.app.companion.coop.EMERALD_DE_SHA1

/** Game codes of the localised Emerald releases (German, French, Italian, Japanese, Spanish). */
val EMERALD_LOCALIZED_CODES: Set<String> = setOf("BPED", "BPEF", "BPEI", "BPEJ", "BPES")

/** Retail Game Boy Advance dumps the look features run on, by SHA-1, with their titles. */
val RETAIL_LOOK_TITLES: Map<String, String> = mapOf(
    EMERALD_COOP_SHA1 to "Pokémon Emerald",
    EMERALD_DE_SHA1 to "Pokémon Smaragd-Edition",
)

/** Game codes of the fan-made games the flow knows by code. */
val HACK_GAME_CODES =
    setOf("PCCE")

// romHash (SHA1 hex) -> display name.
val RETAIL_PORT_TITLES: Map<String, String> = mapOf("5a087835009d552d4c5c1f96be3be3206e378153" to "Pokémon Saphir-Edition",
    "7e6e034f9cdca6d2c4a270fdb50a94def5883d17" to "Pokémon Saphir-Edition",
    "3ccbbd45f8553c36463f13b938e833f652b793e4" to "Pokémon Sapphire",
    "c269b5692b2d0e5800ba1ddf117fda95ac648634" to "Pokémon Version Saphir",
    "860e93f5ea44f4278132f6c1ee5650d07b852fd8" to "Pokémon Version Saphir",
    "f729dd571fb2c09e72c5c1d68fe0a21e72713d34" to "Pokémon Versione Zaffiro",
    "73edf67b9b82ff12795622dca412733755d2c0fe" to "Pokémon Versione Zaffiro",
    "3233342c2f3087e6ffe6c1791cd5867db07df842" to "ポケットモンスター サファイア",
    "01f509671445965236ac4c6b5a354fe2f1e69f13" to "ポケットモンスター サファイア",
    "3a6489189e581c4b29914071b79207883b8c16d8" to "Pokémon Edición Zafiro",
    "0fe9ad1e602e2fafa090aee25e43d6980625173c" to "Pokémon Edición Zafiro",
    "1c2a53332382e14dab8815e3a6dd81ad89534050" to "Pokémon Rubin-Edition",
    "424740be1fc67a5ddb954794443646e6aeee2c1b" to "Pokémon Rubin-Edition",
    "f28b6ffc97847e94a6c21a63cacf633ee5c8df1e" to "Pokémon Ruby",
    "a6ee94202bec0641c55d242757e84dc89336d4cb" to "Pokémon Version Rubis",
    "ba888dfba231a231cbd60fe228e894b54fb1ed79" to "Pokémon Version Rubis",
    "2b3134224392f58da00f802faa1bf4b5cf6270be" to "Pokémon Versione Rubino",
    "015a5d380afe316a2a6fcc561798ebff9dfb3009" to "Pokémon Versione Rubino",
    "5c5e546720300b99ae45d2aa35c646c8b8ff5c56" to "ポケットモンスター ルビー",
    "971e0d670a95e5b32240b2deed20405b8daddf47" to "ポケットモンスター ルビー",
    "1f49f7289253dcbfecbc4c5ba3e67aa0652ec83c" to "Pokémon Edición Rubí",
    "9ac73481d7f5d150a018309bba91d185ce99fb7c" to "Pokémon Edición Rubí",
    "0802d1fb185ee3ed48d9a22afb25e66424076dac" to "Pokémon Blattgrüne Edition",
    "4b5758c14d0a07b70ef3ef0bd7fa5e7ce6978672" to "Pokémon Version Vert Feuille",
    "a1dfea1493d26d1f024be8ba1de3d193fcfc651e" to "Pokémon Versione Verde Foglia",
    "5946f1b59e8d71cc61249661464d864185c92a5f" to "ポケットモンスター リーフグリーン",
    "de9d5a844f9bfb63a4448cccd4a2d186ecf455c3" to "ポケットモンスター リーフグリーン",
    "f9ebee5d228cb695f18ef2ced41630a09fa9eb05" to "Pokémon Edición Verde Hoja",
    "18a3758ceeef2c77b315144be2c3910d6f1f69fe" to "Pokémon Feuerrote Edition",
    "fc663907256f06a3a09e2d6b967bc9af4919f111" to "Pokémon Version Rouge Feu",
    "66a9d415205321376b4318534c0dce5f69d28362" to "Pokémon Versione Rosso Fuoco",
    "04139887b6cd8f53269aca098295b006ddba6cfe" to "ポケットモンスター ファイアレッド",
    "7c7107b87c3ccf6e3dbceb9cf80ceeffb25a1857" to "ポケットモンスター ファイアレッド",
    "ab8f6bfe0ccdaf41188cd015c8c74c314d02296a" to "Pokémon Edición Rojo Fuego")

/** Keyed by the 4-character GBA game code; the display name every build of that title shares. */
val RETAIL_PORT_CODE_TITLES: Map<String, String> = mapOf("AXPD" to "Pokémon Saphir-Edition",
    "AXPE" to "Pokémon Sapphire",
    "AXPF" to "Pokémon Version Saphir",
    "AXPI" to "Pokémon Versione Zaffiro",
    "AXPJ" to "ポケットモンスター サファイア",
    "AXPS" to "Pokémon Edición Zafiro",
    "AXVD" to "Pokémon Rubin-Edition",
    "AXVE" to "Pokémon Ruby",
    "AXVF" to "Pokémon Version Rubis",
    "AXVI" to "Pokémon Versione Rubino",
    "AXVJ" to "ポケットモンスター ルビー",
    "AXVS" to "Pokémon Edición Rubí",
    "BPGD" to "Pokémon Blattgrüne Edition",
    "BPGF" to "Pokémon Version Vert Feuille",
    "BPGI" to "Pokémon Versione Verde Foglia",
    "BPGJ" to "ポケットモンスター リーフグリーン",
    "BPGS" to "Pokémon Edición Verde Hoja",
    "BPRD" to "Pokémon Feuerrote Edition",
    "BPRF" to "Pokémon Version Rouge Feu",
    "BPRI" to "Pokémon Versione Rosso Fuoco",
    "BPRJ" to "ポケットモンスター ファイアレッド",
    "BPRS" to "Pokémon Edición Rojo Fuego")
