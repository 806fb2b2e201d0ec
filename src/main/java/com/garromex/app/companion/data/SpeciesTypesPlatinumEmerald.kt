package com.garromex.app.companion.data

/**
 * Species type data for Platinum and Emerald, keyed by species ID.
 * Each entry holds the primary and secondary type IDs; single-typed species repeat the same ID.
 */
val speciesTypeDataPlatinumEmerald: Map<Int, SpeciesTypes> = mapOf(
    // #001 Bulbasaur — Grass/Poison
    1 to SpeciesTypes(13, 4),
    // #002 Ivysaur — Grass/Poison
    2 to SpeciesTypes(13, 4),
    // #003 Venusaur — Grass/Poison
    3 to SpeciesTypes(13, 4),

    // #004 Charmander — Fire
    4 to SpeciesTypes(11, 11),
    // #005 Charmeleon — Fire
    5 to SpeciesTypes(11, 11),
    // #006 Charizard — Fire/Flying
    6 to SpeciesTypes(11, 3),

    // #007 Squirtle — Water
    7 to SpeciesTypes(12, 12),
    // #008 Wartortle — Water
    8 to SpeciesTypes(12, 12),
    // #009 Blastoise — Water
    9 to SpeciesTypes(12, 12),

    // #010 Caterpie
    10 to SpeciesTypes(7, 7),
    // #011 Metapod
    11 to SpeciesTypes(7, 7),
    // #012 Butterfree — Bug/Flying
    12 to SpeciesTypes(7, 3),

    // #013 Weedle — Bug/Poison
    13 to SpeciesTypes(7, 4),
    // #014 Kakuna — Bug/Poison
    14 to SpeciesTypes(7, 4),
    // #015 Beedrill — Bug/Poison
    15 to SpeciesTypes(7, 4),

    // #016 Pidgey — Normal/Flying
    16 to SpeciesTypes(1, 3),
    // #017 Pidgeotto — Normal/Flying
    17 to SpeciesTypes(1, 3),
    // #018 Pidgeot — Normal/Flying
    18 to SpeciesTypes(1, 3),

    // #019 Rattata
    19 to SpeciesTypes(1, 1),
    // #020 Raticate
    20 to SpeciesTypes(1, 1),
    // #021 Spearow — Normal/Flying
    21 to SpeciesTypes(1, 3),
    // #022 Fearow — Normal/Flying
    22 to SpeciesTypes(1, 3),

    // #023 Ekans
    23 to SpeciesTypes(4, 4),
    // #024 Arbok
    24 to SpeciesTypes(4, 4),
    // #025 Pikachu
    25 to SpeciesTypes(14, 14),
    // #026 Raichu
    26 to SpeciesTypes(14, 14),

    // #027 Sandshrew
    27 to SpeciesTypes(5, 5),
    // #028 Sandslash
    28 to SpeciesTypes(5, 5),
    // #029 Nidoran♀
    29 to SpeciesTypes(4, 4),
    // #030 Nidorina
    30 to SpeciesTypes(4, 4),
    // #031 Nidoqueen — Poison/Ground
    31 to SpeciesTypes(4, 5),
    // #032 Nidoran♂
    32 to SpeciesTypes(4, 4),
    // #033 Nidorino
    33 to SpeciesTypes(4, 4),
    // #034 Nidoking — Poison/Ground
    34 to SpeciesTypes(4, 5),
    // #035 Clefairy
    35 to SpeciesTypes(1, 1),
    // #036 Clefable
    36 to SpeciesTypes(1, 1),

    // #037 Vulpix
    37 to SpeciesTypes(11, 11),
    // #038 Ninetales
    38 to SpeciesTypes(11, 11),
    // #039 Jigglypuff
    39 to SpeciesTypes(1, 1),
    // #040 Wigglytuff
    40 to SpeciesTypes(1, 1),
    // #041 Zubat — Poison/Flying
    41 to SpeciesTypes(4, 3),
    // #042 Golbat — Poison/Flying
    42 to SpeciesTypes(4, 3),
    // #043 Oddish — Grass/Poison
    43 to SpeciesTypes(13, 4),
    // #044 Gloom — Grass/Poison
    44 to SpeciesTypes(13, 4),
    // #045 Vileplume — Grass/Poison
    45 to SpeciesTypes(13, 4),
    // #046 Paras — Bug/Grass
    46 to SpeciesTypes(7, 13),
    // #047 Parasect — Bug/Grass
    47 to SpeciesTypes(7, 13),
    // #048 Venonat — Bug/Poison
    48 to SpeciesTypes(7, 4),
    // #049 Venomoth — Bug/Poison
    49 to SpeciesTypes(7, 4),

    // #050 Diglett
    50 to SpeciesTypes(5, 5),
    // #051 Dugtrio
    51 to SpeciesTypes(5, 5),

    // #052 Meowth
    52 to SpeciesTypes(1, 1),
    // #053 Persian
    53 to SpeciesTypes(1, 1),

    // #054 Psyduck
    54 to SpeciesTypes(12, 12),
    // #055 Golduck
    55 to SpeciesTypes(12, 12),

    // #056 Mankey
    56 to SpeciesTypes(2, 2),
    // #057 Primeape
    57 to SpeciesTypes(2, 2),

    // #058 Growlithe
    58 to SpeciesTypes(11, 11),
    // #059 Arcanine
    59 to SpeciesTypes(11, 11),
    // #060 Poliwag
    60 to SpeciesTypes(12, 12),
    // #061 Poliwhirl
    61 to SpeciesTypes(12, 12),
    // #062 Poliwrath — Water/Fighting
    62 to SpeciesTypes(12, 2),
    // #063 Abra
    63 to SpeciesTypes(15, 15),
    // #064 Kadabra
    64 to SpeciesTypes(15, 15),
    // #065 Alakazam
    65 to SpeciesTypes(15, 15),
    // #066 Machop
    66 to SpeciesTypes(2, 2),
    // #067 Machoke
    67 to SpeciesTypes(2, 2),
    // #068 Machamp
    68 to SpeciesTypes(2, 2),
    // #069 Bellsprout — Grass/Poison
    69 to SpeciesTypes(13, 4),
    // #070 Weepinbell — Grass/Poison
    70 to SpeciesTypes(13, 4),
    // #071 Victreebel — Grass/Poison
    71 to SpeciesTypes(13, 4),
    // #072 Tentacool — Water/Poison
    72 to SpeciesTypes(12, 4),
    // #073 Tentacruel — Water/Poison
    73 to SpeciesTypes(12, 4),
    // #074 Geodude — Rock/Ground
    74 to SpeciesTypes(6, 5),
    // #075 Graveler — Rock/Ground
    75 to SpeciesTypes(6, 5),
    // #076 Golem — Rock/Ground
    76 to SpeciesTypes(6, 5),
    // #077 Ponyta
    77 to SpeciesTypes(11, 11),
    // #078 Rapidash
    78 to SpeciesTypes(11, 11),
    // #079 Slowpoke — Water/Psychic
    79 to SpeciesTypes(12, 15),
    // #080 Slowbro — Water/Psychic
    80 to SpeciesTypes(12, 15),
    // #081 Magnemite — Electric/Steel
    81 to SpeciesTypes(14, 9),
    // #082 Magneton — Electric/Steel
    82 to SpeciesTypes(14, 9),
    // #083 Farfetch'd — Normal/Flying
    83 to SpeciesTypes(1, 3),
    // #084 Doduo — Normal/Flying
    84 to SpeciesTypes(1, 3),
    // #085 Dodrio — Normal/Flying
    85 to SpeciesTypes(1, 3),
    // #086 Seel
    86 to SpeciesTypes(12, 12),
    // #087 Dewgong — Water/Ice
    87 to SpeciesTypes(12, 16),
    // #088 Grimer — Poison
    88 to SpeciesTypes(4, 4),
    // #089 Muk — Poison
    89 to SpeciesTypes(4, 4),
    // #090 Shellder
    90 to SpeciesTypes(12, 12),
    // #091 Cloyster — Water/Ice
    91 to SpeciesTypes(12, 16),
    // #092 Gastly — Ghost/Poison
    92 to SpeciesTypes(8, 4),
    // #093 Haunter — Ghost/Poison
    93 to SpeciesTypes(8, 4),
    // #094 Gengar — Ghost/Poison
    94 to SpeciesTypes(8, 4),
    // #095 Onix — Rock/Ground
    95 to SpeciesTypes(6, 5),
    // #096 Drowzee
    96 to SpeciesTypes(15, 15),
    // #097 Hypno
    97 to SpeciesTypes(15, 15),
    // #098 Krabby
    98 to SpeciesTypes(12, 12),
    // #099 Kingler
    99 to SpeciesTypes(12, 12),
    // #100 Voltorb
    100 to SpeciesTypes(14, 14),
    // #101 Electrode
    101 to SpeciesTypes(14, 14),
    // #102 Exeggcute — Grass/Psychic
    102 to SpeciesTypes(13, 15),
    // #103 Exeggutor — Grass/Psychic
    103 to SpeciesTypes(13, 15),
    // #104 Cubone
    104 to SpeciesTypes(5, 5),
    // #105 Marowak
    105 to SpeciesTypes(5, 5),
    // #106 Hitmonlee
    106 to SpeciesTypes(2, 2),
    // #107 Hitmonchan
    107 to SpeciesTypes(2, 2),
    // #108 Lickitung
    108 to SpeciesTypes(1, 1),
    // #109 Koffing
    109 to SpeciesTypes(4, 4),
    // #110 Weezing
    110 to SpeciesTypes(4, 4),
    // #111 Rhyhorn — Ground/Rock
    111 to SpeciesTypes(5, 6),
    // #112 Rhydon — Ground/Rock
    112 to SpeciesTypes(5, 6),
    // #113 Chansey
    113 to SpeciesTypes(1, 1),
    // #114 Tangela — Grass
    114 to SpeciesTypes(13, 13),
    // #115 Kangaskhan
    115 to SpeciesTypes(1, 1),
    // #116 Horsea
    116 to SpeciesTypes(12, 12),
    // #117 Seadra
    117 to SpeciesTypes(12, 12),
    // #118 Goldeen
    118 to SpeciesTypes(12, 12),
    // #119 Seaking
    119 to SpeciesTypes(12, 12),
    // #120 Staryu
    120 to SpeciesTypes(12, 12),
    // #121 Starmie — Water/Psychic
    121 to SpeciesTypes(12, 15),
    // #122 Mr. Mime — Psychic
    122 to SpeciesTypes(15, 15),
    // #123 Scyther
    123 to SpeciesTypes(7, 3),
    // #124 Jynx — Ice/Psychic
    124 to SpeciesTypes(16, 15),
    // #125 Electabuzz
    125 to SpeciesTypes(14, 14),
    // #126 Magmar
    126 to SpeciesTypes(11, 11),
    // #127 Pinsir
    127 to SpeciesTypes(7, 7),
    // #128 Tauros
    128 to SpeciesTypes(1, 1),
    // #129 Magikarp
    129 to SpeciesTypes(12, 12),
    // #130 Gyarados — Water/Flying
    130 to SpeciesTypes(12, 3),
    // #131 Lapras — Water/Ice
    131 to SpeciesTypes(12, 16),
    // #132 Ditto
    132 to SpeciesTypes(1, 1),
    // #133 Eevee
    133 to SpeciesTypes(1, 1),
    // #134 Vaporeon
    134 to SpeciesTypes(12, 12),
    // #135 Jolteon
    135 to SpeciesTypes(14, 14),
    // #136 Flareon
    136 to SpeciesTypes(11, 11),
    // #137 Porygon
    137 to SpeciesTypes(1, 1),
    // #138 Omanyte — Rock/Water
    138 to SpeciesTypes(6, 12),
    // #139 Omastar — Rock/Water
    139 to SpeciesTypes(6, 12),
    // #140 Kabuto — Rock/Water
    140 to SpeciesTypes(6, 12),
    // #141 Kabutops — Rock/Water
    141 to SpeciesTypes(6, 12),
    // #142 Aerodactyl — Rock/Flying
    142 to SpeciesTypes(6, 3),
    // #143 Snorlax
    143 to SpeciesTypes(1, 1),
    // #144 Articuno — Ice/Flying (in Platinum)
    144 to SpeciesTypes(16, 3),
    // #145 Zapdos — Electric/Flying (in Platinum)
    145 to SpeciesTypes(14, 3),
    // #146 Moltres — Fire/Flying (in Platinum)
    146 to SpeciesTypes(11, 3),
    // #147 Dratini
    147 to SpeciesTypes(17, 17),
    // #148 Dragonair
    148 to SpeciesTypes(17, 17),
    // #149 Dragonite — Dragon/Flying
    149 to SpeciesTypes(17, 3),
    // #150 Mewtwo
    150 to SpeciesTypes(15, 15),
    // #151 Mew
    151 to SpeciesTypes(15, 15),

    // #152 Chikorita
    152 to SpeciesTypes(13, 13),
    // #153 Bayleef
    153 to SpeciesTypes(13, 13),
    // #154 Meganium
    154 to SpeciesTypes(13, 13),
    // #155 Cyndaquil
    155 to SpeciesTypes(11, 11),
    // #156 Quilava
    156 to SpeciesTypes(11, 11),
    // #157 Typhlosion
    157 to SpeciesTypes(11, 11),
    // #158 Totodile
    158 to SpeciesTypes(12, 12),
    // #159 Croconaw
    159 to SpeciesTypes(12, 12),
    // #160 Feraligatr
    160 to SpeciesTypes(12, 12),

    // #161 Sentret
    161 to SpeciesTypes(1, 1),
    // #162 Furret
    162 to SpeciesTypes(1, 1),

    // #163 Hoothoot — Normal/Flying
    163 to SpeciesTypes(1, 3),
    // #164 Noctowl — Normal/Flying
    164 to SpeciesTypes(1, 3),

    // #165 Ledyba — Bug/Flying
    165 to SpeciesTypes(7, 3),
    // #166 Ledian — Bug/Flying
    166 to SpeciesTypes(7, 3),

    // #167 Spinarak — Bug/Poison
    167 to SpeciesTypes(7, 4),
    // #168 Ariados — Bug/Poison
    168 to SpeciesTypes(7, 4),

    // #169 Crobat — Poison/Flying
    169 to SpeciesTypes(4, 3),
    // #170 Chinchou — Water/Electric
    170 to SpeciesTypes(12, 14),
    // #171 Lanturn — Water/Electric
    171 to SpeciesTypes(12, 14),

    // #172 Pichu
    172 to SpeciesTypes(14, 14),

    // #173 Cleffa
    173 to SpeciesTypes(1, 1),
    // #174 Igglybuff
    174 to SpeciesTypes(1, 1),
    // #175 Togepi
    175 to SpeciesTypes(1, 1),

    // #176 Togetic — Normal/Flying
    176 to SpeciesTypes(1, 3),

    // #177 Natu — Psychic/Flying
    177 to SpeciesTypes(15, 3),
    // #178 Xatu — Psychic/Flying
    178 to SpeciesTypes(15, 3),

    // #179 Mareep
    179 to SpeciesTypes(14, 14),
    // #180 Flaaffy
    180 to SpeciesTypes(14, 14),
    // #181 Ampharos
    181 to SpeciesTypes(14, 14),

    // #182 Bellossom — Grass
    182 to SpeciesTypes(13, 13),

    // #183 Marill
    183 to SpeciesTypes(12, 12),
    // #184 Azumarill
    184 to SpeciesTypes(12, 12),

    // #185 Sudowoodo — Rock
    185 to SpeciesTypes(6, 6),
    // #186 Politoed — Water
    186 to SpeciesTypes(12, 12),

    // #187 Hoppip — Grass/Flying
    187 to SpeciesTypes(13, 3),
    // #188 Skiploom — Grass/Flying
    188 to SpeciesTypes(13, 3),
    // #189 Jumpluff — Grass/Flying
    189 to SpeciesTypes(13, 3),

    // #190 Aipom
    190 to SpeciesTypes(1, 1),

    // #191 Sunkern — Grass
    191 to SpeciesTypes(13, 13),
    // #192 Sunflora — Grass
    192 to SpeciesTypes(13, 13),

    // #193 Yanma — Bug/Flying
    193 to SpeciesTypes(7, 3),

    // #194 Wooper — Water/Ground (Gen 4)
    194 to SpeciesTypes(12, 5),
    // #195 Quagsire — Water/Ground (Gen 4)
    195 to SpeciesTypes(12, 5),

    // #196 Espeon - Gen 4 singular Psychic
    196 to SpeciesTypes(15, 15),
    // #197 Umbreon - Gen 4 singular Dark
    197 to SpeciesTypes(18, 18),
    // #198 Murkrow — Dark/Flying
    198 to SpeciesTypes(18, 3),

    // #199 Slowking — Water/Psychic
    199 to SpeciesTypes(12, 15),

    // #200 Misdreavus — Ghost
    200 to SpeciesTypes(8, 8),

    // #201 Unown — Psychic
    201 to SpeciesTypes(15, 15),

    // #202 Wobbuffet
    202 to SpeciesTypes(15, 15),
    // #203 Girafarig — Normal/Psychic
    203 to SpeciesTypes(1, 15),
    // #204 Pineco
    204 to SpeciesTypes(7, 7),
    // #205 Forretress — Bug/Steel (Gen 4)
    205 to SpeciesTypes(7, 9),
    // #206 Dunsparce
    206 to SpeciesTypes(1, 1),

    // #207 Gligar — Ground/Flying
    207 to SpeciesTypes(5, 3),
    // #208 Steelix — Steel/Ground (Gen 4)
    208 to SpeciesTypes(9, 5),

    // #209 Snubbull
    209 to SpeciesTypes(1, 1),
    // #210 Granbull
    210 to SpeciesTypes(1, 1),

    // #211 Qwilfish — Water/Poison (Gen 4)
    211 to SpeciesTypes(12, 4),
    // #212 Scizor — Bug/Steel (Gen 4)
    212 to SpeciesTypes(7, 9),

    // #213 Shuckle — Bug/Rock
    213 to SpeciesTypes(7, 6),

    // #214 Heracross — Bug/Fighting
    214 to SpeciesTypes(7, 2),
    // #215 Sneasel — Dark/Ice
    215 to SpeciesTypes(18, 16),

    // #216 Teddiursa
    216 to SpeciesTypes(1, 1),
    // #217 Ursaring
    217 to SpeciesTypes(1, 1),

    // #218 Slugma
    218 to SpeciesTypes(11, 11),
    // #219 Magcargo — Fire/Rock
    219 to SpeciesTypes(11, 6),

    // #220 Swinub — Ice/Ground
    220 to SpeciesTypes(16, 5),
    // #221 Piloswine — Ice/Ground
    221 to SpeciesTypes(16, 5),
    // #222 Corsola — Water/Rock
    222 to SpeciesTypes(12, 6),

    // #223 Remoraid
    223 to SpeciesTypes(12, 12),
    // #224 Octillery
    224 to SpeciesTypes(12, 12),

    // #225 Delibird — Ice/Flying
    225 to SpeciesTypes(16, 3),

    // #226 Mantine — Water/Flying
    226 to SpeciesTypes(12, 3),
    // #227 Skarmory — Steel/Flying
    227 to SpeciesTypes(9, 3),

    // #228 Houndour — Dark/Fire
    228 to SpeciesTypes(18, 11),
    // #229 Houndoom — Dark/Fire
    229 to SpeciesTypes(18, 11),

    // #230 Kingdra - Water/Dragon (Gen 4)
    230 to SpeciesTypes(12, 17),
    // #231 Phanpy
    231 to SpeciesTypes(5, 5),
    // #232 Donphan
    232 to SpeciesTypes(5, 5),

    // #233 Porygon2
    233 to SpeciesTypes(1, 1),

    // #234 Stantler
    234 to SpeciesTypes(1, 1),

    // #235 Smeargle
    235 to SpeciesTypes(1, 1),

    // #236 Tyrogue - Fighting
    236 to SpeciesTypes(2, 2),
    // #237 Hitmontop - Fighting
    237 to SpeciesTypes(2, 2),

    // #238 Smoochum — Ice/Psychic
    238 to SpeciesTypes(16, 15),
    // #239 Elekid
    239 to SpeciesTypes(14, 14),
    // #240 Magby
    240 to SpeciesTypes(11, 11),

    // #241 Miltank
    241 to SpeciesTypes(1, 1),

    // #242 Blissey
    242 to SpeciesTypes(1, 1),

    // #243 Raikou
    243 to SpeciesTypes(14, 14),
    // #244 Entei
    244 to SpeciesTypes(11, 11),
    // #245 Suicune
    245 to SpeciesTypes(12, 12),

    // #246 Larvitar — Rock/Ground
    246 to SpeciesTypes(6, 5),
    // #247 Pupitar — Rock/Ground
    247 to SpeciesTypes(6, 5),
    // #248 Tyranitar — Rock/Dark
    248 to SpeciesTypes(6, 18),

    // #249 Lugia — Psychic/Flying
    249 to SpeciesTypes(15, 3),
    // #250 Ho-Oh — Fire/Flying
    250 to SpeciesTypes(11, 3),
    // #251 Celebi
    251 to SpeciesTypes(15, 13),

    // #252 Treecko
    252 to SpeciesTypes(13, 13),
    // #253 Grovyle
    253 to SpeciesTypes(13, 13),
    // #254 Sceptile
    254 to SpeciesTypes(13, 13),

    // #255 Torchic
    255 to SpeciesTypes(11, 11),
    // #256 Combusken — Fire/Fighting
    256 to SpeciesTypes(11, 2),
    // #257 Blaziken — Fire/Fighting
    257 to SpeciesTypes(11, 2),

    // #258 Mudkip
    258 to SpeciesTypes(12, 12),
    // #259 Marshtomp — Water/Ground
    259 to SpeciesTypes(12, 5),
    // #260 Swampert — Water/Ground
    260 to SpeciesTypes(12, 5),

    // #261 Poochyena
    261 to SpeciesTypes(18, 18),
    // #262 Mightyena
    262 to SpeciesTypes(18, 18),

    // #263 Zigzagoon
    263 to SpeciesTypes(1, 1),
    // #264 Linoone
    264 to SpeciesTypes(1, 1),

    // #265 Wurmple
    265 to SpeciesTypes(7, 7),
    // #266 Silcoon
    266 to SpeciesTypes(7, 7),
    // #267 Beautifly — Bug/Flying
    267 to SpeciesTypes(7, 3),

    // #268 Cascoon
    268 to SpeciesTypes(7, 7),
    // #269 Dustox — Bug/Poison
    269 to SpeciesTypes(7, 4),

    // #270 Lotad — Water/Grass
    270 to SpeciesTypes(12, 13),
    // #271 Lombre — Water/Grass
    271 to SpeciesTypes(12, 13),
    // #272 Ludicolo — Water/Grass
    272 to SpeciesTypes(12, 13),

    // #273 Seedot — Grass
    273 to SpeciesTypes(13, 13),
    // #274 Nuzleaf — Grass/Dark
    274 to SpeciesTypes(13, 18),
    // #275 Shiftry — Grass/Dark
    275 to SpeciesTypes(13, 18),

    // #276 Taillow — Normal/Flying
    276 to SpeciesTypes(1, 3),
    // #277 Swellow — Normal/Flying
    277 to SpeciesTypes(1, 3),

    // #278 Wingull — Water/Flying
    278 to SpeciesTypes(12, 3),
    // #279 Pelipper — Water/Flying
    279 to SpeciesTypes(12, 3),

    // #280 Ralts
    280 to SpeciesTypes(15, 15),
    // #281 Kirlia
    281 to SpeciesTypes(15, 15),
    // #282 Gardevoir
    282 to SpeciesTypes(15, 15),

    // #283 Surskit — Bug/Water
    283 to SpeciesTypes(7, 12),
    // #284 Masquerain — Bug/Flying
    284 to SpeciesTypes(7, 3),

    // #285 Shroomish — Grass
    285 to SpeciesTypes(13, 13),
    // #286 Breloom — Grass/Fighting
    286 to SpeciesTypes(13, 2),

    // #287 Slakoth
    287 to SpeciesTypes(1, 1),
    // #288 Vigoroth
    288 to SpeciesTypes(1, 1),
    // #289 Slaking
    289 to SpeciesTypes(1, 1),

    // #290 Nincada — Bug/Ground
    290 to SpeciesTypes(7, 5),
    // #291 Ninjask — Bug/Flying
    291 to SpeciesTypes(7, 3),
    // #292 Shedinja — Bug/Ghost
    292 to SpeciesTypes(7, 8),

    // #293 Whismur
    293 to SpeciesTypes(1, 1),
    // #294 Loudred
    294 to SpeciesTypes(1, 1),
    // #295 Exploud
    295 to SpeciesTypes(1, 1),

    // #296 Makuhita
    296 to SpeciesTypes(2, 2),
    // #297 Hariyama
    297 to SpeciesTypes(2, 2),

    // #298 Azurill
    298 to SpeciesTypes(1, 1),

    // #299 Nosepass
    299 to SpeciesTypes(6, 6),

    // #300 Skitty
    300 to SpeciesTypes(1, 1),
    // #301 Delcatty
    301 to SpeciesTypes(1, 1),

    // #302 Sableye — Dark/Ghost
    302 to SpeciesTypes(18, 8),

    // #303 Mawile — Steel
    303 to SpeciesTypes(9, 9),

    // #304 Aron — Steel/Rock
    304 to SpeciesTypes(9, 6),
    // #305 Lairon — Steel/Rock
    305 to SpeciesTypes(9, 6),
    // #306 Aggron — Steel/Rock
    306 to SpeciesTypes(9, 6),

    // #307 Meditite — Fighting/Psychic
    307 to SpeciesTypes(2, 15),
    // #308 Medicham — Fighting/Psychic
    308 to SpeciesTypes(2, 15),

    // #309 Electrike
    309 to SpeciesTypes(14, 14),
    // #310 Manectric
    310 to SpeciesTypes(14, 14),

    // #311 Plusle
    311 to SpeciesTypes(14, 14),
    // #312 Minun
    312 to SpeciesTypes(14, 14),

    // #313 Volbeat - Bug
    313 to SpeciesTypes(7, 7),
    // #314 Illumise - Bug
    314 to SpeciesTypes(7, 7),

    // #315 Roselia — Grass/Poison
    315 to SpeciesTypes(13, 4),

    // #316 Gulpin
    316 to SpeciesTypes(4, 4),
    // #317 Swalot
    317 to SpeciesTypes(4, 4),

    // #318 Carvanha — Water/Dark
    318 to SpeciesTypes(12, 18),
    // #319 Sharpedo — Water/Dark
    319 to SpeciesTypes(12, 18),

    // #320 Wailmer
    320 to SpeciesTypes(12, 12),
    // #321 Wailord
    321 to SpeciesTypes(12, 12),

    // #322 Numel — Fire/Ground
    322 to SpeciesTypes(11, 5),
    // #323 Camerupt — Fire/Ground
    323 to SpeciesTypes(11, 5),

    // #324 Torkoal
    324 to SpeciesTypes(11, 11),

    // #325 Spoink
    325 to SpeciesTypes(15, 15),
    // #326 Grumpig
    326 to SpeciesTypes(15, 15),

    // #327 Spinda
    327 to SpeciesTypes(1, 1),

    // #328 Trapinch
    328 to SpeciesTypes(5, 5),
    // #329 Vibrava — Ground/Dragon
    329 to SpeciesTypes(5, 17),
    // #330 Flygon — Ground/Dragon
    330 to SpeciesTypes(5, 17),

    // #331 Cacnea — Grass
    331 to SpeciesTypes(13, 13),
    // #332 Cacturne — Grass/Dark
    332 to SpeciesTypes(13, 18),

    // #333 Swablu — Normal/Flying
    333 to SpeciesTypes(1, 3),
    // #334 Altaria — Dragon/Flying
    334 to SpeciesTypes(17, 3),

    // #335 Zangoose
    335 to SpeciesTypes(1, 1),
    // #336 Seviper
    336 to SpeciesTypes(4, 4),

    // #337 Lunatone — Rock/Psychic
    337 to SpeciesTypes(6, 15),
    // #338 Solrock — Rock/Psychic
    338 to SpeciesTypes(6, 15),

    // #339 Barboach — Water/Ground
    339 to SpeciesTypes(12, 5),
    // #340 Whiscash — Water/Ground
    340 to SpeciesTypes(12, 5),

    // #341 Corphish
    341 to SpeciesTypes(12, 12),
    // #342 Crawdaunt — Water/Dark
    342 to SpeciesTypes(12, 18),

    // #343 Baltoy — Ground/Psychic
    343 to SpeciesTypes(5, 15),
    // #344 Claydol — Ground/Psychic
    344 to SpeciesTypes(5, 15),

    // #345 Lileep — Rock/Grass
    345 to SpeciesTypes(6, 13),
    // #346 Cradily — Rock/Grass
    346 to SpeciesTypes(6, 13),

    // #347 Anorith — Rock/Bug
    347 to SpeciesTypes(6, 7),
    // #348 Armaldo — Rock/Bug
    348 to SpeciesTypes(6, 7),

    // #349 Feebas
    349 to SpeciesTypes(12, 12),
    // #350 Milotic
    350 to SpeciesTypes(12, 12),

    // #351 Castform — Normal
    351 to SpeciesTypes(1, 1),

    // #352 Kecleon
    352 to SpeciesTypes(1, 1),

    // #353 Shuppet
    353 to SpeciesTypes(8, 8),
    // #354 Banette
    354 to SpeciesTypes(8, 8),

    // #355 Duskull
    355 to SpeciesTypes(8, 8),
    // #356 Dusclops
    356 to SpeciesTypes(8, 8),

    // #357 Tropius — Grass/Flying
    357 to SpeciesTypes(13, 3),

    // #358 Chimecho — Psychic
    358 to SpeciesTypes(15, 15),

    // #359 Absol — Dark
    359 to SpeciesTypes(18, 18),

    // #360 Wynaut
    360 to SpeciesTypes(15, 15),

    // #361 Snorunt
    361 to SpeciesTypes(16, 16),
    // #362 Glalie
    362 to SpeciesTypes(16, 16),

    // #363 Spheal - Ice/Water
    363 to SpeciesTypes(16, 12),
    // #364 Sealeo - Ice/Water
    364 to SpeciesTypes(16, 12),
    // #365 Walrein - Ice/Water
    365 to SpeciesTypes(16, 12),

    // #366 Clamperl — Water
    366 to SpeciesTypes(12, 12),
    // #367 Huntail — Water
    367 to SpeciesTypes(12, 12),
    // #368 Gorebyss — Water
    368 to SpeciesTypes(12, 12),

    // #369 Relicanth — Water/Rock
    369 to SpeciesTypes(12, 6),

    // #370 Luvdisc — Water
    370 to SpeciesTypes(12, 12),

    // #371 Bagon — Dragon
    371 to SpeciesTypes(17, 17),
    // #372 Shelgon — Dragon
    372 to SpeciesTypes(17, 17),
    // #373 Salamence — Dragon/Flying
    373 to SpeciesTypes(17, 3),

    // #374 Beldum — Steel/Psychic
    374 to SpeciesTypes(9, 15),
    // #375 Metang — Steel/Psychic
    375 to SpeciesTypes(9, 15),
    // #376 Metagross — Steel/Psychic
    376 to SpeciesTypes(9, 15),

    // #377 Regirock — Rock
    377 to SpeciesTypes(6, 6),
    // #378 Regice — Ice
    378 to SpeciesTypes(16, 16),
    // #379 Registeel — Steel
    379 to SpeciesTypes(9, 9),

    // #380 Latias — Dragon/Psychic
    380 to SpeciesTypes(17, 15),
    // #381 Latios — Dragon/Psychic
    381 to SpeciesTypes(17, 15),

    // #382 Kyogre - Gen 4 pure Water
    382 to SpeciesTypes(12, 12),
    // #383 Groudon - Gen 4 pure Ground
    383 to SpeciesTypes(5, 5),
    // #384 Rayquaza - Dragon/Flying
    384 to SpeciesTypes(17, 3),

    // #385 Jirachi — Steel/Psychic
    385 to SpeciesTypes(9, 15),
    // #386 Deoxys — Psychic
    386 to SpeciesTypes(15, 15),

    // === 4th Generation (#387-493) ===
    // #387 Turtwig — Grass
    387 to SpeciesTypes(13, 13),
    // #388 Grotle — Grass
    388 to SpeciesTypes(13, 13),
    // #389 Torterra — Grass/Ground
    389 to SpeciesTypes(13, 5),

    // #390 Chimchar — Fire
    390 to SpeciesTypes(11, 11),
    // #391 Monferno — Fire/Fighting
    391 to SpeciesTypes(11, 2),
    // #392 Infernape — Fire/Fighting
    392 to SpeciesTypes(11, 2),

    // #393 Piplup — Water
    393 to SpeciesTypes(12, 12),
    // #394 Prinplup — Water
    394 to SpeciesTypes(12, 12),
    // #395 Empoleon — Water/Steel
    395 to SpeciesTypes(12, 9),

    // #396 Starly — Normal/Flying
    396 to SpeciesTypes(1, 3),
    // #397 Staravia — Normal/Flying
    397 to SpeciesTypes(1, 3),
    // #398 Staraptor — Normal/Flying
    398 to SpeciesTypes(1, 3),

    // #399 Bidoof — Normal
    399 to SpeciesTypes(1, 1),
    // #400 Bibarel — Normal/Water
    400 to SpeciesTypes(1, 12),

    // #401 Kricketot — Bug
    401 to SpeciesTypes(7, 7),
    // #402 Kricketune — Bug
    402 to SpeciesTypes(7, 7),

    // #403 Shinx — Electric
    403 to SpeciesTypes(14, 14),
    // #404 Luxio — Electric
    404 to SpeciesTypes(14, 14),
    // #405 Luxray — Electric
    405 to SpeciesTypes(14, 14),

    // #406 Budew — Grass/Poison
    406 to SpeciesTypes(13, 4),
    // #407 Roserade — Grass/Poison
    407 to SpeciesTypes(13, 4),

    // #408 Cranidos — Rock
    408 to SpeciesTypes(6, 6),
    // #409 Rampardos — Rock
    409 to SpeciesTypes(6, 6),

    // #410 Shieldon — Rock/Steel
    410 to SpeciesTypes(6, 9),
    // #411 Bastiodon — Rock/Steel
    411 to SpeciesTypes(6, 9),

    // #412 Burmy — Bug (Plant Cloak form)
    412 to SpeciesTypes(7, 7),
    // #413 Wormadam — Bug/Grass (Plant Cloak form)
    413 to SpeciesTypes(7, 13),
    // #414 Mothim — Bug/Flying
    414 to SpeciesTypes(7, 3),

    // #415 Combee — Bug/Flying
    415 to SpeciesTypes(7, 3),
    // #416 Vespiquen — Bug/Flying
    416 to SpeciesTypes(7, 3),

    // #417 Pachirisu — Electric
    417 to SpeciesTypes(14, 14),

    // #418 Buizel — Water
    418 to SpeciesTypes(12, 12),
    // #419 Floatzel — Water
    419 to SpeciesTypes(12, 12),

    // #420 Cherubi — Grass
    420 to SpeciesTypes(13, 13),
    // #421 Cherrim — Grass (Overcast form)
    421 to SpeciesTypes(13, 13),

    // #422 Shellos — Water (West Sea form)
    422 to SpeciesTypes(12, 12),
    // #423 Gastrodon — Water/Ground (West Sea form)
    423 to SpeciesTypes(12, 5),

    // #424 Ambipom — Normal
    424 to SpeciesTypes(1, 1),

    // #425 Drifloon — Ghost/Flying
    425 to SpeciesTypes(8, 3),
    // #426 Drifblim — Ghost/Flying
    426 to SpeciesTypes(8, 3),

    // #427 Buneary — Normal
    427 to SpeciesTypes(1, 1),
    // #428 Lopunny — Normal
    428 to SpeciesTypes(1, 1),

    // #429 Mismagius — Ghost
    429 to SpeciesTypes(8, 8),

    // #430 Honchkrow — Dark/Flying
    430 to SpeciesTypes(18, 3),

    // #431 Glameow — Normal
    431 to SpeciesTypes(1, 1),
    // #432 Purugly — Normal
    432 to SpeciesTypes(1, 1),

    // #433 Chingling — Psychic
    433 to SpeciesTypes(15, 15),

    // #434 Stunky — Poison/Dark
    434 to SpeciesTypes(4, 18),
    // #435 Skuntank — Poison/Dark
    435 to SpeciesTypes(4, 18),

    // #436 Bronzor — Steel/Psychic
    436 to SpeciesTypes(9, 15),
    // #437 Bronzong — Steel/Psychic
    437 to SpeciesTypes(9, 15),

    // #438 Bonsly — Rock
    438 to SpeciesTypes(6, 6),

    // #439 Mime Jr. — Psychic
    439 to SpeciesTypes(15, 15),

    // #440 Happiny — Normal
    440 to SpeciesTypes(1, 1),

    // #441 Chatot — Normal/Flying
    441 to SpeciesTypes(1, 3),

    // #442 Spiritomb — Ghost/Dark
    442 to SpeciesTypes(8, 18),

    // #443 Gible — Dragon/Ground
    443 to SpeciesTypes(17, 5),
    // #444 Gabite — Dragon/Ground
    444 to SpeciesTypes(17, 5),
    // #445 Garchomp — Dragon/Ground
    445 to SpeciesTypes(17, 5),

    // #446 Munchlax — Normal
    446 to SpeciesTypes(1, 1),

    // #447 Riolu — Fighting
    447 to SpeciesTypes(2, 2),
    // #448 Lucario — Fighting/Steel
    448 to SpeciesTypes(2, 9),

    // #449 Hippopotas — Ground
    449 to SpeciesTypes(5, 5),
    // #450 Hippowdon — Ground
    450 to SpeciesTypes(5, 5),

    // #451 Skorupi — Poison/Bug
    451 to SpeciesTypes(4, 7),
    // #452 Drapion — Poison/Dark
    452 to SpeciesTypes(4, 18),

    // #453 Croagunk — Poison/Fighting
    453 to SpeciesTypes(4, 2),
    // #454 Toxicroak — Poison/Fighting
    454 to SpeciesTypes(4, 2),

    // #455 Carnivine — Grass
    455 to SpeciesTypes(13, 13),

    // #456 Finneon — Water
    456 to SpeciesTypes(12, 12),
    // #457 Lumineon — Water
    457 to SpeciesTypes(12, 12),

    // #458 Mantyke — Water/Flying
    458 to SpeciesTypes(12, 3),

    // #459 Snover — Grass/Ice
    459 to SpeciesTypes(13, 16),
    // #460 Abomasnow — Grass/Ice
    460 to SpeciesTypes(13, 16),

    // #461 Weavile — Dark/Ice
    461 to SpeciesTypes(18, 16),

    // #462 Magnezone — Electric/Steel
    462 to SpeciesTypes(14, 9),

    // #463 Lickilicky — Normal
    463 to SpeciesTypes(1, 1),

    // #464 Rhyperior — Ground/Rock
    464 to SpeciesTypes(5, 6),

    // #465 Tangrowth — Grass
    465 to SpeciesTypes(13, 13),

    // #466 Electivire — Electric
    466 to SpeciesTypes(14, 14),

    // #467 Magmortar — Fire
    467 to SpeciesTypes(11, 11),

    // #468 Togekiss — Normal/Flying
    468 to SpeciesTypes(1, 3),

    // #469 Yanmega — Bug/Flying
    469 to SpeciesTypes(7, 3),

    // #470 Leafeon — Grass
    470 to SpeciesTypes(13, 13),

    // #471 Glaceon — Ice
    471 to SpeciesTypes(16, 16),

    // #472 Gliscor — Ground/Flying
    472 to SpeciesTypes(5, 3),

    // #473 Mamoswine — Ice/Ground
    473 to SpeciesTypes(16, 5),

    // #474 Porygon-Z — Normal
    474 to SpeciesTypes(1, 1),

    // #475 Gallade — Psychic/Fighting
    475 to SpeciesTypes(15, 2),

    // #476 Probopass — Rock/Steel
    476 to SpeciesTypes(6, 9),

    // #477 Dusknoir — Ghost
    477 to SpeciesTypes(8, 8),

    // #478 Froslass — Ice/Ghost
    478 to SpeciesTypes(16, 8),

    // #479 Rotom — Electric/Ghost (base form)
    479 to SpeciesTypes(14, 8),
    // #480 Uxie — Psychic
    480 to SpeciesTypes(15, 15),
    // #481 Mesprit — Psychic
    481 to SpeciesTypes(15, 15),
    // #482 Azelf — Psychic
    482 to SpeciesTypes(15, 15),

    // #483 Dialga — Steel/Dragon
    483 to SpeciesTypes(9, 17),
    // #484 Palkia — Water/Dragon
    484 to SpeciesTypes(12, 17),
    // #485 Heatran — Fire/Steel
    485 to SpeciesTypes(11, 9),

    // #486 Regigigas - Gen 4 pure Normal
    486 to SpeciesTypes(1, 1),

    // #487 Giratina — Ghost/Dragon (Altered form)
    487 to SpeciesTypes(8, 17),

    // #488 Cresselia — Psychic
    488 to SpeciesTypes(15, 15),

    // #489 Phione — Water
    489 to SpeciesTypes(12, 12),
    // #490 Manaphy — Water
    490 to SpeciesTypes(12, 12),

    // #491 Darkrai — Dark
    491 to SpeciesTypes(18, 18),

    // #492 Shaymin — Grass (Land form)
    492 to SpeciesTypes(13, 13),

    // #493 Arceus - Gen 4 pure Normal
    493 to SpeciesTypes(1, 1),

    // === Alternate forms (IDs above the national dex range) ===
    1023 to SpeciesTypes(14, 14),
    1024 to SpeciesTypes(15, 15),  // Unown
    1025 to SpeciesTypes(15, 15),  // Unown
    1026 to SpeciesTypes(15, 15),  // Unown
    1027 to SpeciesTypes(15, 15),  // Unown
    1028 to SpeciesTypes(15, 15),  // Unown
    1029 to SpeciesTypes(15, 15),  // Unown
    1030 to SpeciesTypes(15, 15),  // Unown
    1031 to SpeciesTypes(15, 15),  // Unown
    1032 to SpeciesTypes(15, 15),  // Unown
    1033 to SpeciesTypes(15, 15),  // Unown
    1034 to SpeciesTypes(15, 15),  // Unown
    1035 to SpeciesTypes(15, 15),  // Unown
    1036 to SpeciesTypes(15, 15),  // Unown
    1037 to SpeciesTypes(15, 15),  // Unown
    1038 to SpeciesTypes(15, 15),  // Unown
    1039 to SpeciesTypes(15, 15),  // Unown
    1040 to SpeciesTypes(15, 15),  // Unown
    1041 to SpeciesTypes(15, 15),  // Unown
    1042 to SpeciesTypes(15, 15),  // Unown
    1043 to SpeciesTypes(15, 15),  // Unown
    1044 to SpeciesTypes(15, 15),  // Unown
    1045 to SpeciesTypes(15, 15),  // Unown
    1046 to SpeciesTypes(15, 15),  // Unown
    1047 to SpeciesTypes(15, 15),  // Unown
    1048 to SpeciesTypes(15, 15),  // Unown
    1049 to SpeciesTypes(15, 15),  // Unown
    1050 to SpeciesTypes(15, 15),  // Unown
    1051 to SpeciesTypes(11, 11),  // Castform
    1052 to SpeciesTypes(12, 12),  // Castform
    1053 to SpeciesTypes(16, 16),  // Castform
    1054 to SpeciesTypes(15, 15),
    1055 to SpeciesTypes(15, 15),
    1056 to SpeciesTypes(15, 15),
    1057 to SpeciesTypes(7, 7),
    1058 to SpeciesTypes(7, 7),
    1059 to SpeciesTypes(7, 5),  // Wormadam
    1060 to SpeciesTypes(7, 9),
    1061 to SpeciesTypes(13, 13),  // Cherrim
    1062 to SpeciesTypes(12, 12),  // Shellos
    1063 to SpeciesTypes(12, 5),
    1064 to SpeciesTypes(14, 8),  // Rotom
    1065 to SpeciesTypes(14, 8),  // Rotom
    1066 to SpeciesTypes(14, 8),  // Rotom
    1067 to SpeciesTypes(14, 8),  // Rotom
    1068 to SpeciesTypes(14, 8),  // Rotom
    1069 to SpeciesTypes(9, 17),  // Dialga
    1070 to SpeciesTypes(12, 17),  // Palkia
    1071 to SpeciesTypes(8, 17),  // Giratina
    1072 to SpeciesTypes(13, 3),  // Shaymin
    1073 to SpeciesTypes(2, 2),  // Arceus
    1074 to SpeciesTypes(3, 3),  // Arceus
    1075 to SpeciesTypes(4, 4),  // Arceus
    1076 to SpeciesTypes(5, 5),  // Arceus
    1077 to SpeciesTypes(6, 6),  // Arceus
    1078 to SpeciesTypes(7, 7),  // Arceus
    1079 to SpeciesTypes(8, 8),  // Arceus
    1080 to SpeciesTypes(9, 9),  // Arceus
    1081 to SpeciesTypes(11, 11),  // Arceus
    1082 to SpeciesTypes(12, 12),  // Arceus
    1083 to SpeciesTypes(13, 13),  // Arceus
    1084 to SpeciesTypes(14, 14),  // Arceus
    1085 to SpeciesTypes(15, 15),  // Arceus
    1086 to SpeciesTypes(16, 16),  // Arceus
    1087 to SpeciesTypes(17, 17),  // Arceus
    1088 to SpeciesTypes(18, 18),  // Arceus
    1089 to SpeciesTypes(19, 19),  // Arceus

// === Other Extended Forms ===
    1436 to SpeciesTypes(7, 3),
    1437 to SpeciesTypes(7, 3),
    1487 to SpeciesTypes(14, 14),  // Pichu Spiky-eared form
    1488 to SpeciesTypes(1, 1),
)
