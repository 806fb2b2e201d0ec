package com.garromex.app.companion.i18n

/** All translation tables. */
fun allTranslationTables(): List<Map<String, Tr>> = listOf(
    trCore, trSettings,
    trLibrary, trCompanion, trCompanionInfo,
    trCoop, trCoopBattle, trCoopLock,
    trPcGames,
    trCloudSync, trPmd, trWii, trGameKits, trCustomize,
)

/** Settings, library and companion strings: no entries of their own yet, so English shows. */
internal val trSettings: Map<String, Tr> = emptyMap()
internal val trLibrary: Map<String, Tr> = emptyMap()
internal val trCompanion: Map<String, Tr> = emptyMap()
