package com.garromex.app.companion.ui

import com.garromex.app.companion.data.PmdJob
import com.garromex.app.companion.data.PmdJobKind
import com.garromex.app.companion.data.PmdReward
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.data.speciesName
import com.garromex.app.companion.i18n.tr

// Helpers that turn a job and its reward into display text.
private fun pmdJobAsks(job: PmdJob): String = when (job.kind) {
    PmdJobKind.RESCUE_CLIENT -> tr("Rescue {0}", speciesName(job.client))
    // This names the target, whereas RESCUE_CLIENT names the client.
    PmdJobKind.RESCUE_TARGET -> tr("Rescue {0}", speciesName(job.target))
    PmdJobKind.ESCORT -> tr("Escort to {0}", speciesName(job.target))
    PmdJobKind.FIND_ITEM -> tr("Find {0}", itemName(job.item))
    PmdJobKind.DELIVER_ITEM -> tr("Deliver {0}", itemName(job.item))
    PmdJobKind.SPECIAL -> tr("Special job")
    PmdJobKind.EXPLORE -> tr("Explore with {0}", speciesName(job.client))
    // This shares the "Find {0}" key with FIND_ITEM but fills it with a species name.
    PmdJobKind.SEARCH -> tr("Find {0}", speciesName(job.target))
    PmdJobKind.OUTLAW -> tr("Arrest {0}", speciesName(job.target))
    PmdJobKind.OUTLAW_ITEM -> tr("Get {0} back", itemName(job.item))
    PmdJobKind.CHALLENGE -> tr("Challenge letter")
    PmdJobKind.TREASURE -> tr("Treasure memo")
}

/**
 * This `when` has no else branch, so a new PmdReward value must be handled here before it
 * compiles.
 */
private fun pmdRewardText(job: PmdJob): String = when (job.reward) {
    PmdReward.MONEY -> tr("Money")
    // The " + ??" marker is appended after translation, so it stays the same in every language.
    PmdReward.MONEY_EXTRA -> tr("Money") + " + ??"
    PmdReward.ITEM -> itemName(job.rewardItem)
    PmdReward.ITEM_EXTRA -> itemName(job.rewardItem) + " + ??"
    PmdReward.FRIEND_AREA -> tr("Friend area")
    PmdReward.OTHER -> "??"
}
