package com.garromex.app.companion.data

/** v1.0 item name changes, keyed by item index. */
val itemNamesQuetzalLaV1Changes: Map<Int, String> = mapOf(
    879 to "Pokébola GS",
    880 to "Cascabel Oleaje",
    881 to "Cascabel Claro",
    882 to "Medicamento Secreto",
    883 to "Squirregadera",
    884 to "Radio",
    885 to "Pluma Plateada",
    886 to "Pluma Arcoíris",
    887 to "Pase del Tren",
    888 to "Escama Roja",
    889 to "Huevo Misterioso",
)
