/*
 * Holds fixed lookup data for the White town map: a private comma-separated zone table parsed into
 * an IntArray on first read, a list of map places, and a list of fly spots. No code links the
 * tables; they relate only through matching values. Each fly spot shares its first and last
 * arguments with one place whose last argument is not -1.
 */
package com.garromex.app.companion.data

/**
 * Only integers separated by single commas, with no spaces or trailing comma, because the parser
 * below calls toInt on every token and throws NumberFormatException on an empty or non-numeric
 * one. Values run from -1 to 60, and the place list below has 61 entries, indices 0 to 60.
 */
private const val TOWN_MAP_ZONES_WHITE: String =
	"-1,-1,-1,-1,-1,-1,2,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,3,3,40,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,41,4,4,4,4,4,4,4,4,4,4,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,41,42,53,5,5,5,6,6,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,8,8,8,8,8,8,8,9,9,9,9,9,9,9,9,9,9,9,46,47,48,9,9,10,10,10,10,10,10,10,10,10,10,10,15,15,15,-1,-1,18,18,19,19,19,20,20,20,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,22,22,22,23,23,23,23,24,24,24,24,24,24,24,25,25,25,25,25,25,25,25,25,26,26,26,26,26,26,26,26,26,26,26,26,26,26,26,26,27,27,27,27,27,28,28,28,29,29,36,-1,-1,-1,-1,-1,-1,-1,-1,56,56,56,56,57,58,59,59,59,59,59,59,59,59,60,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,16,16,16,16,16,16,16,16,16,16,5,6,7,8,9,-1,14,22,23,24,25,27,57,58,60,42,43,44,45,46,48,49,50,51,52,53,11,12,38,38,39,39,40,40,40,30,30,41,41,41,42,42,43,43,31,31,31,43,44,33,33,33,33,33,44,44,45,34,45,46,46,46,46,32,32,32,47,47,47,47,47,47,47,47,47,47,48,48,48,49,49,50,50,50,50,51,51,35,35,52,52,52,17,52,53,53,37,37,55,55,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,11,11,11,11,11,11,12,12,12,12,12,12,13,13,13,13,-1,54,14,14,14"

/**
 * Sixteen entries have a last argument other than -1, covering 2480 to 2495 but not in sorted
 * order (2491 comes before 2490). These are the same first and last pairs found in flySpotsWhite,
 * such as 389 with 2480. Entries ending in -1, such as 418, have no fly spot.
 */
val townMapPlacesWhite: List<Gen5TownMapPlace> = listOf(
	Gen5TownMapPlace(389, 4, 232, 158, 0, 2480),
	Gen5TownMapPlace(397, 5, 232, 138, 0, 2481),
	Gen5TownMapPlace(6, 6, 228, 118, 0, 2482),
	Gen5TownMapPlace(16, 7, 203, 118, 0, 2483),
	Gen5TownMapPlace(28, 8, 132, 130, 0, 2484),
	Gen5TownMapPlace(62, 9, 132, 91, 0, 2485),
	Gen5TownMapPlace(96, 10, 74, 91, 0, 2486),
	Gen5TownMapPlace(107, 11, 40, 67, 0, 2487),
	Gen5TownMapPlace(113, 12, 74, 43, 0, 2488),
	Gen5TownMapPlace(120, 13, 132, 43, 0, 2489),
	Gen5TownMapPlace(136, 44, 170, 15, 0, 2491),
	Gen5TownMapPlace(406, 41, 190, 43, 0, 2490),
	Gen5TownMapPlace(412, 42, 224, 67, 0, 2493),
	Gen5TownMapPlace(418, 43, 7, 30, 2, -1),
	Gen5TownMapPlace(424, 51, 190, 91, 0, 2492),
	Gen5TownMapPlace(147, 52, 99, 157, 5, 2494),
	Gen5TownMapPlace(279, 69, 132, 67, 2, -1),
	Gen5TownMapPlace(381, 60, 177, 84, 2, -1),
	Gen5TownMapPlace(152, 32, 239, 118, 2, -1),
	Gen5TownMapPlace(154, 33, 194, 125, 2, -1),
	Gen5TownMapPlace(157, 34, 125, 104, 1, -1),
	Gen5TownMapPlace(160, 35, 115, 104, 2, -1),
	Gen5TownMapPlace(191, 36, 74, 103, 2, -1),
	Gen5TownMapPlace(194, 37, 42, 80, 2, -1),
	Gen5TownMapPlace(198, 38, 72, 55, 2, -1),
	Gen5TownMapPlace(205, 39, 66, 31, 2, -1),
	Gen5TownMapPlace(214, 40, 163, 24, 3, 2495),
	Gen5TownMapPlace(230, 61, 198, 31, 2, -1),
	Gen5TownMapPlace(235, 62, 74, 145, 4, -1),
	Gen5TownMapPlace(238, 63, 222, 151, 2, -1),
	Gen5TownMapPlace(324, 53, 215, 110, 2, -1),
	Gen5TownMapPlace(333, 54, 69, 74, 2, -1),
	Gen5TownMapPlace(352, 59, 117, 49, 2, -1),
	Gen5TownMapPlace(338, 56, 54, 50, 2, -1),
	Gen5TownMapPlace(346, 57, 88, 36, 2, -1),
	Gen5TownMapPlace(376, 70, 197, 77, 2, -1),
	Gen5TownMapPlace(240, 71, 248, 68, 2, -1),
	Gen5TownMapPlace(385, 72, 146, 84, 2, -1),
	Gen5TownMapPlace(317, 14, 232, 148, 1, -1),
	Gen5TownMapPlace(319, 15, 231, 127, 1, -1),
	Gen5TownMapPlace(321, 16, 214, 118, 1, -1),
	Gen5TownMapPlace(326, 17, 132, 110, 1, -1),
	Gen5TownMapPlace(329, 18, 118, 91, 1, -1),
	Gen5TownMapPlace(331, 19, 57, 80, 1, -1),
	Gen5TownMapPlace(337, 20, 57, 55, 1, -1),
	Gen5TownMapPlace(345, 21, 87, 44, 1, -1),
	Gen5TownMapPlace(348, 22, 120, 44, 1, -1),
	Gen5TownMapPlace(355, 23, 150, 31, 1, -1),
	Gen5TownMapPlace(365, 24, 143, 43, 1, -1),
	Gen5TownMapPlace(368, 25, 177, 42, 1, -1),
	Gen5TownMapPlace(370, 26, 206, 54, 1, -1),
	Gen5TownMapPlace(374, 27, 207, 80, 1, -1),
	Gen5TownMapPlace(378, 28, 176, 91, 1, -1),
	Gen5TownMapPlace(383, 29, 144, 92, 1, -1),
	Gen5TownMapPlace(423, 30, 216, 159, 1, -1),
	Gen5TownMapPlace(387, 31, 204, 159, 1, -1),
	Gen5TownMapPlace(249, 64, 163, 121, 1, -1),
	Gen5TownMapPlace(253, 65, 103, 89, 1, -1),
	Gen5TownMapPlace(254, 66, 104, 41, 1, -1),
	Gen5TownMapPlace(255, 67, 161, 41, 1, -1),
	Gen5TownMapPlace(263, 68, 159, 89, 1, -1),
)

/**
 * Parsed on first read and cached afterwards; the default lazy mode runs the initializer at most
 * once even under concurrent first reads. Every reader gets the same mutable IntArray, so a write
 * into it is seen by all later readers.
 */
val townMapZonesWhite: IntArray by lazy {
	// For example, the prefix "-1,-1,2" becomes the elements -1, -1, 2 in the same positions, and
	// the array length equals the token count.
	TOWN_MAP_ZONES_WHITE.split(',').map { it.toInt() }.toIntArray()
}

/**
 * Adding or removing an entry here without the matching place above, or the other way round,
 * breaks the pairing on first and last values.
 */
val flySpotsWhite: List<FlySpot> = listOf(
	FlySpot(389, 782, 750, 2480),
	FlySpot(397, 796, 659, 2481),
	FlySpot(6, 781, 589, 2482),
	FlySpot(16, 637, 599, 2483),
	FlySpot(28, 3, 1, 2484),
	FlySpot(62, 406, 469, 2485),
	FlySpot(96, 187, 414, 2486),
	FlySpot(107, 108, 306, 2487),
	FlySpot(113, 184, 197, 2488),
	FlySpot(120, 425, 174, 2489),
	FlySpot(136, 19, 49, 2491),
	FlySpot(406, 660, 186, 2490),
	FlySpot(412, 760, 301, 2493),
	FlySpot(424, 43, 38, 2492),
	FlySpot(147, 395, 748, 2494),
	FlySpot(214, 0, 0, 2495),
)
