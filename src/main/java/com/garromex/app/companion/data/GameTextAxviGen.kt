/*
 * Provides fixed lookup tables that turn numeric indices into display strings for species, moves,
 * items, natures and map sections, plus an empty width array. Callers only read them: nothing here
 * writes to them, and the read-only Map and List types expose no mutators. The four maps are built
 * by lazy delegates on first access, while the nature list is built eagerly with the file's other
 * top-level state. Missing entries behave differently by shape: indexing a Map with an absent key
 * yields null, while indexing the List outside its bounds throws. No table depends on another, so
 * they may be read in any order.
 */
package com.garromex.app.companion.data

/**
 * AXVI text tables: species, move, item, nature and map section names keyed by
 * their in-game index.
 */
val speciesNamesAxvi: Map<Int, String> by lazy {
    // Keys run from 1 through 251 and then from 277 through 411, for 386 entries. Nothing is
    // stored for 0 or for 252 through 276, so speciesNamesAxvi[260] returns null while
    // speciesNamesAxvi[277] returns "TREECKO", and callers must handle null rather than assume one
    // contiguous range. Keys 29 and 32 both start with "NIDORAN" and differ only in the escaped
    // trailing symbol, so a reverse search by name needs the exact string. Some names carry a dot,
    // space, hyphen or apostrophe, as at 122, 250 and 83, so they are not single alphanumeric
    // words.
    mapOf(
        1 to "BULBASAUR", 2 to "IVYSAUR", 3 to "VENUSAUR", 4 to "CHARMANDER", 5 to "CHARMELEON",
        6 to "CHARIZARD", 7 to "SQUIRTLE", 8 to "WARTORTLE", 9 to "BLASTOISE", 10 to "CATERPIE",
        11 to "METAPOD", 12 to "BUTTERFREE", 13 to "WEEDLE", 14 to "KAKUNA", 15 to "BEEDRILL",
        16 to "PIDGEY", 17 to "PIDGEOTTO", 18 to "PIDGEOT", 19 to "RATTATA", 20 to "RATICATE",
        21 to "SPEAROW", 22 to "FEAROW", 23 to "EKANS", 24 to "ARBOK", 25 to "PIKACHU",
        26 to "RAICHU", 27 to "SANDSHREW", 28 to "SANDSLASH", 29 to "NIDORAN\u2640", 30 to "NIDORINA",
        31 to "NIDOQUEEN", 32 to "NIDORAN\u2642", 33 to "NIDORINO", 34 to "NIDOKING", 35 to "CLEFAIRY",
        36 to "CLEFABLE", 37 to "VULPIX", 38 to "NINETALES", 39 to "JIGGLYPUFF", 40 to "WIGGLYTUFF",
        41 to "ZUBAT", 42 to "GOLBAT", 43 to "ODDISH", 44 to "GLOOM", 45 to "VILEPLUME",
        46 to "PARAS", 47 to "PARASECT", 48 to "VENONAT", 49 to "VENOMOTH", 50 to "DIGLETT",
        51 to "DUGTRIO", 52 to "MEOWTH", 53 to "PERSIAN", 54 to "PSYDUCK", 55 to "GOLDUCK",
        56 to "MANKEY", 57 to "PRIMEAPE", 58 to "GROWLITHE", 59 to "ARCANINE", 60 to "POLIWAG",
        61 to "POLIWHIRL", 62 to "POLIWRATH", 63 to "ABRA", 64 to "KADABRA", 65 to "ALAKAZAM",
        66 to "MACHOP", 67 to "MACHOKE", 68 to "MACHAMP", 69 to "BELLSPROUT", 70 to "WEEPINBELL",
        71 to "VICTREEBEL", 72 to "TENTACOOL", 73 to "TENTACRUEL", 74 to "GEODUDE", 75 to "GRAVELER",
        76 to "GOLEM", 77 to "PONYTA", 78 to "RAPIDASH", 79 to "SLOWPOKE", 80 to "SLOWBRO",
        81 to "MAGNEMITE", 82 to "MAGNETON", 83 to "FARFETCH'D", 84 to "DODUO", 85 to "DODRIO",
        86 to "SEEL", 87 to "DEWGONG", 88 to "GRIMER", 89 to "MUK", 90 to "SHELLDER",
        91 to "CLOYSTER", 92 to "GASTLY", 93 to "HAUNTER", 94 to "GENGAR", 95 to "ONIX",
        96 to "DROWZEE", 97 to "HYPNO", 98 to "KRABBY", 99 to "KINGLER", 100 to "VOLTORB",
        101 to "ELECTRODE", 102 to "EXEGGCUTE", 103 to "EXEGGUTOR", 104 to "CUBONE", 105 to "MAROWAK",
        106 to "HITMONLEE", 107 to "HITMONCHAN", 108 to "LICKITUNG", 109 to "KOFFING", 110 to "WEEZING",
        111 to "RHYHORN", 112 to "RHYDON", 113 to "CHANSEY", 114 to "TANGELA", 115 to "KANGASKHAN",
        116 to "HORSEA", 117 to "SEADRA", 118 to "GOLDEEN", 119 to "SEAKING", 120 to "STARYU",
        121 to "STARMIE", 122 to "MR. MIME", 123 to "SCYTHER", 124 to "JYNX", 125 to "ELECTABUZZ",
        126 to "MAGMAR", 127 to "PINSIR", 128 to "TAUROS", 129 to "MAGIKARP", 130 to "GYARADOS",
        131 to "LAPRAS", 132 to "DITTO", 133 to "EEVEE", 134 to "VAPOREON", 135 to "JOLTEON",
        136 to "FLAREON", 137 to "PORYGON", 138 to "OMANYTE", 139 to "OMASTAR", 140 to "KABUTO",
        141 to "KABUTOPS", 142 to "AERODACTYL", 143 to "SNORLAX", 144 to "ARTICUNO", 145 to "ZAPDOS",
        146 to "MOLTRES", 147 to "DRATINI", 148 to "DRAGONAIR", 149 to "DRAGONITE", 150 to "MEWTWO",
        151 to "MEW", 152 to "CHIKORITA", 153 to "BAYLEEF", 154 to "MEGANIUM", 155 to "CYNDAQUIL",
        156 to "QUILAVA", 157 to "TYPHLOSION", 158 to "TOTODILE", 159 to "CROCONAW", 160 to "FERALIGATR",
        161 to "SENTRET", 162 to "FURRET", 163 to "HOOTHOOT", 164 to "NOCTOWL", 165 to "LEDYBA",
        166 to "LEDIAN", 167 to "SPINARAK", 168 to "ARIADOS", 169 to "CROBAT", 170 to "CHINCHOU",
        171 to "LANTURN", 172 to "PICHU", 173 to "CLEFFA", 174 to "IGGLYBUFF", 175 to "TOGEPI",
        176 to "TOGETIC", 177 to "NATU", 178 to "XATU", 179 to "MAREEP", 180 to "FLAAFFY",
        181 to "AMPHAROS", 182 to "BELLOSSOM", 183 to "MARILL", 184 to "AZUMARILL", 185 to "SUDOWOODO",
        186 to "POLITOED", 187 to "HOPPIP", 188 to "SKIPLOOM", 189 to "JUMPLUFF", 190 to "AIPOM",
        191 to "SUNKERN", 192 to "SUNFLORA", 193 to "YANMA", 194 to "WOOPER", 195 to "QUAGSIRE",
        196 to "ESPEON", 197 to "UMBREON", 198 to "MURKROW", 199 to "SLOWKING", 200 to "MISDREAVUS",
        201 to "UNOWN", 202 to "WOBBUFFET", 203 to "GIRAFARIG", 204 to "PINECO", 205 to "FORRETRESS",
        206 to "DUNSPARCE", 207 to "GLIGAR", 208 to "STEELIX", 209 to "SNUBBULL", 210 to "GRANBULL",
        211 to "QWILFISH", 212 to "SCIZOR", 213 to "SHUCKLE", 214 to "HERACROSS", 215 to "SNEASEL",
        216 to "TEDDIURSA", 217 to "URSARING", 218 to "SLUGMA", 219 to "MAGCARGO", 220 to "SWINUB",
        221 to "PILOSWINE", 222 to "CORSOLA", 223 to "REMORAID", 224 to "OCTILLERY", 225 to "DELIBIRD",
        226 to "MANTINE", 227 to "SKARMORY", 228 to "HOUNDOUR", 229 to "HOUNDOOM", 230 to "KINGDRA",
        231 to "PHANPY", 232 to "DONPHAN", 233 to "PORYGON2", 234 to "STANTLER", 235 to "SMEARGLE",
        236 to "TYROGUE", 237 to "HITMONTOP", 238 to "SMOOCHUM", 239 to "ELEKID", 240 to "MAGBY",
        241 to "MILTANK", 242 to "BLISSEY", 243 to "RAIKOU", 244 to "ENTEI", 245 to "SUICUNE",
        246 to "LARVITAR", 247 to "PUPITAR", 248 to "TYRANITAR", 249 to "LUGIA", 250 to "HO-OH",
        251 to "CELEBI", 277 to "TREECKO", 278 to "GROVYLE", 279 to "SCEPTILE", 280 to "TORCHIC",
        281 to "COMBUSKEN", 282 to "BLAZIKEN", 283 to "MUDKIP", 284 to "MARSHTOMP", 285 to "SWAMPERT",
        286 to "POOCHYENA", 287 to "MIGHTYENA", 288 to "ZIGZAGOON", 289 to "LINOONE", 290 to "WURMPLE",
        291 to "SILCOON", 292 to "BEAUTIFLY", 293 to "CASCOON", 294 to "DUSTOX", 295 to "LOTAD",
        296 to "LOMBRE", 297 to "LUDICOLO", 298 to "SEEDOT", 299 to "NUZLEAF", 300 to "SHIFTRY",
        301 to "NINCADA", 302 to "NINJASK", 303 to "SHEDINJA", 304 to "TAILLOW", 305 to "SWELLOW",
        306 to "SHROOMISH", 307 to "BRELOOM", 308 to "SPINDA", 309 to "WINGULL", 310 to "PELIPPER",
        311 to "SURSKIT", 312 to "MASQUERAIN", 313 to "WAILMER", 314 to "WAILORD", 315 to "SKITTY",
        316 to "DELCATTY", 317 to "KECLEON", 318 to "BALTOY", 319 to "CLAYDOL", 320 to "NOSEPASS",
        321 to "TORKOAL", 322 to "SABLEYE", 323 to "BARBOACH", 324 to "WHISCASH", 325 to "LUVDISC",
        326 to "CORPHISH", 327 to "CRAWDAUNT", 328 to "FEEBAS", 329 to "MILOTIC", 330 to "CARVANHA",
        331 to "SHARPEDO", 332 to "TRAPINCH", 333 to "VIBRAVA", 334 to "FLYGON", 335 to "MAKUHITA",
        336 to "HARIYAMA", 337 to "ELECTRIKE", 338 to "MANECTRIC", 339 to "NUMEL", 340 to "CAMERUPT",
        341 to "SPHEAL", 342 to "SEALEO", 343 to "WALREIN", 344 to "CACNEA", 345 to "CACTURNE",
        346 to "SNORUNT", 347 to "GLALIE", 348 to "LUNATONE", 349 to "SOLROCK", 350 to "AZURILL",
        351 to "SPOINK", 352 to "GRUMPIG", 353 to "PLUSLE", 354 to "MINUN", 355 to "MAWILE",
        356 to "MEDITITE", 357 to "MEDICHAM", 358 to "SWABLU", 359 to "ALTARIA", 360 to "WYNAUT",
        361 to "DUSKULL", 362 to "DUSCLOPS", 363 to "ROSELIA", 364 to "SLAKOTH", 365 to "VIGOROTH",
        366 to "SLAKING", 367 to "GULPIN", 368 to "SWALOT", 369 to "TROPIUS", 370 to "WHISMUR",
        371 to "LOUDRED", 372 to "EXPLOUD", 373 to "CLAMPERL", 374 to "HUNTAIL", 375 to "GOREBYSS",
        376 to "ABSOL", 377 to "SHUPPET", 378 to "BANETTE", 379 to "SEVIPER", 380 to "ZANGOOSE",
        381 to "RELICANTH", 382 to "ARON", 383 to "LAIRON", 384 to "AGGRON", 385 to "CASTFORM",
        386 to "VOLBEAT", 387 to "ILLUMISE", 388 to "LILEEP", 389 to "CRADILY", 390 to "ANORITH",
        391 to "ARMALDO", 392 to "RALTS", 393 to "KIRLIA", 394 to "GARDEVOIR", 395 to "BAGON",
        396 to "SHELGON", 397 to "SALAMENCE", 398 to "BELDUM", 399 to "METANG", 400 to "METAGROSS",
        401 to "REGIROCK", 402 to "REGICE", 403 to "REGISTEEL", 404 to "KYOGRE", 405 to "GROUDON",
        406 to "RAYQUAZA", 407 to "LATIAS", 408 to "LATIOS", 409 to "JIRACHI", 410 to "DEOXYS",
        411 to "CHIMECHO",
    )
}

/**
 * Built on first read through Kotlin's default lazy mode, which synchronizes initialization so
 * that threads reading at the same moment all receive the one map it produces; later reads return
 * that cached map without rebuilding it. The species, item and map section tables follow the same
 * pattern. Because the declared type is the read-only Map interface, callers cannot add or replace
 * moves through this property. An unknown id gives null from get or the index operator, while
 * getValue would throw NoSuchElementException, so the accessor a caller picks decides how bad ids
 * surface.
 */
val moveNamesAxvi: Map<Int, String> by lazy {
    // Keys run without gaps from 1 through 354, so moveNamesAxvi[n] is non-null for every n in
    // that range, while 0 or 355 and above give null. Many names are shortened with a trailing
    // dot, such as 66 "SOTTOMISS." and 120 "AUTODISTRUZ.", and several use accented letters (97,
    // 134, 244), so display code has to render non-ASCII text. mapOf keeps insertion order, so
    // iterating this map visits moves in ascending index.
    mapOf(
        1 to "BOTTA", 2 to "COLPOKARATE", 3 to "DOPPIASBERLA", 4 to "COMETAPUGNO", 5 to "MEGAPUGNO",
        6 to "GIORNOPAGA", 7 to "FUOCOPUGNO", 8 to "GELOPUGNO", 9 to "TUONOPUGNO", 10 to "GRAFFIO",
        11 to "PRESA", 12 to "GHIGLIOTTINA", 13 to "VENTAGLIENTE", 14 to "DANZASPADA", 15 to "TAGLIO",
        16 to "RAFFICA", 17 to "ATT. D'ALA", 18 to "TURBINE", 19 to "VOLO", 20 to "LEGATUTTO",
        21 to "SCHIANTO", 22 to "FRUSTATA", 23 to "PESTONE", 24 to "DOPPIOCALCIO", 25 to "MEGACALCIO",
        26 to "CALCIOSALTO", 27 to "CALCIORULLO", 28 to "TURBOSABBIA", 29 to "BOTTINTESTA", 30 to "INCORNATA",
        31 to "FURIA", 32 to "PERFORCORNO", 33 to "AZIONE", 34 to "CORPOSCONTRO", 35 to "AVVOLGIBOTTA",
        36 to "RIDUTTORE", 37 to "COLPO", 38 to "SDOPPIATORE", 39 to "COLPOCODA", 40 to "VELENOSPINA",
        41 to "DOPPIO AGO", 42 to "MISSILSPILLO", 43 to "FULMISGUARDO", 44 to "MORSO", 45 to "RUGGITO",
        46 to "BOATO", 47 to "CANTO", 48 to "SUPERSUONO", 49 to "SONICBOOM", 50 to "INIBITORE",
        51 to "ACIDO", 52 to "BRACIERE", 53 to "LANCIAFIAMME", 54 to "NEBBIA", 55 to "PISTOLACQUA",
        56 to "IDROPOMPA", 57 to "SURF", 58 to "GELORAGGIO", 59 to "BORA", 60 to "PSICORAGGIO",
        61 to "BOLLARAGGIO", 62 to "RAGGIAURORA", 63 to "IPER RAGGIO", 64 to "BECCATA", 65 to "PERFORBECCO",
        66 to "SOTTOMISS.", 67 to "COLPO BASSO", 68 to "CONTATORE", 69 to "MOV. SISMICO", 70 to "FORZA",
        71 to "ASSORBIMENTO", 72 to "MEGASSORBIM.", 73 to "PARASSISEME", 74 to "CRESCITA", 75 to "FOGLIELAMA",
        76 to "SOLARRAGGIO", 77 to "VELENPOLVERE", 78 to "PARALIZZANTE", 79 to "SONNIFERO", 80 to "PETALODANZA",
        81 to "MILLEBAVE", 82 to "IRA DI DRAGO", 83 to "TURBOFUOCO", 84 to "TUONOSHOCK", 85 to "FULMINE",
        86 to "TUONONDA", 87 to "TUONO", 88 to "SASSATA", 89 to "TERREMOTO", 90 to "ABISSO",
        91 to "FOSSA", 92 to "TOSSINA", 93 to "CONFUSIONE", 94 to "PSICHICO", 95 to "IPNOSI",
        96 to "MEDITAZIONE", 97 to "AGILITÀ", 98 to "ATT. RAPIDO", 99 to "IRA", 100 to "TELETRASPOR.",
        101 to "OMBRA NOTT.", 102 to "MIMICA", 103 to "STRIDIO", 104 to "DOPPIOTEAM", 105 to "RIPRESA",
        106 to "RAFFORZATORE", 107 to "MINIMIZZATO", 108 to "MURO DI FUMO", 109 to "STORDIRAGGIO", 110 to "RITIRATA",
        111 to "RICCIOLSCUDO", 112 to "BARRIERA", 113 to "SCHERMOLUCE", 114 to "NUBE", 115 to "RIFLESSO",
        116 to "FOCALENERGIA", 117 to "PAZIENZA", 118 to "METRONOMO", 119 to "SPECULMOSSA", 120 to "AUTODISTRUZ.",
        121 to "UOVOBOMBA", 122 to "LECCATA", 123 to "SMOG", 124 to "FANGO", 125 to "OSSOCLAVA",
        126 to "FUOCOBOMBA", 127 to "CASCATA", 128 to "TENAGLIA", 129 to "COMETE", 130 to "CAPOCCIATA",
        131 to "SPARALANCE", 132 to "LIMITAZIONE", 133 to "AMNESIA", 134 to "CINÈSI", 135 to "COVAUOVA",
        136 to "CALCINVOLO", 137 to "BAGLIORE", 138 to "MANGIASOGNI", 139 to "VELENOGAS", 140 to "ATT. PIOGGIA",
        141 to "SANGUISUGA", 142 to "DEMONBACIO", 143 to "AEROATTACCO", 144 to "TRASFORMAZ.", 145 to "BOLLA",
        146 to "STORDIPUGNO", 147 to "SPORA", 148 to "FLASH", 149 to "PSICONDA", 150 to "SPLASH",
        151 to "SCUDO ACIDO", 152 to "MARTELLATA", 153 to "ESPLOSIONE", 154 to "SFURIATE", 155 to "OSSOMERANG",
        156 to "RIPOSO", 157 to "FRANA", 158 to "IPERZANNA", 159 to "AFFILATORE", 160 to "CONVERSIONE",
        161 to "TRIPLETTA", 162 to "SUPERZANNA", 163 to "LACERAZIONE", 164 to "SOSTITUTO", 165 to "SCONTRO",
        166 to "SCHIZZO", 167 to "TRIPLOCALCIO", 168 to "FURTO", 169 to "RAGNATELA", 170 to "LEGGIMENTE",
        171 to "INCUBO", 172 to "RUOTAFUOCO", 173 to "RUSSARE", 174 to "MALEDIZIONE", 175 to "FLAGELLO",
        176 to "CONVERSIONE2", 177 to "AEROCOLPO", 178 to "COTTONSPORA", 179 to "CONTROPIEDE", 180 to "DISPETTO",
        181 to "POLNEVE", 182 to "PROTEZIONE", 183 to "PUGNORAPIDO", 184 to "VISOTRUCE", 185 to "FINTA",
        186 to "DOLCEBACIO", 187 to "PANCIAMBURO", 188 to "FANGOBOMBA", 189 to "FANGOSBERLA", 190 to "OCTAZOOKA",
        191 to "PUNTE", 192 to "FALCECANNONE", 193 to "PREVEGGENZA", 194 to "DESTINOBBL.", 195 to "ULTIMOCANTO",
        196 to "VENTOGELATO", 197 to "INDIVIDUA", 198 to "OSSORAFFICA", 199 to "LOCALIZZA", 200 to "OLTRAGGIO",
        201 to "TERREMPESTA", 202 to "GIGASSORBIM.", 203 to "RESISTENZA", 204 to "FASCINO", 205 to "ROTOLAMENTO",
        206 to "FALSOFINALE", 207 to "BULLO", 208 to "BUONLATTE", 209 to "SCINTILLA", 210 to "TAGLIOFURIA",
        211 to "ALACCIAIO", 212 to "MALOSGUARDO", 213 to "ATTRAZIONE", 214 to "SONNOLALIA", 215 to "RINTOCCASANA",
        216 to "RITORNO", 217 to "REGALINO", 218 to "FRUSTRAZIONE", 219 to "SALVAGUARDIA", 220 to "MALCOMUNE",
        221 to "MAGIFUOCO", 222 to "MAGNITUDO", 223 to "DINAMIPUGNO", 224 to "MEGACORNO", 225 to "DRAGOSPIRO",
        226 to "STAFFETTA", 227 to "RIPETI", 228 to "INSEGUIMENTO", 229 to "RAPIGIRO", 230 to "PROFUMINO",
        231 to "CODACCIAIO", 232 to "FERRARTIGLI", 233 to "VITALTIRO", 234 to "MATTINDORO", 235 to "SINTESI",
        236 to "LUCELUNARE", 237 to "INTROFORZA", 238 to "INCROCOLPO", 239 to "TORNADO", 240 to "PIOGGIADANZA",
        241 to "GIORNODISOLE", 242 to "SGRANOCCHIO", 243 to "SPECCHIOVELO", 244 to "PSICAMISÙ", 245 to "EXTRARAPIDO",
        246 to "FORZANTICA", 247 to "PALLA OMBRA", 248 to "DIVINAZIONE", 249 to "SPACCAROCCIA", 250 to "MULINELLO",
        251 to "PICCHIADURO", 252 to "BRUCIAPELO", 253 to "BARAONDA", 254 to "ACCUMULO", 255 to "SFOGHENERGIA",
        256 to "INTROENERGIA", 257 to "ONDACALDA", 258 to "GRANDINE", 259 to "ATTACCALITE", 260 to "ADULAZIONE",
        261 to "FUOCOFATUO", 262 to "MEMENTO", 263 to "FACCIATA", 264 to "CENTRIPUGNO", 265 to "MANIEREFORTI",
        266 to "SONOQUI", 267 to "NATURFORZA", 268 to "SOTTOCARICA", 269 to "PROVOCAZIONE", 270 to "ALTRUISMO",
        271 to "RAGGIRO", 272 to "GIOCODIRUOLO", 273 to "DESIDERIO", 274 to "ASSISTENTE", 275 to "RADICAMENTO",
        276 to "TROPPOFORTE", 277 to "MAGIVELO", 278 to "RICICLO", 279 to "VENDETTA", 280 to "BRECCIA",
        281 to "SBADIGLIO", 282 to "PRIVAZIONE", 283 to "RIMONTA", 284 to "ERUZIONE", 285 to "BARATTO",
        286 to "ESCLUSIVA", 287 to "RINFRESCATA", 288 to "RANCORE", 289 to "SCIPPO", 290 to "FORZASEGRETA",
        291 to "SUB", 292 to "SBERLETESE", 293 to "CAMUFFAMENTO", 294 to "CODADILUCE", 295 to "ABBAGLIANTE",
        296 to "FOSCHISFERA", 297 to "DANZADIPIUME", 298 to "STRAMPADANZA", 299 to "CALCIARDENTE", 300 to "FANGATA",
        301 to "PALLA GELO", 302 to "PUGNOSPINE", 303 to "PIGRO", 304 to "GRANVOCE", 305 to "VELENODENTI",
        306 to "TRITARTIGLI", 307 to "INCENDIO", 308 to "IDROCANNONE", 309 to "METEORPUGNO", 310 to "SGOMENTO",
        311 to "PALLA CLIMA", 312 to "AROMATERAPIA", 313 to "FALSELACRIME", 314 to "AERASOIO", 315 to "VAMPATA",
        316 to "SEGUGIO", 317 to "ROCCIOTOMBA", 318 to "VENTARGENTEO", 319 to "FERROSTRIDO", 320 to "MELODERBA",
        321 to "SOLLETICO", 322 to "COSMOFORZA", 323 to "ZAMPILLO", 324 to "SEGNORAGGIO", 325 to "PUGNODOMBRA",
        326 to "EXTRASENSO", 327 to "STRAMONTANTE", 328 to "SABBIOTOMBA", 329 to "PUROGELO", 330 to "FANGHIGLIA",
        331 to "SEMITRAGLIA", 332 to "AEROASSALTO", 333 to "GELOLANCIA", 334 to "FERROSCUDO", 335 to "BLOCCO",
        336 to "GRIDODILOTTA", 337 to "DRAGARTIGLI", 338 to "RADICALBERO", 339 to "GRANFISICO", 340 to "RIMBALZO",
        341 to "COLPODIFANGO", 342 to "VELENOCODA", 343 to "SUPPLICA", 344 to "LOCOMOVOLT", 345 to "FOGLIAMAGICA",
        346 to "DOCCIASCUDO", 347 to "CALMAMENTE", 348 to "FENDIFOGLIA", 349 to "DRAGODANZA", 350 to "CADUTAMASSI",
        351 to "ONDASHOCK", 352 to "IDROPULSAR", 353 to "OBBLIDERIO", 354 to "PSICOSLANCIO",
    )
}

/**
 * The first access constructs every entry at once, so the cost of building the table falls on
 * whichever caller touches it first, and every later read shares the same instance. As with the
 * other maps, an id with no entry comes back as null from the index operator rather than as an
 * error, so a caller that shows the result directly needs its own fallback text for unknown items.
 */
val itemNamesAxvi: Map<Int, String> by lazy {
    // Item keys are sparse. Nothing is stored for 52 through 62, 72, 82, 87 through 92, 99 through
    // 102, 105, 112 through 120, 176 through 178, 226 through 253 or 267, and the last key is 346,
    // so a lookup for any of those returns null. The machine entries are contiguous: key n from
    // 289 through 338 maps to "MT" plus n − 288 in two digits, so 289 gives "MT01" and 338 gives
    // "MT50", and keys 339 through 346 give "MN01" through "MN08". Names mix case, as in 4 "POKé
    // BALL", so comparisons against them are case-sensitive unless callers normalize them.
    mapOf(
        1 to "MASTER BALL", 2 to "ULTRA BALL", 3 to "MEGA BALL", 4 to "POKé BALL", 5 to "SAFARI BALL",
        6 to "RETE BALL", 7 to "SUB BALL", 8 to "MINOR BALL", 9 to "BIS BALL", 10 to "TIMER BALL",
        11 to "CHIC BALL", 12 to "PREMIER BALL", 13 to "POZIONE", 14 to "ANTIDOTO", 15 to "ANTISCOTTAT.",
        16 to "ANTIGELO", 17 to "SVEGLIA", 18 to "ANTIPARALISI", 19 to "RICARICA TOT", 20 to "POZIONE MAX",
        21 to "IPERPOZIONE", 22 to "SUPERPOZIONE", 23 to "CURA TOTALE", 24 to "REVITALIZ.", 25 to "REVITAL. MAX",
        26 to "ACQUA FRESCA", 27 to "GASSOSA", 28 to "LEMONSUCCO", 29 to "LATTE MUMU", 30 to "POLVENERGIA",
        31 to "RADICENERGIA", 32 to "POLVOCURA", 33 to "VITALERBA", 34 to "ETERE", 35 to "ETERE MAX",
        36 to "ELISIR", 37 to "ELISIR MAX", 38 to "LAVOTTINO", 39 to "FLAUTO BLU", 40 to "FLAUTO GIAL.",
        41 to "FLAUTO ROSSO", 42 to "FLAUTO NERO", 43 to "FLAUTO B.NCO", 44 to "SUCCODIBACCA", 45 to "CENEREMAGICA",
        46 to "SALE ONDOSO", 47 to "GUSCIONDOSO", 48 to "COCCIO ROSSO", 49 to "COCCIO BLU", 50 to "COCCIO GIAL.",
        51 to "COCCIO VERDE", 63 to "PS-SU", 64 to "PROTEINA", 65 to "FERRO", 66 to "CARBURANTE",
        67 to "CALCIO", 68 to "CARAM. RARA", 69 to "PP-SU", 70 to "ZINCO", 71 to "PP-MAX",
        73 to "SUPERGUARDIA", 74 to "SUPERCOLPO", 75 to "ATTACCO X", 76 to "DIFESA X", 77 to "VELOCITÀ X",
        78 to "PRECISIONE X", 79 to "SPECIAL X", 80 to "POKé BAMBOLA", 81 to "CODA SKITTY", 83 to "SUPERREPELL.",
        84 to "REPELL. MAX", 85 to "FUNE DI FUGA", 86 to "REPELLENTE", 93 to "PIETRASOLARE", 94 to "PIETRALUNARE",
        95 to "PIETRAFOCAIA", 96 to "PIETRATUONO", 97 to "PIETRAIDRICA", 98 to "PIETRAFOGLIA", 103 to "MINIFUNGO",
        104 to "GRANDE FUNGO", 106 to "PERLA", 107 to "GRANDE PERLA", 108 to "POLVOSTELLA", 109 to "PEZZO STELLA",
        110 to "PEPITA", 111 to "SQUAMA CUORE", 121 to "MESS. AGRUME", 122 to "MESS. PORTO", 123 to "MESS. LUCI",
        124 to "MESS. TECNO", 125 to "MESS. BOSCO", 126 to "MESS. ONDA", 127 to "MESS. PERLE", 128 to "MESS. OMBRA",
        129 to "MESS. TROPIC", 130 to "MESS. SOGNO", 131 to "MESS. LUSSO", 132 to "MESS. RÉTRO", 133 to "BACCALIEGIA",
        134 to "BACCASTAGNA", 135 to "BACCAPESCA", 136 to "BACCAFRAGO", 137 to "BACCAPERINA", 138 to "BACCAMELA",
        139 to "BACCARANCIA", 140 to "BACCAKI", 141 to "BACCAPRUGNA", 142 to "BACCACEDRO", 143 to "BACCAFICO",
        144 to "BACCAKIWI", 145 to "BACCAMANGO", 146 to "BACCAGUAVA", 147 to "BACCAPAIA", 148 to "BACCALAMPON",
        149 to "BACCAMORA", 150 to "BACCABANA", 151 to "BACCAPERA", 152 to "BACCANANAS", 153 to "BACCAGRANA",
        154 to "BACCALGA", 155 to "BACCALOQUAT", 156 to "BACCAMELON", 157 to "BACCAUVA", 158 to "BACCAMODORO",
        159 to "BACCAVENA", 160 to "BACCAGOSTAN", 161 to "BACCAMBUTAN", 162 to "BACCALEMON", 163 to "BACCAMELOS",
        164 to "BACCAPALMA", 165 to "BACCACOMERO", 166 to "BACCADURIAN", 167 to "BACCARTILLO", 168 to "BACCALICI",
        169 to "BACCALONGAN", 170 to "BACCASALAK", 171 to "BACCAPITAYA", 172 to "BACCACOCCA", 173 to "BACCALANGSA",
        174 to "BACCAMBOLA", 175 to "BACCAENIGMA", 179 to "LUMINPOLVERE", 180 to "ERBACHIARA", 181 to "CRESCICAPPA",
        182 to "CONDIV. ESP.", 183 to "RAPIDARTIGLI", 184 to "CALMANELLA", 185 to "MENTALERBA", 186 to "BENDASCELTA",
        187 to "ROCCIA DI RE", 188 to "ARGENPOLVERE", 189 to "MONETAMULETO", 190 to "VELOPURO", 191 to "CUORUGIADA",
        192 to "DENTE ABISSI", 193 to "SQUAMABISSI", 194 to "PALLA FUMO", 195 to "PIETRASTANTE", 196 to "BANDANA",
        197 to "FORTUNUOVO", 198 to "MIRINO", 199 to "METALCOPERTA", 200 to "AVANZI", 201 to "SQUAMA DRAGO",
        202 to "ELETTROPALLA", 203 to "SABBIA SOFF.", 204 to "PIETRADURA", 205 to "MIRACOLSEME", 206 to "OCCHIALINERI",
        207 to "CINTURANERA", 208 to "CALAMITA", 209 to "ACQUA MAGICA", 210 to "BECCAFFILATO", 211 to "VELENACULEO",
        212 to "GELOMAI", 213 to "SPETTROTARGA", 214 to "CUCCH. TORTO", 215 to "CARBONELLA", 216 to "DENTEDIDRAGO",
        217 to "SCIARPA SETA", 218 to "UPGRADE", 219 to "CONCHINELLA", 220 to "MAREAROMA", 221 to "DISTRAROMA",
        222 to "FORTUNPUGNO", 223 to "METALPOLVERE", 224 to "OSSOSPESSO", 225 to "GAMBO", 254 to "FASCIA ROSSA",
        255 to "FASCIA BLU", 256 to "FASCIA ROSA", 257 to "FASCIA VERDE", 258 to "FASCIA GIAL.", 259 to "BICI CORSA",
        260 to "SALVADANAIO", 261 to "DETECTOR", 262 to "AMO VECCHIO", 263 to "AMO BUONO", 264 to "SUPER AMO",
        265 to "BIGL. NAVE", 266 to "TESSERA GARE", 268 to "VASO WAILMER", 269 to "MERCE DEVON", 270 to "SACCO CENERE",
        271 to "CHIAVE SOTT.", 272 to "BICI CROSS", 273 to "PORTAPOKéMELLE", 274 to "LETTERA", 275 to "BIGL. EONE",
        276 to "SFERA ROSSA", 277 to "SFERA BLU", 278 to "SCANNER", 279 to "OCCHIALONI", 280 to "METEORITE",
        281 to "CHIAVE CAB.1", 282 to "CHIAVE CAB.2", 283 to "CHIAVE CAB.4", 284 to "CHIAVE CAB.6", 285 to "CHIAVE STIVA",
        286 to "RADIFOSSILE", 287 to "FOSSILUNGHIA", 288 to "DEVONSCOPIO", 289 to "MT01", 290 to "MT02",
        291 to "MT03", 292 to "MT04", 293 to "MT05", 294 to "MT06", 295 to "MT07",
        296 to "MT08", 297 to "MT09", 298 to "MT10", 299 to "MT11", 300 to "MT12",
        301 to "MT13", 302 to "MT14", 303 to "MT15", 304 to "MT16", 305 to "MT17",
        306 to "MT18", 307 to "MT19", 308 to "MT20", 309 to "MT21", 310 to "MT22",
        311 to "MT23", 312 to "MT24", 313 to "MT25", 314 to "MT26", 315 to "MT27",
        316 to "MT28", 317 to "MT29", 318 to "MT30", 319 to "MT31", 320 to "MT32",
        321 to "MT33", 322 to "MT34", 323 to "MT35", 324 to "MT36", 325 to "MT37",
        326 to "MT38", 327 to "MT39", 328 to "MT40", 329 to "MT41", 330 to "MT42",
        331 to "MT43", 332 to "MT44", 333 to "MT45", 334 to "MT46", 335 to "MT47",
        336 to "MT48", 337 to "MT49", 338 to "MT50", 339 to "MN01", 340 to "MN02",
        341 to "MN03", 342 to "MN04", 343 to "MN05", 344 to "MN06", 345 to "MN07",
        346 to "MN08",
    )
}

/**
 * Unlike the maps, this is a List addressed by position, so the index must be from 0 through 24
 * for its 25 names. natureNamesAxvi[25] or a negative index throws IndexOutOfBoundsException
 * instead of returning null, and getOrNull is the non-throwing form. For example, index 0 is
 * "ARDITA" and index 24 is "FURBA". The list is built eagerly rather than through lazy, so it
 * exists as soon as the file's top-level properties are initialized. Because position is the key,
 * inserting or reordering names changes what every stored index means.
 */
val natureNamesAxvi: List<String> = listOf(
    "ARDITA", "SCHIVA", "AUDACE", "DECISA", "BIRBONA", "SICURA", "DOCILE", "PLACIDA", "SCALTRA",
    "FIACCA", "TIMIDA", "LESTA", "SERIA", "ALLEGRA", "INGENUA", "MODESTA", "MITE", "QUIETA",
    "RITROSA", "ARDENTE", "CALMA", "GENTILE", "VIVACE", "CAUTA", "FURBA",
)

/**
 * Uses the same lazy, build-once access as the other maps. This is the only table here whose keys
 * start at 0, which maps to "ALBANOVA", so a section index of 0 is a real entry here, while 0
 * finds nothing in the species, move and item maps. Code that reads 0 as "no value" before looking
 * up a section would therefore skip the first name.
 */
val mapSecNamesAxvi: Map<Int, String> by lazy {
    // Keys run without gaps from 0 through 86. Names repeat across keys: "SOTT'ACQUA" appears at
    // 50 through 54, 69 and 79, "CASCATE METEORA" at 63 and 64, "CAMMINO ARDENTE" at 74 and 75,
    // and "PASSO SELVAGGIO" at 76 and 77. Turning a name back into a key is therefore ambiguous,
    // and inverting the map would drop entries. Keys 16 through 49 follow a pattern: key k gives
    // "PERCORSO" followed by k + 85, so 16 is "PERCORSO 101" and 49 is "PERCORSO 134". The names
    // at 72 and 85 keep lowercase words, so comparisons must be case-sensitive.
    mapOf(
        0 to "ALBANOVA", 1 to "SOLAROSA", 2 to "BLURUVIA", 3 to "CUORDILAVA", 4 to "BRUNIFOGLIA",
        5 to "MENTANIA", 6 to "OROCEA", 7 to "PETALIPOLI", 8 to "PORTO SELCEPOLI", 9 to "CICLAMIPOLI",
        10 to "FERRUGIPOLI", 11 to "FORESTOPOLI", 12 to "PORTO ALGHEPOLI", 13 to "VERDEAZZUPOLI", 14 to "CENERIDE",
        15 to "IRIDOPOLI", 16 to "PERCORSO 101", 17 to "PERCORSO 102", 18 to "PERCORSO 103", 19 to "PERCORSO 104",
        20 to "PERCORSO 105", 21 to "PERCORSO 106", 22 to "PERCORSO 107", 23 to "PERCORSO 108", 24 to "PERCORSO 109",
        25 to "PERCORSO 110", 26 to "PERCORSO 111", 27 to "PERCORSO 112", 28 to "PERCORSO 113", 29 to "PERCORSO 114",
        30 to "PERCORSO 115", 31 to "PERCORSO 116", 32 to "PERCORSO 117", 33 to "PERCORSO 118", 34 to "PERCORSO 119",
        35 to "PERCORSO 120", 36 to "PERCORSO 121", 37 to "PERCORSO 122", 38 to "PERCORSO 123", 39 to "PERCORSO 124",
        40 to "PERCORSO 125", 41 to "PERCORSO 126", 42 to "PERCORSO 127", 43 to "PERCORSO 128", 44 to "PERCORSO 129",
        45 to "PERCORSO 130", 46 to "PERCORSO 131", 47 to "PERCORSO 132", 48 to "PERCORSO 133", 49 to "PERCORSO 134",
        50 to "SOTT'ACQUA", 51 to "SOTT'ACQUA", 52 to "SOTT'ACQUA", 53 to "SOTT'ACQUA", 54 to "SOTT'ACQUA",
        55 to "GROTTA PIETROSA", 56 to "MONTE CAMINO", 57 to "ZONA SAFARI", 58 to "TORRE LOTTA", 59 to "BOSCO PETALO",
        60 to "TUNNEL MENFERRO", 61 to "VECCHIA NAVE", 62 to "CICLANOVA", 63 to "CASCATE METEORA", 64 to "CASCATE METEORA",
        65 to "MONTE PIRA", 66 to "RIFUGIO", 67 to "GROTTA ONDOSA", 68 to "ANTRO ABISSALE", 69 to "SOTT'ACQUA",
        70 to "VIA VITTORIA", 71 to "ISOLA MIRAGGIO", 72 to "GROTTA dei TEMPI", 73 to "ISOLA REMOTA",
        74 to "CAMMINO ARDENTE", 75 to "CAMMINO ARDENTE", 76 to "PASSO SELVAGGIO", 77 to "PASSO SELVAGGIO",
        78 to "SALA INCISA", 79 to "SOTT'ACQUA", 80 to "GROTTINO SOLARE", 81 to "GROTTA INSULARE",
        82 to "ROVINE SABBIOSE", 83 to "TOMBA ANTICA", 84 to "NEL CAMION", 85 to "TORRE dei CIELI", 86 to "BASE SEGRETA",
    )
}

// No small-font width table for AXVI; always empty.
val smallFontWidthsAxvi: IntArray by lazy { IntArray(0) }
