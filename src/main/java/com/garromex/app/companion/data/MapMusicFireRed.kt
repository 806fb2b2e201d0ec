package com.garromex.app.companion.data

/**
 * FireRed music map. Keys are MAPSEC ids; values are FireRed song ids.
 */
object MapMusicFireRed {
    /** MAPSEC id -> FireRed song id. */
    val fieldSongIds: Map<Int, Int> = mapOf(
         88 to 300,  89 to 314,  90 to 314,  91 to 308,  92 to 280,  93 to 313,  94 to 309,  95 to 308,
         96 to 279,  97 to 295,  98 to 314,
        101 to 291, 102 to 291, 103 to 293, 104 to 293, 105 to 293, 106 to 293, 107 to 293, 108 to 293,
        109 to 293, 110 to 293, 111 to 294, 112 to 294, 113 to 294, 114 to 294, 115 to 294, 116 to 293,
        117 to 293, 118 to 293, 119 to 293, 120 to 293, 121 to 293, 122 to 293, 123 to 295, 124 to 292,
        125 to 292, 126 to 287, 127 to 288, 128 to 304, 129 to 314, 130 to 314, 131 to 287, 132 to 288,
        133 to 274, 134 to 307, 135 to 289, 136 to 264, 137 to 274, 138 to 288, 139 to 287, 140 to 306,
        141 to 274, 142 to 289, 143 to 335, 144 to 335, 145 to 335, 146 to 336, 147 to 336, 148 to 337,
        149 to 337, 150 to 293, 151 to 293, 152 to 293, 153 to 293, 154 to 293, 155 to 333, 156 to 333,
        157 to 333, 158 to 333, 159 to 333, 160 to 333, 161 to 333, 162 to 333, 163 to 333, 164 to 333,
        165 to 333, 166 to 333, 167 to 333, 168 to 333, 169 to 333, 170 to 333,
        174 to 331, 175 to 331, 176 to 287, 177 to 331, 178 to 274, 179 to 344, 180 to 334, 181 to 331,
        182 to 287, 183 to 331,
        185 to 287, 186 to 334, 187 to   0, 188 to 334, 189 to 334, 190 to 334, 191 to 334, 192 to 334,
        193 to 334, 194 to 334, 195 to 308, 196 to 327,
    )
    /** Battle song ids. */
    val battleSongIds: Set<Int> = setOf(296, 297, 298, 299, 339, 340, 341)

    /** Every field and battle song id. */
    val allSongIds: Set<Int> = fieldSongIds.values.toSet() + battleSongIds
}
