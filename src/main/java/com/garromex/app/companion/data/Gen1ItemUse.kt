/*
 * Builds one fixed Gen1ItemCalls table for each game edition and language, using plain numbers and
 * pairs of a Long key with a hex string. Each table is assembled inside a run block. Gen1Machines,
 * Gen1Bike and Gen1GameUse are built first as locals, then a load list of key–hex pairs, and all
 * of them go into the Gen1ItemCalls constructor. Most keys in the pair lists repeat a number
 * passed as an argument in the same block, so in every table a number and its key stay equal. Hex
 * strings that several editions share are private constants, used directly or spliced in through
 * string templates.
 */
package com.garromex.app.companion.data

/**
 * Every edition's load list uses this, always through a template between an edition-specific
 * prefix and suffix on its last entry. Editing it changes all editions at once.
 */
private const val GEN1_BIKE_TAIL = "fe222814fe092810fa"
/**
 * Every table uses this unchanged under key 230366.
 */
private const val GEN1_BULBASAUR = "012d31312d4116032d40550040"
/**
 * Every table uses this unchanged under key 229376, the Yellow tables included.
 */
private const val GEN1_MOVES_POUND = "01002800ff2302003200ff19"
/**
 * Each table keys this by its first Gen1Machines number, for example 79731 in Red (EN) and 74541
 * in Yellow (EN).
 */
private const val GEN1_TMS = "050d0e12195c20222426"
/**
 * Only the two Yellow tables use this, both under key 1000325.
 */
private const val YELLOW_HAPPINESS =
  "050302050302010100030201010100020101fdfdfbfffffffbfbf6fbfbf6f6f6ec8a8380809480626c626c00"

/* ── Red (EN). ── */

val GEN1_ITEM_CALLS_RED: Gen1ItemCalls = run {
  // The first two numbers reappear as load keys below, 79731 with GEN1_TMS and 266276 with its own
  // string. The third, 16987, also has a load entry. Yellow passes only two numbers, so the third
  // parameter has a default.
  val machines = Gen1Machines(79731L, 266276L, 16987L)
  // The first two numbers, 8967 and 2455, are load keys below. The third, 2530, sits 29 past the
  // last load key, 2501. Yellow keeps the same spacing with 2053 and 2082.
  val bike = Gen1Bike(8967, 2455, 2530, 54110L, 54119L, 55040L, 55090L)
  // The arguments run as eleven ints, five Longs, two ints, a Long, an int, two ints, three Longs,
  // one Long and then a pair list. The list keys repeat many of those numbers: 130, 5152, 5332,
  // 241756, the first six ints, 3242 and 9257. Each key is paired with a 16- or 24-digit hex
  // string. When editing, keep each number equal to its key.
  val use = Gen1GameUse(
    13782, 28822, 12476, 15828, 15806, 8378, 30811, 5, 2455, 3242, 9257,
    53137L, 53586L, 53337L, 53188L, 53195L,
    23301, 23162, 53590L, 130,
    5152, 5332,
    52267L, 53373L, 55088L,
    241756L,
    listOf(
      130L to "af2100c306a02205",
      5152L to "3e01cdbc35cdc0362130d7cb",
      5332L to "21d26c180321e36c",
      56066L to "cdfc13dae15d216bd1012c00",
      55927L to "cdfc13c1383178ea91cf3e01",
      241756L to "d871e671f2710372",
      13782L to "f0b8f578e0b8ea00",
      28822L to "afea94cffa0ccfcb",
      12476L to "060321c755c3d635",
      15828L to "cde53d0e03c33937",
      15806L to "cd82003e01eacbcf",
      8378L to "fa5dd3472116217d",
      96347L to "cd7b79d82100c111",
      3242L to "f0b8f5fa2bd5e0b8",
      9257L to "facbcf3dc0f0b8f5",
    ),
  )
  // The first key equals the second Gen1ItemCalls argument, 11195. The third key equals
  // ret, 13803, and carries the two-digit "c9". The remaining keys hold the shared
  // constants and the Gen1Machines and Gen1Bike numbers.
  val load = listOf(
    11195L to "f0b8f53e03e0b8ea0020cd744ef1e0b8",
    52852L to "e523fa92cfcb27856f30012423fa96cf",
    13803L to "c9",
    229376L to GEN1_MOVES_POUND,
    79731L to GEN1_TMS,
    266276L to "7073202315642250",
    230366L to GEN1_BULBASAUR,
    16987L to "97646464646418182d",
    8967L to "cd4837af4f57eacacf18120e",
    2455L to "fa00d73d2807f0d7a7201118",
    2501L to "fa5ed3${GEN1_BIKE_TAIL}67d34721e2092ab828053c20f9a7c937c900030b0e11ff",
  )
  // Two positional ints come first, then named arguments. These skip both the third positional
  // parameter and the Gen1PikachuItems parameter, so Kotlin fills both from their defaults. The
  // Yellow tables pass those two values by position in the same order.
  Gen1ItemCalls(
    1029, 11195,
    ret = 13803,
    whichPokemon = 53138L, itemQuantity = 53142L,
    numBagItems = 54045L, partyCount = 53603L, repelSteps = 53467L,
    machines = machines,
    bike = bike, game = use,
    signatures = load,
  )
}

/* ── Red (DE). ── */

val GEN1_ITEM_CALLS_RED_DE: Gen1ItemCalls = run {
  // Only the first two numbers differ from Red (EN), here 79732 and 266134. The shared third
  // number, 16987, stays the same.
  val machines = Gen1Machines(79732L, 266134L, 16987L)
  // Only the last four Longs differ from Red (EN), each by 5: 54110 becomes 54115, 54119 becomes
  // 54124, 55040 becomes 55045 and 55090 becomes 55095.
  val bike = Gen1Bike(8967, 2455, 2530, 54115L, 54124L, 55045L, 55095L)
  // The layout matches Red (EN), and most Longs are 5 higher, for example 53137 becomes 53142 and
  // 53590 becomes 53595. 52267 is the exception and stays the same.
  val use = Gen1GameUse(
    13808, 28854, 12502, 15854, 15832, 8378, 30811, 5, 2455, 3242, 9257,
    53142L, 53591L, 53342L, 53193L, 53200L,
    23305, 23162, 53595L, 130,
    5152, 5332,
    52267L, 53378L, 55093L,
    241764L,
    listOf(
      130L to "af2100c306a02205",
      5152L to "3e01cdd635cdda362135d7cb",
      5332L to "21e16c180321f26c",
      56070L to "cdfc13dae55d2170d1012c00",
      55927L to "cdfc13c1383178ea96cf3e01",
      241764L to "e071ee71fa710b72",
      13808L to "f0b8f578e0b8ea00",
      28854L to "afea99cffa11cfcb",
      12502L to "060321c755c3f035",
      15854L to "cdff3d0e03c35337",
      15832L to "cd82003e01ead0cf",
      8378L to "fa62d3472116217d",
      96347L to "cd7b79d82100c111",
      3242L to "f0b8f5fa30d5e0b8",
      9257L to "fad0cf3dc0f0b8f5",
    ),
  )
  // Each key follows its argument in this block: 11221 is the second constructor argument, 13829
  // is ret, and 79732 and 266134 come from the machines.
  val load = listOf(
    11221L to "f0b8f53e03e0b8ea0020cd744ef1e0b8",
    52852L to "e523fa97cfcb27856f30012423fa9bcf",
    13829L to "c9",
    229376L to GEN1_MOVES_POUND,
    79732L to GEN1_TMS,
    266134L to "7073202315642250",
    230366L to GEN1_BULBASAUR,
    16987L to "97646464646418182d",
    8967L to "cd6237af4f57eacfcf18120e",
    2455L to "fa05d73d2807f0d7a7201118",
    2501L to "fa63d3${GEN1_BIKE_TAIL}6cd34721e2092ab828053c20f9a7c937c900030b0e11ff",
  )
  // The fixed Longs are also 5 above Red (EN): 53138 becomes 53143, 54045 becomes 54050, 53603
  // becomes 53608 and 53467 becomes 53472.
  Gen1ItemCalls(
    1029, 11221,
    ret = 13829,
    whichPokemon = 53143L, itemQuantity = 53147L,
    numBagItems = 54050L, partyCount = 53608L, repelSteps = 53472L,
    machines = machines,
    bike = bike, game = use,
    signatures = load,
  )
}

/* ── Red/Blue (FR). ── */

val GEN1_ITEM_CALLS_RED_BLUE_FR: Gen1ItemCalls = run {
  // Differs from Red (DE) only in its first two numbers.
  val machines = Gen1Machines(79746L, 266154L, 16987L)
  // Starts at 8963, four below Red (DE)'s 8967, and the matching load key moves with it.
  val bike = Gen1Bike(8963, 2455, 2530, 54115L, 54124L, 55045L, 55095L)
  // Compared with Red (DE), 8374 and 9253 are four lower, and their list keys match. The first
  // five ints also shift by a few.
  val use = Gen1GameUse(
    13811, 28969, 12505, 15857, 15835, 8374, 30811, 5, 2455, 3242, 9253,
    53142L, 53591L, 53342L, 53193L, 53200L,
    23301, 23162, 53595L, 130,
    5152, 5332,
    52267L, 53378L, 55093L,
    241759L,
    listOf(
      130L to "af2100c306a02205",
      5152L to "3e01cdd935cddd362135d7cb",
      5332L to "21e06c180321f16c",
      56066L to "cdfc13dae15d2170d1012c00",
      55927L to "cdfc13c1383178ea96cf3e01",
      241759L to "db71e971f5710672",
      13811L to "f0b8f578e0b8ea00",
      28969L to "afea99cffa11cfcb",
      12505L to "060321c755c3f335",
      15857L to "cd023e0e03c35637",
      15835L to "cd82003e01ead0cf",
      8374L to "fa62d3472112217d",
      96347L to "cd7b79d82100c111",
      3242L to "f0b8f5fa30d5e0b8",
      9253L to "fad0cf3dc0f0b8f5",
    ),
  )
  // Each key matches this block's numbers: 11217, 13832, 79746, 266154 and 8963.
  val load = listOf(
    11217L to "f0b8f53e03e0b8ea0020cd744ef1e0b8",
    52852L to "e523fa97cfcb27856f30012423fa9bcf",
    13832L to "c9",
    229376L to GEN1_MOVES_POUND,
    79746L to GEN1_TMS,
    266154L to "7073202315642250",
    230366L to GEN1_BULBASAUR,
    16987L to "97646464646418182d",
    8963L to "cd6537af4f57eacfcf18120e",
    2455L to "fa05d73d2807f0d7a7201118",
    2501L to "fa63d3${GEN1_BIKE_TAIL}6cd34721e2092ab828053c20f9a7c937c900030b0e11ff",
  )
  // The fixed Longs match the DE, IT and ES tables. Only 11217 and ret 13832 differ.
  Gen1ItemCalls(
    1029, 11217,
    ret = 13832,
    whichPokemon = 53143L, itemQuantity = 53147L,
    numBagItems = 54050L, partyCount = 53608L, repelSteps = 53472L,
    machines = machines,
    bike = bike, game = use,
    signatures = load,
  )
}

/* ── Red (IT). ── */

val GEN1_ITEM_CALLS_RED_IT: Gen1ItemCalls = run {
  // Red (IT) and Blue (IT) pass identical numbers here and in the bike.
  val machines = Gen1Machines(79768L, 266166L, 16987L)
  val bike = Gen1Bike(8967, 2455, 2530, 54115L, 54124L, 55045L, 55095L)
  // This differs from Blue (IT) only in the second number, 28906 against 28905, and in its
  // matching list key.
  val use = Gen1GameUse(
    13806, 28906, 12500, 15852, 15830, 8378, 30811, 5, 2455, 3242, 9257,
    53142L, 53591L, 53342L, 53193L, 53200L,
    23291, 23162, 53595L, 130,
    5152, 5332,
    52267L, 53378L, 55093L,
    241814L,
    listOf(
      130L to "af2100c306a02205",
      5152L to "3e01cdd435cdd8362135d7cb",
      5332L to "21f06c180321016d",
      56056L to "cdfc13dad75d2170d1012c00",
      55927L to "cdfc13c1383178ea96cf3e01",
      241814L to "127220722c723d72",
      13806L to "f0b8f578e0b8ea00",
      28906L to "afea99cffa11cfcb",
      12500L to "060321c755c3ee35",
      15852L to "cdfd3d0e03c35137",
      15830L to "cd82003e01ead0cf",
      8378L to "fa62d3472116217d",
      96347L to "cd7b79d82100c111",
      3242L to "f0b8f5fa30d5e0b8",
      9257L to "fad0cf3dc0f0b8f5",
    ),
  )
  // Matches Blue (IT)'s load list entry for entry.
  val load = listOf(
    11221L to "f0b8f53e03e0b8ea0020cd744ef1e0b8",
    52852L to "e523fa97cfcb27856f30012423fa9bcf",
    13827L to "c9",
    229376L to GEN1_MOVES_POUND,
    79768L to GEN1_TMS,
    266166L to "7073202315642250",
    230366L to GEN1_BULBASAUR,
    16987L to "97646464646418182d",
    8967L to "cd6037af4f57eacfcf18120e",
    2455L to "fa05d73d2807f0d7a7201118",
    2501L to "fa63d3${GEN1_BIKE_TAIL}6cd34721e2092ab828053c20f9a7c937c900030b0e11ff",
  )
  // Same call as Blue (IT) and Red (DE), except that ret is 13827, matching the "c9"
  // key above.
  Gen1ItemCalls(
    1029, 11221,
    ret = 13827,
    whichPokemon = 53143L, itemQuantity = 53147L,
    numBagItems = 54050L, partyCount = 53608L, repelSteps = 53472L,
    machines = machines,
    bike = bike, game = use,
    signatures = load,
  )
}

/* ── Blue (IT). ── */

val GEN1_ITEM_CALLS_BLUE_IT: Gen1ItemCalls = run {
  // Same numbers as Red (IT).
  val machines = Gen1Machines(79768L, 266166L, 16987L)
  val bike = Gen1Bike(8967, 2455, 2530, 54115L, 54124L, 55045L, 55095L)
  // The second number is 28905 rather than Red (IT)'s 28906, and the 28905 list key follows it.
  val use = Gen1GameUse(
    13806, 28905, 12500, 15852, 15830, 8378, 30811, 5, 2455, 3242, 9257,
    53142L, 53591L, 53342L, 53193L, 53200L,
    23291, 23162, 53595L, 130,
    5152, 5332,
    52267L, 53378L, 55093L,
    241814L,
    listOf(
      130L to "af2100c306a02205",
      5152L to "3e01cdd435cdd8362135d7cb",
      5332L to "21f06c180321016d",
      56056L to "cdfc13dad75d2170d1012c00",
      55927L to "cdfc13c1383178ea96cf3e01",
      241814L to "127220722c723d72",
      13806L to "f0b8f578e0b8ea00",
      28905L to "afea99cffa11cfcb",
      12500L to "060321c755c3ee35",
      15852L to "cdfd3d0e03c35137",
      15830L to "cd82003e01ead0cf",
      8378L to "fa62d3472116217d",
      96347L to "cd7b79d82100c111",
      3242L to "f0b8f5fa30d5e0b8",
      9257L to "fad0cf3dc0f0b8f5",
    ),
  )
  // Identical to Red (IT)'s load list.
  val load = listOf(
    11221L to "f0b8f53e03e0b8ea0020cd744ef1e0b8",
    52852L to "e523fa97cfcb27856f30012423fa9bcf",
    13827L to "c9",
    229376L to GEN1_MOVES_POUND,
    79768L to GEN1_TMS,
    266166L to "7073202315642250",
    230366L to GEN1_BULBASAUR,
    16987L to "97646464646418182d",
    8967L to "cd6037af4f57eacfcf18120e",
    2455L to "fa05d73d2807f0d7a7201118",
    2501L to "fa63d3${GEN1_BIKE_TAIL}6cd34721e2092ab828053c20f9a7c937c900030b0e11ff",
  )
  // Identical to the Red (IT) call.
  Gen1ItemCalls(
    1029, 11221,
    ret = 13827,
    whichPokemon = 53143L, itemQuantity = 53147L,
    numBagItems = 54050L, partyCount = 53608L, repelSteps = 53472L,
    machines = machines,
    bike = bike, game = use,
    signatures = load,
  )
}

/* ── Red/Blue (ES). ── */

val GEN1_ITEM_CALLS_RED_BLUE_ES: Gen1ItemCalls = run {
  // The first number, 79768, matches the IT tables, but the second is 266164.
  val machines = Gen1Machines(79768L, 266164L, 16987L)
  // Starts at 8966, and the 8966 load key below follows it.
  val bike = Gen1Bike(8966, 2455, 2530, 54115L, 54124L, 55045L, 55095L)
  // Carries its own first five ints and 8377 and 9256, each with a matching list key. The
  // remaining Longs match the other non-English Red tables.
  val use = Gen1GameUse(
    13813, 28931, 12507, 15859, 15837, 8377, 30811, 5, 2455, 3242, 9256,
    53142L, 53591L, 53342L, 53193L, 53200L,
    23300, 23162, 53595L, 130,
    5152, 5332,
    52267L, 53378L, 55093L,
    241769L,
    listOf(
      130L to "af2100c306a02205",
      5152L to "3e01cddb35cddf362135d7cb",
      5332L to "21f06c180321016d",
      56065L to "cdfc13dae05d2170d1012c00",
      55927L to "cdfc13c1383178ea96cf3e01",
      241769L to "e571f371ff711072",
      13813L to "f0b8f578e0b8ea00",
      28931L to "afea99cffa11cfcb",
      12507L to "060321c755c3f535",
      15859L to "cd043e0e03c35837",
      15837L to "cd82003e01ead0cf",
      8377L to "fa62d3472115217d",
      96347L to "cd7b79d82100c111",
      3242L to "f0b8f5fa30d5e0b8",
      9256L to "fad0cf3dc0f0b8f5",
    ),
  )
  // The keys track this block: 11220, 13834, 79768, 266164 and 8966.
  val load = listOf(
    11220L to "f0b8f53e03e0b8ea0020cd744ef1e0b8",
    52852L to "e523fa97cfcb27856f30012423fa9bcf",
    13834L to "c9",
    229376L to GEN1_MOVES_POUND,
    79768L to GEN1_TMS,
    266164L to "7073202315642250",
    230366L to GEN1_BULBASAUR,
    16987L to "97646464646418182d",
    8966L to "cd6737af4f57eacfcf18120e",
    2455L to "fa05d73d2807f0d7a7201118",
    2501L to "fa63d3${GEN1_BIKE_TAIL}6cd34721e2092ab828053c20f9a7c937c900030b0e11ff",
  )
  // Same fixed Longs as the other non-English Red tables. Only 11220 and ret 13834
  // differ.
  Gen1ItemCalls(
    1029, 11220,
    ret = 13834,
    whichPokemon = 53143L, itemQuantity = 53147L,
    numBagItems = 54050L, partyCount = 53608L, repelSteps = 53472L,
    machines = machines,
    bike = bike, game = use,
    signatures = load,
  )
}

/* ── Yellow (EN). ── */

val GEN1_ITEM_CALLS_YELLOW: Gen1ItemCalls = run {
  // Only the Yellow tables build this object, from six Longs.
  val items = Gen1PikachuItems(53591L, 54104L, 54383L, 54384L, 54427L, 54320L)
  // Passes two numbers, so the third takes its default, and no 16987 load entry appears.
  val machines = Gen1Machines(74541L, 266417L)
  // 8555 and 2007 are load keys below, and 2082 sits 29 past the last key, 2053.
  val bike = Gen1Bike(8555, 2007, 2082, 54109L, 54118L, 55039L, 55089L)
  // The eighth int is 0 here, against 5 in every Red-family table. The seventh, 15802, has its own
  // list entry, while Red's 30811 has none.
  val use = Gen1GameUse(
    16004, 28430, 12260, 15832, 15810, 7791, 15802, 0, 2007, 2822, 8988,
    53136L, 53585L, 53336L, 53187L, 53194L,
    22741, 22511, 53589L, 130,
    4588, 4817,
    52267L, 53372L, 55087L,
    242149L,
    listOf(
      130L to "af2100c306a02205",
      4588L to "3e01cdd935cdc336212fd7cb",
      4817L to "2175581803218658",
      55506L to "cdc811dae15b216ad1012c00",
      55276L to "cdc811fa90cfea97cfc1385f",
      242149L to "61736f737b738c73",
      16004L to "f0b8f578e0b8ea00",
      28430L to "afea93cffa0ccfcb",
      12260L to "060321ed52c3843e",
      15832L to "cdf23d0e03c32f37",
      15810L to "cd82003e01eacacf",
      7791L to "fa5cd34721e61e7d",
      15802L to "211b400605c3843e",
      2822L to "f0b8f5fa2ad5cd7e",
      8988L to "facacf3dc0f0b8f5",
    ),
  )
  // Three keys exceed one million: 1006561, 1000325 and 1000202. 10941 matches the second
  // constructor argument and 16023 the fourth, as in the Red lists.
  val load = listOf(
    10941L to "f0b8f53e3dcd7e3ecde15bf1cd7e3ec9",
    1006561L to "e523fa91cf87856f30012423fa95cf",
    16023L to "c9",
    229376L to GEN1_MOVES_POUND,
    1000325L to YELLOW_HAPPINESS,
    1000202L to "7afe042811fe06280dd521184e063fcd843ed1d0180bd521b84d063fcd843ed1d0d51e00fa6fd4fe",
    74541L to GEN1_TMS,
    266417L to "7073202315642250",
    230366L to GEN1_BULBASAUR,
    8555L to "cd3e37af4f57eac9cf18120e",
    2007L to "faffd63d2807f0d7a7201118",
    2053L to "fa5dd3${GEN1_BIKE_TAIL}66d3472122082ab828053c20f9a7c937c900030b0e11ff",
  )
  // Every argument here is positional. 584, 10941, 10957 and 16023 fill the first four parameters,
  // and the fourth is ret, since 16023 has the "c9" entry just as 13803 does in Red.
  // The five Longs follow in Red's named order, then items, machines, bike, use and load.
  Gen1ItemCalls(
    584, 10941, 10957, 16023,
    53137L, 53141L, 54044L, 53602L, 53466L,
    items,
    machines,
    bike, use,
    load,
  )
}

/* ── Yellow (DE). ── */

val GEN1_ITEM_CALLS_YELLOW_DE: Gen1ItemCalls = run {
  // Each of the six Longs is 5 above Yellow (EN): 53591 becomes 53596, 54104 becomes 54109 and so
  // on.
  val items = Gen1PikachuItems(53596L, 54109L, 54388L, 54389L, 54432L, 54325L)
  val machines = Gen1Machines(74542L, 266275L)
  // 8560 is five above EN's 8555, while 2007 and 2082 stay unchanged.
  val bike = Gen1Bike(8560, 2007, 2082, 54114L, 54123L, 55044L, 55094L)
  // Most numbers are five above Yellow (EN), such as 16004 becoming 16009 and 8988 becoming 8993.
  // 28432 rises only two.
  val use = Gen1GameUse(
    16009, 28432, 12265, 15837, 15815, 7796, 15807, 0, 2007, 2822, 8993,
    53141L, 53590L, 53341L, 53192L, 53199L,
    22741, 22511, 53594L, 130,
    4588, 4817,
    52267L, 53377L, 55092L,
    242162L,
    listOf(
      130L to "af2100c306a02205",
      4588L to "3e01cdde35cdc8362134d7cb",
      4817L to "2184581803219558",
      55506L to "cdc811dae15b216fd1012c00",
      55276L to "cdc811fa95cfea9ccfc1385f",
      242162L to "6e737c7388739973",
      16009L to "f0b8f578e0b8ea00",
      28432L to "afea98cffa11cfcb",
      12265L to "060321ed52c3893e",
      15837L to "cdf73d0e03c33437",
      15815L to "cd82003e01eacfcf",
      7796L to "fa61d34721eb1e7d",
      15807L to "211b400605c3893e",
      2822L to "f0b8f5fa2fd5cd83",
      8993L to "facfcf3dc0f0b8f5",
    ),
  )
  // 1006554 is seven below EN's 1006561, though most other keys rise by five.
  val load = listOf(
    10946L to "f0b8f53e3dcd833ecdda5bf1cd833ec9",
    1006554L to "e523fa96cf87856f30012423fa9acf",
    16028L to "c9",
    229376L to GEN1_MOVES_POUND,
    1000325L to YELLOW_HAPPINESS,
    1000202L to "7afe042811fe06280dd521184e063fcd893ed1d0180bd521b84d063fcd893ed1d0d51e00fa74d4fe",
    74542L to GEN1_TMS,
    266275L to "7073202315642250",
    230366L to GEN1_BULBASAUR,
    8560L to "cd4337af4f57eacecf18120e",
    2007L to "fa04d73d2807f0d7a7201118",
    2053L to "fa62d3${GEN1_BIKE_TAIL}6bd3472122082ab828053c20f9a7c937c900030b0e11ff",
  )
  // Every number except 584 is five above Yellow (EN): 10941 becomes 10946, 16023 becomes 16028
  // and 53466 becomes 53471.
  Gen1ItemCalls(
    584, 10946, 10962, 16028,
    53142L, 53146L, 54049L, 53607L, 53471L,
    items,
    machines,
    bike, use,
    load,
  )
}
