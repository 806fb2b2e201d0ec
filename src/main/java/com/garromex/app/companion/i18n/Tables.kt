package com.garromex.app.companion.i18n

/** All translation tables. */
fun allTranslationTables(): List<Map<String, Tr>> = listOf(
    trCore, trSettings,
    trLibrary, trCompanion, trCompanionInfo,
    trCoop, trCoopBattle, trCoopLock,
    trPcGames,
    trCloudSync, trPmd, trWii, trGameKits, trCustomize,
)
