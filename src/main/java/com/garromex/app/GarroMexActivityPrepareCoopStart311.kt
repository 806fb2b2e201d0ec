package com.garromex.app

import com.garromex.app.companion.coop.CoopMessage
import kotlinx.coroutines.flow.FlowCollector

/** [forwardCoopMessages]'s collector: hands every link message to the lock. */
private fun prepareCoopStart311(
    lock: CoopLock,
) = FlowCollector<CoopMessage> { lock.onMessage(it) }
