/*
 * Holds four read-only lookup tables that turn numeric indices into upper-case French display
 * strings for species, moves, items and maps. Each table is a top-level val built once from a
 * literal mapOf, so every caller shares the same instance and nothing has to be set up or called
 * first. A lookup with get or the index operator returns null for any key not listed, so callers
 * must handle a missing name themselves. Key ranges differ per table: species run 1 to 151, moves
 * 1 to 165, maps 0 to 247, and items skip from 97 to 196.
 */
package com.garromex.app.companion.data

/** French Pokémon Yellow names, keyed by in-game index. */
val speciesNamesYellowFr: Map<Int, String> = mapOf(
    1 to "BULBIZARRE",2 to "HERBIZARRE",3 to "FLORIZARRE",4 to "SALAMECHE",5 to "REPTINCEL",
    6 to "DRACAUFEU",7 to "CARAPUCE",8 to "CARABAFFE",9 to "TORTANK",10 to "CHENIPAN",
    11 to "CHRYSACIER",12 to "PAPILUSION",13 to "ASPICOT",14 to "COCONFORT",15 to "DARDARGNAN",
    16 to "ROUCOOL",17 to "ROUCOUPS",18 to "ROUCARNAGE",19 to "RATTATA",20 to "RATTATAC",
    21 to "PIAFABEC",22 to "RAPASDEPIC",23 to "ABO",24 to "ARBOK",25 to "PIKACHU",
    26 to "RAICHU",27 to "SABELETTE",28 to "SABLAIREAU",29 to "NIDORAN♀",30 to "NIDORINA",
    31 to "NIDOQUEEN",32 to "NIDORAN♂",33 to "NIDORINO",34 to "NIDOKING",35 to "MELOFEE",
    36 to "MELODELFE",37 to "GOUPIX",38 to "FEUNARD",39 to "RONDOUDOU",40 to "GRODOUDOU",
    41 to "NOSFERAPTI",42 to "NOSFERALTO",43 to "MYSTHERBE",44 to "ORTIDE",45 to "RAFFLESIA",
    46 to "PARAS",47 to "PARASECT",48 to "MIMITOSS",49 to "AEROMITE",50 to "TAUPIQUEUR",
    51 to "TRIOPIKEUR",52 to "MIAOUSS",53 to "PERSIAN",54 to "PSYKOKWAK",55 to "AKWAKWAK",
    56 to "FEROSINGE",57 to "COLOSSINGE",58 to "CANINOS",59 to "ARCANIN",60 to "PTITARD",
    61 to "TETARTE",62 to "TARTARD",63 to "ABRA",64 to "KADABRA",65 to "ALAKAZAM",
    66 to "MACHOC",67 to "MACHOPEUR",68 to "MACKOGNEUR",69 to "CHETIFLOR",70 to "BOUSTIFLOR",
    71 to "EMPIFLOR",72 to "TENTACOOL",73 to "TENTACRUEL",74 to "RACAILLOU",75 to "GRAVALANCH",
    76 to "GROLEM",77 to "PONYTA",78 to "GALOPA",79 to "RAMOLOSS",80 to "FLAGADOSS",
    81 to "MAGNETI",82 to "MAGNETON",83 to "CANARTICHO",84 to "DODUO",85 to "DODRIO",
    86 to "OTARIA",87 to "LAMANTINE",88 to "TADMORV",89 to "GROTADMORV",90 to "KOKIYAS",
    91 to "CRUSTABRI",92 to "FANTOMINUS",93 to "SPECTRUM",94 to "ECTOPLASMA",95 to "ONIX",
    96 to "SOPORIFIK",97 to "HYPNOMADE",98 to "KRABBY",99 to "KRABBOSS",100 to "VOLTORBE",
    101 to "ELECTRODE",102 to "NOEUNOEUF",103 to "NOADKOKO",104 to "OSSELAIT",105 to "OSSATUEUR",
    106 to "KICKLEE",107 to "TYGNON",108 to "EXCELANGUE",109 to "SMOGO",110 to "SMOGOGO",
    111 to "RHINOCORNE",112 to "RHINOFEROS",113 to "LEVEINARD",114 to "SAQUEDENEU",115 to "KANGOUREX",
    116 to "HYPOTREMPE",117 to "HYPOCEAN",118 to "POISSIRENE",119 to "POISSOROY",120 to "STARI",
    121 to "STAROSS",122 to "M.MIME",123 to "INSECATEUR",124 to "LIPPOUTOU",125 to "ELEKTEK",
    126 to "MAGMAR",127 to "SCARABRUTE",128 to "TAUROS",129 to "MAGICARPE",130 to "LEVIATOR",
    131 to "LOKHLASS",132 to "METAMORPH",133 to "EVOLI",134 to "AQUALI",135 to "VOLTALI",
    136 to "PYROLI",137 to "PORYGON",138 to "AMONITA",139 to "AMONISTAR",140 to "KABUTO",
    141 to "KABUTOPS",142 to "PTERA",143 to "RONFLEX",144 to "ARTIKODIN",145 to "ELECTHOR",
    146 to "SULFURA",147 to "MINIDRACO",148 to "DRACO",149 to "DRACOLOSSE",150 to "MEWTWO",
    151 to "MEW",
)

/**
 * Maps move indices 1 through 165, with no gaps, to French move names. There is no key 0, so
 * get(0) returns null, and so does any key above 165. Names keep the spellings used in the game,
 * including apostrophes, hyphens and spaces, as in ECRAS'FACE, POING-KARATE and POING COMETE. Code
 * that splits, trims or compares these strings must not assume one plain word per name. The map
 * built by mapOf keeps insertion order, so iterating over its entries yields indices in ascending
 * order, from 1 up to 165.
 */
val moveNamesYellowFr: Map<Int, String> = mapOf(
    1 to "ECRAS'FACE",2 to "POING-KARATE",3 to "TORGNOLES",4 to "POING COMETE",5 to "ULTIMAPOING",
    6 to "JACKPOT",7 to "POING DE FEU",8 to "POINGLACE",9 to "POING-ECLAIR",10 to "GRIFFE",
    11 to "FORCE POIGNE",12 to "GUILLOTINE",13 to "COUPE-VENT",14 to "DANSE-LAMES",15 to "COUPE",
    16 to "TORNADE",17 to "CRU-AILE",18 to "CYCLONE",19 to "VOL",20 to "ETREINTE",
    21 to "SOUPLESSE",22 to "FOUET LIANES",23 to "ECRASEMENT",24 to "DOUBLE PIED",25 to "ULTIMAWASHI",
    26 to "PIED SAUTE",27 to "MAWASHI GERI",28 to "JET DE SABLE",29 to "COUP D'BOULE",30 to "KOUD'KORNE",
    31 to "FURIE",32 to "EMPAL'KORNE",33 to "CHARGE",34 to "PLAQUAGE",35 to "LIGOTAGE",
    36 to "BELIER",37 to "MANIA",38 to "DAMOCLES",39 to "MIMI-QUEUE",40 to "DARD-VENIN",
    41 to "DOUBLE-DARD",42 to "DARD-NUEE",43 to "GROZ'YEUX",44 to "MORSURE",45 to "RUGISSEMENT",
    46 to "HURLEMENT",47 to "BERCEUSE",48 to "ULTRASON",49 to "SONICBOOM",50 to "ENTRAVE",
    51 to "ACIDE",52 to "FLAMMECHE",53 to "LANCE-FLAMME",54 to "BRUME",55 to "PISTOLET A O",
    56 to "HYDROCANON",57 to "SURF",58 to "LASER GLACE",59 to "BLIZZARD",60 to "RAFALE PSY",
    61 to "BULLES D'O",62 to "ONDE BOREALE",63 to "ULTRALASER",64 to "PICPIC",65 to "BEC VRILLE",
    66 to "SACRIFICE",67 to "BALAYAGE",68 to "RIPOSTE",69 to "FRAPPE ATLAS",70 to "FORCE",
    71 to "VOL-VIE",72 to "MEGA-SANGSUE",73 to "VAMPIGRAINE",74 to "CROISSANCE",75 to "TRANCH'HERBE",
    76 to "LANCE-SOLEIL",77 to "POUDRE TOXIK",78 to "PARA-SPORE",79 to "POUDRE DODO",80 to "DANSE-FLEUR",
    81 to "SECRETION",82 to "DRACO-RAGE",83 to "DANSEFLAMME",84 to "ECLAIR",85 to "TONNERRE",
    86 to "CAGE-ECLAIR",87 to "FATAL-FOUDRE",88 to "JET-PIERRES",89 to "SEISME",90 to "ABIME",
    91 to "TUNNEL",92 to "TOXIK",93 to "CHOC MENTAL",94 to "PSYKO",95 to "HYPNOSE",
    96 to "YOGA",97 to "HATE",98 to "VIVE-ATTAQUE",99 to "FRENESIE",100 to "TELEPORT",
    101 to "TENEBRES",102 to "COPIE",103 to "GRINCEMENT",104 to "REFLET",105 to "SOIN",
    106 to "ARMURE",107 to "LILLIPUT",108 to "BROUILLARD",109 to "ONDE FOLIE",110 to "REPLI",
    111 to "BOUL'ARMURE",112 to "BOUCLIER",113 to "MUR LUMIERE",114 to "BUEE NOIRE",115 to "PROTECTION",
    116 to "PUISSANCE",117 to "PATIENCE",118 to "METRONOME",119 to "MIMIQUE",120 to "DESTRUCTION",
    121 to "BOMB'OEUF",122 to "LECHOUILLE",123 to "PUREDPOIS",124 to "DETRITUS",125 to "MASSD'OS",
    126 to "DEFLAGRATION",127 to "CASCADE",128 to "CLAQUOIR",129 to "METEORES",130 to "COUD'KRANE",
    131 to "PICANON",132 to "CONSTRICTION",133 to "AMNESIE",134 to "TELEKINESIE",135 to "E-COQUE",
    136 to "PIED VOLTIGE",137 to "INTIMIDATION",138 to "DEVOREVE",139 to "GAZ TOXIK",140 to "PILONNAGE",
    141 to "VAMPIRISME",142 to "GROBISOU",143 to "PIQUE",144 to "MORPHING",145 to "ECUME",
    146 to "UPPERCUT",147 to "SPORE",148 to "FLASH",149 to "VAGUE PSY",150 to "TREMPETTE",
    151 to "ACIDARMURE",152 to "PINCE-MASSE",153 to "EXPLOSION",154 to "COMBO-GRIFFE",155 to "OSMERANG",
    156 to "REPOS",157 to "EBOULEMENT",158 to "CROC DE MORT",159 to "AFFUTAGE",160 to "ADAPTATION",
    161 to "TRIPLATTAQUE",162 to "CROC FATAL",163 to "TRANCHE",164 to "CLONAGE",165 to "LUTTE",
)

/**
 * Maps item indices to French names in two runs, 1 to 97 and 196 to 250; every key from 98 to 195
 * is absent, so a lookup there returns null. In the second run, CS entries use key minus 195 and
 * CT entries use key minus 200: 196 gives CS01, 201 gives CT01, and 250 gives CT50. Keys 84 to 97
 * hold floor labels such as RDC and 1ER ETAGE instead of items. Names can repeat: ????? appears at
 * 7 and 44, and PP PLUS at 50 and 79. Searching for a key by its name can therefore match more
 * than one index.
 */
val itemNamesYellowFr: Map<Int, String> = mapOf(
    1 to "MASTER BALL",2 to "HYPER BALL",3 to "SUPER BALL",4 to "POKé BALL",5 to "CARTE",
    6 to "BICYCLETTE",7 to "?????",8 to "SAFARI BALL",9 to "POKéDEX",10 to "PIERRE LUNE",
    11 to "ANTIDOTE",12 to "ANTI-BRULE",13 to "ANTIGEL",14 to "REVEIL",15 to "ANTI-PARA",
    16 to "GUERISON",17 to "POTION MAX",18 to "HYPER POTION",19 to "SUPER POTION",20 to "POTION",
    21 to "BADGE ROCHE",22 to "BADGECASCADE",23 to "BADGE FOUDRE",24 to "BADGE PRISME",25 to "BADGE AME",
    26 to "BADGE MARAIS",27 to "BADGE VOLCAN",28 to "BADGE TERRE",29 to "CORDE SORTIE",30 to "REPOUSSE",
    31 to "VIEIL AMBRE",32 to "PIERRE FEU",33 to "PIERREFOUDRE",34 to "PIERRE EAU",35 to "PV PLUS",
    36 to "PROTEINE",37 to "FER",38 to "CARBONE",39 to "CALCIUM",40 to "SUPER BONBON",
    41 to "FOSSILE DOME",42 to "NAUTILE",43 to "CLE SECRETE",44 to "?????",45 to "BON COMMANDE",
    46 to "PRECISION +",47 to "PIERREPLANTE",48 to "CARTE MAGN.",49 to "PEPITE",50 to "PP PLUS",
    51 to "POKéPOUPEE",52 to "TOTAL SOIN",53 to "RAPPEL",54 to "RAPPEL MAX",55 to "DEFENSE SPEC",
    56 to "SUPEREPOUSSE",57 to "MAX REPOUSSE",58 to "MUSCLE +",59 to "JETONS",60 to "EAU FRAICHE",
    61 to "SODA COOL",62 to "LIMONADE",63 to "PASSE BATEAU",64 to "DENT D'OR",65 to "ATTAQUE +",
    66 to "DEFENSE +",67 to "VITESSE +",68 to "SPECIAL +",69 to "BOITE JETON",70 to "COLIS CHEN",
    71 to "CHERCH'OBJET",72 to "SCOPE SYLPHE",73 to "POKéFLUTE",74 to "CLE ASC.",75 to "MULTI EXP",
    76 to "CANNE",77 to "SUPER CANNE",78 to "MEGA CANNE",79 to "PP PLUS",80 to "HUILE",
    81 to "HUILE MAX",82 to "ELIXIR",83 to "MAX ELIXIR",84 to "2EME SS",85 to "1ER SS",
    86 to "RDC",87 to "1ER ETAGE",88 to "2EME ETAGE",89 to "3EME ETAGE",90 to "4EME ETAGE",
    91 to "5EME ETAGE",92 to "6EME ETAGE",93 to "7EME ETAGE",94 to "8EME ETAGE",95 to "9EME ETAGE",
    96 to "10EME ETAGE",97 to "4EME SS",196 to "CS01",197 to "CS02",198 to "CS03",
    199 to "CS04",200 to "CS05",201 to "CT01",202 to "CT02",203 to "CT03",
    204 to "CT04",205 to "CT05",206 to "CT06",207 to "CT07",208 to "CT08",
    209 to "CT09",210 to "CT10",211 to "CT11",212 to "CT12",213 to "CT13",
    214 to "CT14",215 to "CT15",216 to "CT16",217 to "CT17",218 to "CT18",
    219 to "CT19",220 to "CT20",221 to "CT21",222 to "CT22",223 to "CT23",
    224 to "CT24",225 to "CT25",226 to "CT26",227 to "CT27",228 to "CT28",
    229 to "CT29",230 to "CT30",231 to "CT31",232 to "CT32",233 to "CT33",
    234 to "CT34",235 to "CT35",236 to "CT36",237 to "CT37",238 to "CT38",
    239 to "CT39",240 to "CT40",241 to "CT41",242 to "CT42",243 to "CT43",
    244 to "CT44",245 to "CT45",246 to "CT46",247 to "CT47",248 to "CT48",
    249 to "CT49",250 to "CT50",
)

/**
 * Maps map indices 0 through 247 to French place names, giving 248 contiguous entries. This is the
 * only table in the file that starts at 0, so a lookup for index 0 succeeds and returns BOURG
 * PALETTE. Many indices share the name of the town, route or building they belong to. For example,
 * 0, 11, 37, 38, 39 and 40 all return BOURG PALETTE, and 51 returns FORET DE JADE. Because of
 * this, a name tells you the area but not the exact map index. Inverting the table with associate
 * would keep only the last index for each name, and any key from 248 upward returns null.
 */
val mapNamesYellowFr: Map<Int, String> = mapOf(
    0 to "BOURG PALETTE",1 to "JADIELLE",2 to "ARGENTA",3 to "AZURIA",4 to "LAVANVILLE",
    5 to "CARMIN SUR MER",6 to "CELADOPOLE",7 to "PARMANIE",8 to "CRAMOIS'ILE",9 to "PLATEAU INDIGO",
    10 to "SAFRANIA",11 to "BOURG PALETTE",12 to "ROUTE 1",13 to "ROUTE 2",14 to "ROUTE 3",
    15 to "ROUTE 4",16 to "ROUTE 5",17 to "ROUTE 6",18 to "ROUTE 7",19 to "ROUTE 8",
    20 to "ROUTE 9",21 to "ROUTE 10",22 to "ROUTE 11",23 to "ROUTE 12",24 to "ROUTE 13",
    25 to "ROUTE 14",26 to "ROUTE 15",27 to "ROUTE 16",28 to "ROUTE 17",29 to "ROUTE 18",
    30 to "CHENAL 19",31 to "CHENAL 20",32 to "CHENAL 21",33 to "ROUTE 22",34 to "ROUTE 23",
    35 to "ROUTE 24",36 to "ROUTE 25",37 to "BOURG PALETTE",38 to "BOURG PALETTE",39 to "BOURG PALETTE",
    40 to "BOURG PALETTE",41 to "JADIELLE",42 to "JADIELLE",43 to "JADIELLE",44 to "JADIELLE",
    45 to "JADIELLE",46 to "ROUTE 2",47 to "ROUTE 2",48 to "ROUTE 2",49 to "ROUTE 2",
    50 to "ROUTE 2",51 to "FORET DE JADE",52 to "ARGENTA",53 to "ARGENTA",54 to "ARGENTA",
    55 to "ARGENTA",56 to "ARGENTA",57 to "ARGENTA",58 to "ARGENTA",59 to "MONT SELENITE",
    60 to "MONT SELENITE",61 to "MONT SELENITE",62 to "AZURIA",63 to "AZURIA",
    64 to "AZURIA",65 to "AZURIA",66 to "AZURIA",67 to "AZURIA",
    68 to "ROUTE 4",69 to "AZURIA",70 to "ROUTE 5",71 to "ROUTE 5",
    72 to "ROUTE 5",73 to "ROUTE 6",74 to "ROUTE 6",75 to "ROUTE 6",
    76 to "ROUTE 7",77 to "ROUTE 7",78 to "ROUTE 7",79 to "ROUTE 8",
    80 to "ROUTE 8",81 to "GROTTE",82 to "GROTTE",83 to "CENTRALE",
    84 to "ROUTE 11",85 to "ROUTE 11",86 to "ROUTE 11",87 to "ROUTE 12",
    88 to "VILLA",89 to "CARMIN SUR MER",90 to "CARMIN SUR MER",91 to "CARMIN SUR MER",
    92 to "CARMIN SUR MER",93 to "CARMIN SUR MER",94 to "CARMIN SUR MER",95 to "L'OCEANE",
    96 to "L'OCEANE",97 to "L'OCEANE",98 to "L'OCEANE",99 to "L'OCEANE",
    100 to "L'OCEANE",101 to "L'OCEANE",102 to "L'OCEANE",103 to "L'OCEANE",
    104 to "L'OCEANE",105 to "ROUTE VICTOIRE",106 to "ROUTE VICTOIRE",107 to "ROUTE VICTOIRE",
    108 to "ROUTE VICTOIRE",109 to "LIGUE POKéMON",110 to "LIGUE POKéMON",111 to "LIGUE POKéMON",
    112 to "LIGUE POKéMON",113 to "LIGUE POKéMON",114 to "LIGUE POKéMON",115 to "LIGUE POKéMON",
    116 to "LIGUE POKéMON",117 to "LIGUE POKéMON",118 to "LIGUE POKéMON",119 to "SOUTERRAIN",
    120 to "LIGUE POKéMON",121 to "SOUTERRAIN",122 to "CELADOPOLE",123 to "CELADOPOLE",
    124 to "CELADOPOLE",125 to "CELADOPOLE",126 to "CELADOPOLE",127 to "CELADOPOLE",
    128 to "CELADOPOLE",129 to "CELADOPOLE",130 to "CELADOPOLE",131 to "CELADOPOLE",
    132 to "CELADOPOLE",133 to "CELADOPOLE",134 to "CELADOPOLE",135 to "CELADOPOLE",
    136 to "CELADOPOLE",137 to "CELADOPOLE",138 to "CELADOPOLE",139 to "CELADOPOLE",
    140 to "CELADOPOLE",141 to "LAVANVILLE",142 to "TOUR POKéMON",143 to "TOUR POKéMON",
    144 to "TOUR POKéMON",145 to "TOUR POKéMON",146 to "TOUR POKéMON",147 to "TOUR POKéMON",
    148 to "TOUR POKéMON",149 to "LAVANVILLE",150 to "LAVANVILLE",151 to "LAVANVILLE",
    152 to "PARMANIE",153 to "PARMANIE",154 to "PARMANIE",155 to "PARMANIE",
    156 to "PARC SAFARI",157 to "PARMANIE",158 to "PARMANIE",159 to "ILES ECUME",
    160 to "ILES ECUME",161 to "ILES ECUME",162 to "ILES ECUME",163 to "CARMIN SUR MER",
    164 to "PARMANIE",165 to "MANOIR PKMN",166 to "CRAMOIS'ILE",167 to "CRAMOIS'ILE",
    168 to "CRAMOIS'ILE",169 to "CRAMOIS'ILE",170 to "CRAMOIS'ILE",171 to "CRAMOIS'ILE",
    172 to "CRAMOIS'ILE",173 to "CRAMOIS'ILE",174 to "PLATEAU INDIGO",175 to "SAFRANIA",
    176 to "SAFRANIA",177 to "SAFRANIA",178 to "SAFRANIA",179 to "SAFRANIA",
    180 to "SAFRANIA",181 to "SAFRANIA",182 to "SAFRANIA",183 to "SAFRANIA",
    184 to "ROUTE 15",185 to "ROUTE 15",186 to "ROUTE 16",187 to "ROUTE 16",
    188 to "ROUTE 16",189 to "ROUTE 12",190 to "ROUTE 18",191 to "ROUTE 18",
    192 to "ILES ECUME",193 to "ROUTE 22",194 to "ROUTE VICTOIRE",195 to "ROUTE 12",
    196 to "CARMIN SUR MER",197 to "CAVE TAUPIQUEUR",198 to "ROUTE VICTOIRE",199 to "REPAIRE ROCKET",
    200 to "REPAIRE ROCKET",201 to "REPAIRE ROCKET",202 to "REPAIRE ROCKET",203 to "REPAIRE ROCKET",
    204 to "REPAIRE ROCKET",205 to "REPAIRE ROCKET",206 to "REPAIRE ROCKET",207 to "SYLPHE SARL",
    208 to "SYLPHE SARL",209 to "SYLPHE SARL",210 to "SYLPHE SARL",211 to "SYLPHE SARL",
    212 to "SYLPHE SARL",213 to "SYLPHE SARL",214 to "MANOIR PKMN",215 to "MANOIR PKMN",
    216 to "MANOIR PKMN",217 to "PARC SAFARI",218 to "PARC SAFARI",219 to "PARC SAFARI",
    220 to "PARC SAFARI",221 to "PARC SAFARI",222 to "PARC SAFARI",223 to "PARC SAFARI",
    224 to "PARC SAFARI",225 to "PARC SAFARI",226 to "GROTTE INCONNUE",227 to "GROTTE INCONNUE",
    228 to "GROTTE INCONNUE",229 to "LAVANVILLE",230 to "AZURIA",231 to "GROTTE",
    232 to "GROTTE",233 to "SYLPHE SARL",234 to "SYLPHE SARL",235 to "SYLPHE SARL",
    236 to "SYLPHE SARL",237 to "LIGUE POKéMON",238 to "LIGUE POKéMON",239 to "LIGUE POKéMON",
    240 to "LIGUE POKéMON",241 to "LIGUE POKéMON",242 to "LIGUE POKéMON",243 to "LIGUE POKéMON",
    244 to "LIGUE POKéMON",245 to "LIGUE POKéMON",246 to "LIGUE POKéMON",247 to "LIGUE POKéMON",
)
