/*
 * Collects fixed Emerald addresses, record sizes and table counts used by the coop code.
 */
package com.garromex.app

/** Direcciones y tamaños de Emerald que usa el coop. */
object CoopEmeraldRam {
    const val PLAYER_PARTY = 0x020244ECL
    const val ENEMY_PARTY = 0x02024744L
    const val PLAYER_PARTY_COUNT = 0x020244E9L
    const val MON_SIZE = 0x64
    const val TRAINERS = 0x08310030L
    const val TRAINER_SIZE = 40
    /**
     * The trainer table spans 855 × 40 = 34200 bytes starting at TRAINERS.
     */
    const val TRAINER_COUNT = 855
    const val TRAINER_NAME_OFF = 4
    const val TRAINER_NAME_LEN = 12
    const val TRAINER_CLASS_NAMES = 0x0830FCD4L
    const val TRAINER_CLASS_NAME_LEN = 13
    const val TRAINER_CLASS_COUNT = 66
}
