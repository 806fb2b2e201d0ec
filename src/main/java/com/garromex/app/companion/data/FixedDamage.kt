/*
 * Six bare enum constants naming kinds of fixed damage, carrying no data.
 */
package com.garromex.app.companion.data

enum class FixedDamage { AMOUNT, LEVEL, HALF_HP, PSYWAVE, ENDEAVOR, USER_HP }
