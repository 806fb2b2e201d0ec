package com.garromex.app.companion.data

// French nature names and map section names, plus the accessors for the species, move and item tables.
val natureNamesUnboundFr: List<String> = listOf(
    "Hardi", "Solo", "Brave", "Rigide", "Mauvais", "Assuré", "Docile", "Relax", "Malin", "Lâche",
    "Timide", "Pressé", "Sérieux", "Jovial", "Naïf", "Modeste", "Doux", "Discret", "Pudique", "Foufou",
    "Calme", "Gentil", "Malpoli", "Prudent", "Bizarre",
)

/**
 * The map is built on the first read of mapSecNamesUnboundFr rather than when the file is loaded.
 * Kotlin's default lazy is synchronized, so concurrent first reads still build it once.
 */
private val mapSecNamesUnboundFrDelegate = lazy {
    // Keys run only from 88 to 196, so a lookup outside that range returns null. Some names repeat
    // under different ids (100 and 110 are both "Route 10"; 139 and 185 are both "Grotte Faille"),
    // so inverting this map by name would lose entries.
    mapOf(
        88 to "Cimes Gelées", 89 to "Bélenbourg", 90 to "Dresco", 91 to "Cratéris",
        92 to "Cimistral", 93 to "Automnia", 94 to "Rivapolis", 95 to "Épidia",
        96 to "Somnia", 97 to "Plateau Indigo", 98 to "Daherapolis", 99 to "Route 4",
        100 to "Route 10", 101 to "Route 1", 102 to "Route 2", 103 to "Route 3",
        104 to "Ruines du Néant", 105 to "Route 5", 106 to "Route 6", 107 to "Route 7",
        108 to "Route 8", 109 to "Route 9", 110 to "Route 10", 111 to "Route 11",
        112 to "Route 12", 113 to "Route 13", 114 to "Route 14", 115 to "Route 15",
        116 to "Route 16", 117 to "Route 17", 118 to "Route 18", 119 to "Naville",
        120 to "Antésia", 121 to "Viville", 122 to "Gurenbourg", 123 to "Grand Désert",
        124 to "Dépôt de Viville", 125 to "Cube Space", 126 to "Boissombre", 127 to "Volcan Cendré",
        128 to "Grotte Cachée", 129 to "Passage Souterrain", 130 to "Mont Givre", 131 to "Grotte de la Vallée",
        132 to "Route Victoire", 133 to "Base Ombre", 134 to "Autoroute RBT", 135 to "Manoir Somnia",
        136 to "Paradis Floral", 137 to "Ligue Pokémon", 138 to "Mont Foudroyant", 139 to "Grotte Faille",
        140 to "Bois Vivill", 141 to "Grotte Stalactite", 142 to "Chenal Aubrun", 143 to "Égouts d'Antésia",
        144 to "Polderive", 145 to "Magnolia", 146 to "Rougebois", 147 to "Cube SARL.",
        148 to "Île 7", 149 to "Île 6", 150 to "Chemin Brasier", 151 to "Monde Distorsion",
        152 to "Île Nouvellune", 153 to "Forêt Gelée", 154 to "Grotte de l'Être", 155 to "Pension Pokémon",
        156 to "Tunnel Perdu", 157 to "Gouffre Gelé", 158 to "Pic Cristal", 159 to "Île Scintillante",
        160 to "Casino", 161 to "Prairie Île 5", 162 to "Memorial Pillar", 163 to "Île Pleinelune",
        164 to "Zone Safari", 165 to "Vieille Carte", 166 to "Vallée Des Ruines", 167 to "Zone de Combat",
        168 to "Entrée Du Canyon", 169 to "Canyon Sévault", 170 to "Ruines Tanoby", 171 to "Île Sevii 22",
        172 to "Île Sevii 23", 173 to "Île Sevii 24", 174 to "Roche Ombilic", 175 to "Mt. Ember",
        176 to "Forêt Baie", 177 to "Grotte Gelée", 178 to "Mine de Combat", 179 to "Tour de Combat",
        180 to "Cirque de Combat", 181 to "Marais Fulica", 182 to "Champs Magnolia", 183 to "Forêt Carmin",
        184 to "Bois Autl", 185 to "Grotte Faille", 186 to "Port d'Antésia", 187 to "Champ de Combat",
        188 to "Chambre Monea", 189 to "Sous l'eau", 190 to "Marine", 191 to "Terres Noacier",
        192 to "Tombeau de Borrius", 193 to "Ruines du Désert", 194 to "Tombeau Gelé", 195 to "Island Cave",
        196 to "Magasin Daherapolis",
    )
}

val speciesNamesUnboundFr: Map<Int, String> by speciesNamesUnboundFrDelegate
val moveNamesUnboundFr: Map<Int, String> by moveNamesUnboundFrDelegate
val itemNamesUnboundFr: Map<Int, String> by itemNamesUnboundFrDelegate
/**
 * Every read goes through the lazy delegate, so later reads return the same map instance instead
 * of rebuilding it.
 */
val mapSecNamesUnboundFr: Map<Int, String> by mapSecNamesUnboundFrDelegate
