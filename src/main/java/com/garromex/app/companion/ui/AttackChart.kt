/*
 * Holds one attack's type matchups in three lists: strong, weak and none.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.data.TypeMatchup

internal class AttackChart(
    val strong: List<TypeMatchup>,
    val weak: List<TypeMatchup>,
    val none: List<TypeMatchup>,
)
