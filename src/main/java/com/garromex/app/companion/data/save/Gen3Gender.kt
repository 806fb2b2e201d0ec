/*
 * Gender values for Gen 3 mons, including a genderless case.
 */
package com.garromex.app.companion.data.save

enum class Gen3Gender { MALE, FEMALE, GENDERLESS }
