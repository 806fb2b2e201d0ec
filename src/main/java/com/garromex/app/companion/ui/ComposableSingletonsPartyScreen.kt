/*
 * Draws overlays inside a party cell's Box. One overlay places small tags in the top-right corner
 * for a mon that Nuzlocke marks as dead or that holds an item; the other overlay draws nothing.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.Nuzlocke
import com.garromex.app.companion.data.MonView

/**
 * Capture-free composable lambdas of the party screen, kept as shared singletons.
 */
internal object `ComposableSingletons$PartyScreenKt` {
    // Corner tags of a party cell: the Nuzlocke death tag and the held item.
    internal val `lambda$_423064863`: @Composable BoxScope.(MonView) -> Unit = { mon ->
        val dead = Nuzlocke.isDead(personality = mon.personality)
        if (mon.heldItemId != 0 || dead) {
            // The Row is built only when at least one tag will show. It sits 4.dp below the top
            // edge and 8.dp in from the end edge, with 4.dp between tags.
            Row(
                modifier = Modifier
                    .align(alignment = Alignment.TopEnd)
                    .padding(
                        top = 4.dp,
                        end = 8.dp,
                    ),
                horizontalArrangement = Arrangement.spacedBy(space = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    if (dead) {
                        // The death tag is emitted first, so when both tags show it comes before
                        // the item tag.
                        NuzlockeDeadTag()
                    }
                    if (mon.heldItemId != 0) {
                        // A heldItemId of 0 counts as no item, as in the outer check.
                        HeldItemTag(itemId = mon.heldItemId)
                    }
                },
            )
        }
    }

    /**
     * Overlay that draws nothing, whatever mon it gets.
     */
    internal val `lambda$1108527908`: @Composable BoxScope.(MonView) -> Unit = {}
}
