package com.garromex.app.companion.ui

import com.garromex.app.companion.data.Mission
import com.garromex.app.companion.data.MissionState

/** Mission list filter: all / active / reward waiting / done. */
enum class MissionFilter(val label: String, val short: String) {
    ALL("SHOW ALL", "ALL"),
    ACTIVE("ACTIVE ONLY", "ACTIVE"),
    REWARD("REWARD WAITING", "REWARD"),
    DONE("DONE ONLY", "DONE");

    /**
     * A when on this enum is exhaustive, so a new filter needs a case here. States not named below
     * show only under ALL.
     */
    fun shows(m: Mission): Boolean = when (this) {
        ALL -> true
        // Inactive missions are listed together with the active ones.
        ACTIVE -> m.state == MissionState.ACTIVE || m.state == MissionState.INACTIVE
        REWARD -> m.state == MissionState.REWARD
        DONE -> m.state == MissionState.DONE
    }
}
