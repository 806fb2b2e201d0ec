/*
 * Groups TypeMatchup entries into separate weakness, resistance and immunity lists.
 */
package com.garromex.app.companion.data

data class TypeMatchups(
    val weaknesses: List<TypeMatchup>,
    val resistances: List<TypeMatchup>,
    val immunities: List<TypeMatchup>
)
