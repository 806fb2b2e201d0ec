/*
 * Holds fixed lookup data for a region's town map, and nothing here runs logic beyond building
 * these collections. A map index resolves to a place name in two steps: mapPlaceIdsPlatinum gives
 * a place id, and placeNamesPlatinum turns that id into text. mainMatrixHeadersPlatinum picks out
 * a subset of those same map indices, and townMapMarksPlatinum lists positioned marks as
 * TownMapMark values. The grid string is a compile-time constant. The three maps, the set and the
 * list are top-level vals, so Kotlin builds all of them together, in source order, the first time
 * any of them is read.
 */
package com.garromex.app.companion.data

/**
 * Kept as one unbroken run of hex digits with no separators, so any entry is found only by its
 * character offset. Inserting or deleting even one character shifts every later entry and breaks
 * whatever parses it. Because it is a const val, the compiler inlines the text into each place
 * that reads it, and code in other modules that uses it keeps the old text until it is recompiled.
 */
const val TOWN_MAP_GRID_PLATINUM =
    "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF4A004A000E00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF3F00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF4A004A000E00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF5400FFFFFFFFFFFFFFFF5500FFFFFFFF3C00FFFFFFFF4F00FFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2A00FFFFFFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2A00FFFFFFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF280052002900290029002B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2000FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2800FFFFFFFFFFFFFFFF2B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1F001F001F00FFFFFFFFFFFFFFFFFFFFFFFFFFFF2800FFFFFFFFFFFFFFFF2B00FFFFFFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF510051002D002D002D002C002C00FFFFFFFF5500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF5300FFFFFFFF5500FFFFFFFFFFFFFFFF4500FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF2700FFFFFFFFFFFFFFFFFFFFFFFFFFFF300030001400090009001A00FFFF1A000500190019001900FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF27002700FFFFFFFFFFFFFFFFFFFFFFFFFFFF30003000FFFF0900FFFFFFFFFFFFFFFFFFFFFFFFFFFF1900FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0F002700FFFFFFFFFFFFFFFFFFFFFFFFFFFF31001400FFFFFFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF19001E001E001E000C000C00FFFFFFFFFFFF0F00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF03001400FFFFFFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF1900FFFFFFFFFFFF0C000C00FFFFFFFFFFFF2600FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF030014002F00FFFF1500FFFFFFFFFFFFFFFFFFFFFFFFFFFF04000400FFFFFFFFFFFF1D00FFFFFFFFFFFF2600FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1300FFFFFFFFFFFF1500FFFFFFFFFFFFFFFF0A000A00FFFF1800FFFFFFFFFFFFFFFF1D004B004B00FFFF2600FFFFFFFFFFFFFFFF0700FFFFFFFFFFFF1300FFFFFFFFFFFF16001600FFFF170017000A000A0018001800FFFFFFFFFFFFFFFF1D004B004B00FFFF2600FFFFFFFFFFFFFFFF070021002100060006001200120008000800FFFFFFFFFFFFFFFF1B00FFFFFFFFFFFFFFFFFFFFFFFF49004900FFFFFFFFFFFF0D000D00FFFFFFFFFFFFFFFFFFFFFFFF06000600FFFFFFFFFFFF0800FFFFFFFFFFFFFFFF1B00FFFFFFFFFFFFFFFFFFFFFFFF490049002500250025000D000D00FFFFFFFFFFFF48004800FFFFFFFF1100FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1B00FFFFFFFFFFFF0B000B001C001C001C00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF48004800100010000200FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF1B001B001B001B000B000B001C001C001C00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0100FFFF2200FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF23002300240024002400FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"

/**
 * Keys run from 0 to 125, and each key has its own name. Reading a key outside that range with get
 * or brackets returns null rather than throwing. If a key were written twice, mapOf would keep
 * only the last pair, so a duplicate would silently replace the earlier name. The curly
 * apostrophes and accented letters are literal characters and must be kept as typed for exact text
 * matches. Example: key 6 gives "Jubilife City", and key 0 gives "Mystery Zone".
 */
val placeNamesPlatinum: Map<Int, String> = mapOf(
    0 to "Mystery Zone",
    1 to "Twinleaf Town", 2 to "Sandgem Town", 3 to "Floaroma Town",
    4 to "Solaceon Town", 5 to "Celestic Town", 6 to "Jubilife City",
    7 to "Canalave City", 8 to "Oreburgh City", 9 to "Eterna City",
    10 to "Hearthome City", 11 to "Pastoria City", 12 to "Veilstone City",
    13 to "Sunyshore City", 14 to "Snowpoint City", 15 to "Pokémon League",
    16 to "Route 201", 17 to "Route 202", 18 to "Route 203",
    19 to "Route 204", 20 to "Route 205", 21 to "Route 206",
    22 to "Route 207", 23 to "Route 208", 24 to "Route 209",
    25 to "Route 210", 26 to "Route 211", 27 to "Route 212",
    28 to "Route 213", 29 to "Route 214", 30 to "Route 215",
    31 to "Route 216", 32 to "Route 217", 33 to "Route 218",
    34 to "Route 219", 35 to "Route 220", 36 to "Route 221",
    37 to "Route 222", 38 to "Route 223", 39 to "Route 224",
    40 to "Route 225", 41 to "Route 226", 42 to "Route 227",
    43 to "Route 228", 44 to "Route 229", 45 to "Route 230",
    46 to "Oreburgh Mine", 47 to "Valley Windworks", 48 to "Eterna Forest",
    49 to "Fuego Ironworks", 50 to "Mt. Coronet", 51 to "Spear Pillar",
    52 to "Great Marsh", 53 to "Solaceon Ruins", 54 to "Victory Road",
    55 to "Pal Park", 56 to "Amity Square", 57 to "Ravaged Path",
    58 to "Floaroma Meadow", 59 to "Oreburgh Gate", 60 to "Fullmoon Island",
    61 to "Sendoff Spring", 62 to "Turnback Cave", 63 to "Flower Paradise",
    64 to "Snowpoint Temple", 65 to "Wayward Cave", 66 to "Ruin Maniac Cave",
    67 to "Maniac Tunnel", 68 to "Trophy Garden", 69 to "Iron Island",
    70 to "Old Chateau", 71 to "Galactic HQ", 72 to "Verity Lakefront",
    73 to "Valor Lakefront", 74 to "Acuity Lakefront", 75 to "Spring Path",
    76 to "Lake Verity", 77 to "Lake Valor", 78 to "Lake Acuity",
    79 to "Newmoon Island", 80 to "Battle Tower", 81 to "Fight Area",
    82 to "Survival Area", 83 to "Resort Area", 84 to "Stark Mountain",
    85 to "Seabreak Path", 86 to "Hall of Origin", 87 to "Verity Cavern",
    88 to "Valor Cavern", 89 to "Acuity Cavern",
    90 to "Jubilife TV", 91 to "Pokétch Co.", 92 to "GTS",
    93 to "Trainers’ School", 94 to "Mining Museum", 95 to "Flower Shop",
    96 to "Cycle Shop", 97 to "Contest Hall", 98 to "Poffin House",
    99 to "Foreign Building", 100 to "Pokémon Day Care",
    101 to "Veilstone Store", 102 to "Game Corner", 103 to "Canalave Library",
    104 to "Vista Lighthouse", 105 to "Sunyshore Market",
    106 to "Pokémon Mansion", 107 to "Footstep House", 108 to "Café",
    109 to "Grand Lake", 110 to "Restaurant", 111 to "Battle Park",
    112 to "Battle Frontier", 113 to "Battle Factory", 114 to "Battle Castle",
    115 to "Battle Arcade", 116 to "Battle Hall", 117 to "Distortion World",
    118 to "Global Terminal", 119 to "Villa", 120 to "Battleground",
    121 to "ROTOM’s Room", 122 to "T.G. Eterna Bldg",
    123 to "Iron Ruins", 124 to "Iceberg Ruins", 125 to "Rock Peak Ruins",
)

/**
 * Keys run upward from 0 to 592. Every value lies in 0 to 125, so each value is a key of
 * placeNamesPlatinum and a two-step lookup never falls through at the second step. Many keys share
 * one value, and a large number go to 0, which names "Mystery Zone". Worked example: key 38 gives
 * 103, which names "Canalave Library"; key 3 gives 6, which names "Jubilife City". Any new value
 * added here must also exist as a key in placeNamesPlatinum, or the name lookup returns null.
 */
val mapPlaceIdsPlatinum: Map<Int, Int> = mapOf(
    0 to 0, 1 to 0, 2 to 0, 3 to 6, 4 to 6, 5 to 6, 6 to 6, 7 to 6, 8 to 91, 9 to 91, 10 to 91, 11 to 90, 12 to 90, 13 to 90, 14 to 90, 15 to 90, 16 to 90, 17 to 90, 18 to 90, 19 to 6, 20 to 6, 21 to 6, 22 to 6, 23 to 6, 24 to 6, 25 to 6, 26 to 6, 27 to 6, 28 to 118, 29 to 93, 30 to 6, 31 to 6, 32 to 6, 33 to 7, 34 to 7, 35 to 7, 36 to 7, 37 to 7, 38 to 103, 39 to 103, 40 to 103, 41 to 7, 42 to 7, 43 to 7, 44 to 7, 45 to 8, 46 to 8, 47 to 8, 48 to 8, 49 to 8, 50 to 8, 51 to 8, 52 to 8, 53 to 8, 54 to 8, 55 to 8, 56 to 8, 57 to 8, 58 to 8, 59 to 94, 60 to 8, 61 to 8, 62 to 8, 63 to 8, 64 to 8, 65 to 9, 66 to 9, 67 to 9, 68 to 9, 69 to 9, 70 to 9, 71 to 96, 72 to 122, 73 to 122, 74 to 122, 75 to 122, 76 to 9, 77 to 9, 78 to 9, 79 to 9, 80 to 21, 81 to 9, 82 to 9, 83 to 9, 84 to 9, 85 to 9, 86 to 10, 87 to 10, 88 to 10, 89 to 10, 90 to 10, 91 to 10, 92 to 10, 93 to 10, 94 to 10, 95 to 10, 96 to 10, 97 to 10, 98 to 10, 99 to 10, 100 to 10, 101 to 10, 102 to 10, 103 to 10, 104 to 10, 105 to 10, 106 to 10, 107 to 10, 108 to 10, 109 to 23, 110 to 24, 111 to 27, 112 to 10, 113 to 10, 114 to 10, 115 to 10, 116 to 98, 117 to 97, 118 to 97, 119 to 99, 120 to 11, 121 to 11, 122 to 11, 123 to 11, 124 to 11, 125 to 11, 126 to 11, 127 to 11, 128 to 11, 129 to 11, 130 to 11, 131 to 11, 132 to 12, 133 to 12, 134 to 12, 135 to 12, 136 to 102, 137 to 101, 138 to 101, 139 to 101, 140 to 101, 141 to 101, 142 to 101, 143 to 12, 144 to 12, 145 to 12, 146 to 12, 147 to 12, 148 to 12, 149 to 30, 150 to 13, 151 to 13, 152 to 13, 153 to 13, 154 to 13, 155 to 13, 156 to 13, 157 to 105, 158 to 13, 159 to 13, 160 to 13, 161 to 13, 162 to 13, 163 to 13, 164 to 104, 165 to 14, 166 to 14, 167 to 14, 168 to 14, 169 to 14, 170 to 14, 171 to 14, 172 to 15, 173 to 15, 174 to 15, 175 to 15, 176 to 15, 177 to 15, 178 to 15, 179 to 15, 180 to 15, 181 to 15, 182 to 15, 183 to 15, 184 to 15, 185 to 15, 186 to 15, 187 to 15, 188 to 81, 189 to 81, 190 to 81, 191 to 81, 192 to 111, 193 to 40, 194 to 81, 195 to 81, 196 to 0, 197 to 46, 198 to 46, 199 to 46, 200 to 47, 201 to 47, 202 to 48, 203 to 48, 204 to 49, 205 to 49, 206 to 0, 207 to 50, 208 to 50, 209 to 50, 210 to 50, 211 to 50, 212 to 50, 213 to 50, 214 to 50, 215 to 50, 216 to 50, 217 to 50, 218 to 50, 219 to 50, 220 to 51, 221 to 51, 222 to 0, 223 to 11, 224 to 0, 225 to 53, 226 to 53, 227 to 53, 228 to 53, 229 to 53, 230 to 53, 231 to 53, 232 to 53, 233 to 53, 234 to 53, 235 to 53, 236 to 53, 237 to 53, 238 to 53, 239 to 53, 240 to 53, 241 to 53, 242 to 53, 243 to 0, 244 to 54, 245 to 54, 246 to 54, 247 to 54, 248 to 54, 249 to 54, 250 to 0, 251 to 55, 252 to 0, 253 to 56, 254 to 57, 255 to 0, 256 to 58, 257 to 58, 258 to 59, 259 to 59, 260 to 60, 261 to 60, 262 to 84, 263 to 84, 264 to 84, 265 to 84, 266 to 0, 267 to 61, 268 to 62, 269 to 62, 270 to 62, 271 to 62, 272 to 62, 273 to 62, 274 to 63, 275 to 0, 276 to 0, 277 to 0, 278 to 64, 279 to 64, 280 to 64, 281 to 64, 282 to 64, 283 to 64, 284 to 65, 285 to 65, 286 to 66, 287 to 68, 288 to 69, 289 to 69, 290 to 69, 291 to 69, 292 to 69, 293 to 69, 294 to 69, 295 to 70, 296 to 70, 297 to 70, 298 to 70, 299 to 70, 300 to 70, 301 to 70, 302 to 70, 303 to 70, 304 to 0, 305 to 71, 306 to 71, 307 to 71, 308 to 71, 309 to 71, 310 to 71, 311 to 76, 312 to 76, 313 to 87, 314 to 77, 315 to 77, 316 to 88, 317 to 78, 318 to 78, 319 to 89, 320 to 79, 321 to 79, 322 to 111, 323 to 111, 324 to 0, 325 to 0, 326 to 80, 327 to 80, 328 to 80, 329 to 80, 330 to 80, 331 to 80, 332 to 0, 333 to 0, 334 to 72, 335 to 72, 336 to 73, 337 to 110, 338 to 109, 339 to 109, 340 to 74, 341 to 75, 342 to 16, 343 to 17, 344 to 18, 345 to 19, 346 to 19, 347 to 20, 348 to 20, 349 to 20, 350 to 21, 351 to 21, 352 to 0, 353 to 22, 354 to 23, 355 to 23, 356 to 24, 357 to 24, 358 to 24, 359 to 24, 360 to 24, 361 to 24, 362 to 25, 363 to 25, 364 to 25, 365 to 26, 366 to 26, 367 to 27, 368 to 106, 369 to 106, 370 to 106, 371 to 27, 372 to 27, 373 to 28, 374 to 28, 375 to 107, 376 to 109, 377 to 109, 378 to 109, 379 to 109, 380 to 29, 381 to 29, 382 to 30, 383 to 31, 384 to 31, 385 to 32, 386 to 32, 387 to 32, 388 to 33, 389 to 33, 390 to 33, 391 to 34, 392 to 36, 393 to 55, 394 to 36, 395 to 37, 396 to 37, 397 to 37, 398 to 37, 399 to 39, 400 to 40, 401 to 0, 402 to 0, 403 to 42, 404 to 0, 405 to 0, 406 to 43, 407 to 44, 408 to 0, 409 to 0, 410 to 0, 411 to 1, 412 to 1, 413 to 1, 414 to 1, 415 to 1, 416 to 1, 417 to 1, 418 to 2, 419 to 2, 420 to 2, 421 to 2, 422 to 2, 423 to 2, 424 to 2, 425 to 2, 426 to 3, 427 to 3, 428 to 3, 429 to 3, 430 to 95, 431 to 3, 432 to 3, 433 to 4, 434 to 4, 435 to 4, 436 to 4, 437 to 100, 438 to 4, 439 to 4, 440 to 4, 441 to 4, 442 to 5, 443 to 5, 444 to 5, 445 to 5, 446 to 5, 447 to 5, 448 to 5, 449 to 5, 450 to 82, 451 to 82, 452 to 82, 453 to 82, 454 to 120, 455 to 82, 456 to 82, 457 to 83, 458 to 83, 459 to 83, 460 to 83, 461 to 83, 462 to 83, 463 to 83, 464 to 119, 465 to 83, 466 to 0, 467 to 35, 468 to 38, 469 to 41, 470 to 0, 471 to 45, 472 to 85, 473 to 0, 474 to 6, 475 to 7, 476 to 8, 477 to 9, 478 to 10, 479 to 11, 480 to 12, 481 to 13, 482 to 14, 483 to 15, 484 to 81, 485 to 2, 486 to 3, 487 to 4, 488 to 5, 489 to 82, 490 to 83, 491 to 7, 492 to 108, 493 to 80, 494 to 71, 495 to 15, 496 to 15, 497 to 71, 498 to 40, 499 to 41, 500 to 42, 501 to 43, 502 to 43, 503 to 43, 504 to 52, 505 to 52, 506 to 52, 507 to 52, 508 to 52, 509 to 52, 510 to 86, 511 to 86, 512 to 66, 513 to 67, 514 to 69, 515 to 53, 516 to 104, 517 to 6, 518 to 62, 519 to 62, 520 to 62, 521 to 62, 522 to 62, 523 to 62, 524 to 62, 525 to 62, 526 to 62, 527 to 62, 528 to 62, 529 to 62, 530 to 62, 531 to 62, 532 to 62, 533 to 62, 534 to 62, 535 to 62, 536 to 62, 537 to 62, 538 to 62, 539 to 62, 540 to 62, 541 to 62, 542 to 62, 543 to 62, 544 to 62, 545 to 62, 546 to 62, 547 to 62, 548 to 62, 549 to 62, 550 to 62, 551 to 62, 552 to 62, 553 to 62, 554 to 62, 555 to 62, 556 to 62, 557 to 62, 558 to 97, 559 to 112, 560 to 112, 561 to 80, 562 to 113, 563 to 116, 564 to 114, 565 to 115, 566 to 101, 567 to 118, 568 to 118, 569 to 71, 570 to 117, 571 to 121, 572 to 122, 573 to 117, 574 to 117, 575 to 117, 576 to 117, 577 to 117, 578 to 117, 579 to 117, 580 to 117, 581 to 117, 582 to 117, 583 to 117, 584 to 51, 585 to 51, 586 to 6, 587 to 69, 588 to 123, 589 to 50, 590 to 124, 591 to 43, 592 to 125
)

/**
 * Every member is also a key of mapPlaceIdsPlatinum, with the largest being 472, so each one
 * resolves to a place name. Several members can resolve to the same place. For example, 345 and
 * 346 both go to 19 ("Route 204"), and 347 and 349 both go to 20 ("Route 205"). setOf drops
 * duplicate numbers and keeps the first insertion order when iterated, and membership tests use
 * hashing rather than a scan. To add a member, first make sure it exists as a key in
 * mapPlaceIdsPlatinum.
 */
val mainMatrixHeadersPlatinum: Set<Int> = setOf(
    3, 33, 45, 65, 86, 120, 132, 150, 165, 172, 188, 200, 202, 204, 260, 262, 274, 288, 320, 334, 336, 340, 341, 342, 343, 344, 345, 346, 347, 349, 350, 353, 354, 356, 362, 363, 365, 366, 367, 371, 373, 380, 382, 383, 385, 388, 391, 392, 395, 399, 400, 403, 406, 407, 411, 418, 426, 433, 442, 450, 457, 467, 468, 469, 471, 472
)

/**
 * Holds 20 entries built with named arguments, so the fields can be reordered without changing
 * meaning. List position does not equal flyIndex. The first sixteen entries carry flyIndex 0 to 15
 * in order, but the seventeenth carries 17, and later entries carry 67, 16 and 68. Finding a mark
 * by flyIndex therefore needs a search, not indexing by position: at position 16 the entry has
 * flyIndex 17. variant is 0 for the first seven entries and 1 for the rest. spawnsFlycon is true
 * for exactly two entries, flyIndex 67 and 16, and both have mapIndex 6. Coordinates span x 32 to
 * 210 and y 11 to 162.
 */
val townMapMarksPlatinum: List<TownMapMark> = listOf(
    TownMapMark(xIsometric = 46, yIsometric = 155, mapIndex = 0, variant = 0, flyIndex = 0, spawnsFlycon = false),
    TownMapMark(xIsometric = 60, yIsometric = 148, mapIndex = 0, variant = 0, flyIndex = 1, spawnsFlycon = false),
    TownMapMark(xIsometric = 60, yIsometric = 102, mapIndex = 1, variant = 0, flyIndex = 2, spawnsFlycon = false),
    TownMapMark(xIsometric = 147, yIsometric = 106, mapIndex = 5, variant = 0, flyIndex = 3, spawnsFlycon = false),
    TownMapMark(xIsometric = 123, yIsometric = 78, mapIndex = 0, variant = 0, flyIndex = 4, spawnsFlycon = false),
    TownMapMark(xIsometric = 165, yIsometric = 36, mapIndex = 0, variant = 0, flyIndex = 5, spawnsFlycon = false),
    TownMapMark(xIsometric = 200, yIsometric = 64, mapIndex = 0, variant = 0, flyIndex = 6, spawnsFlycon = false),
    TownMapMark(xIsometric = 56, yIsometric = 130, mapIndex = 2, variant = 1, flyIndex = 7, spawnsFlycon = false),
    TownMapMark(xIsometric = 32, yIsometric = 123, mapIndex = 1, variant = 1, flyIndex = 8, spawnsFlycon = false),
    TownMapMark(xIsometric = 85, yIsometric = 130, mapIndex = 4, variant = 1, flyIndex = 9, spawnsFlycon = false),
    TownMapMark(xIsometric = 91, yIsometric = 81, mapIndex = 3, variant = 1, flyIndex = 10, spawnsFlycon = false),
    TownMapMark(xIsometric = 126, yIsometric = 116, mapIndex = 2, variant = 1, flyIndex = 11, spawnsFlycon = false),
    TownMapMark(xIsometric = 154, yIsometric = 144, mapIndex = 2, variant = 1, flyIndex = 12, spawnsFlycon = false),
    TownMapMark(xIsometric = 175, yIsometric = 95, mapIndex = 2, variant = 1, flyIndex = 13, spawnsFlycon = false),
    TownMapMark(xIsometric = 210, yIsometric = 130, mapIndex = 2, variant = 1, flyIndex = 14, spawnsFlycon = false),
    TownMapMark(xIsometric = 102, yIsometric = 11, mapIndex = 1, variant = 1, flyIndex = 15, spawnsFlycon = false),
    TownMapMark(xIsometric = 162, yIsometric = 57, mapIndex = 5, variant = 1, flyIndex = 17, spawnsFlycon = false),
    TownMapMark(xIsometric = 88, yIsometric = 162, mapIndex = 6, variant = 1, flyIndex = 67, spawnsFlycon = true),
    TownMapMark(xIsometric = 207, yIsometric = 92, mapIndex = 6, variant = 1, flyIndex = 16, spawnsFlycon = true),
    TownMapMark(xIsometric = 207, yIsometric = 85, mapIndex = 0, variant = 1, flyIndex = 68, spawnsFlycon = false),
)
