/*
 * Names the two damage formula choices, GEN3 and EXPANSION.
 */
package com.garromex.app.companion.data

enum class DamageFormula { GEN3, EXPANSION }
