package com.garromex.app.companion.ui

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TurnOrder
import com.garromex.app.companion.data.TurnOutcome

/** One tap's worth of battle numbers: turn order, threat and coach lines, the outcomes, a
 *  switch-in, the foe and both speeds. */
class OneTapNumbers(
    val order: TurnOrder?,
    val threat: String?,
    /** Coaching line, or null. */
    val coach: String?,
    val outcomes: List<TurnOutcome?>,
    val switchTo: com.garromex.app.companion.data.MonView?,
    val foe: com.garromex.app.companion.data.MonView? = null,
    val speeds: Pair<Long, Long>? = null,
)
