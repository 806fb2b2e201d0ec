/*
 * Declares what co-op code needs from its host, building on CoopBattleField. Only identity,
 * partnerName, range and beforeSave must be implemented; every other member has a default, so a
 * host can leave them out.
 */
package com.garromex.app

import com.garromex.app.companion.data.coop.CoopCatchStore
import com.garromex.app.companion.data.coop.CoopIdentity

/**
 * The shared surface the co-op features work through: identity, partner,
 * range, catch store and the hooks they report back on.
 */
interface CoopGlueEnv : CoopBattleField {
    /** This player's trainer name, gender and ids, as the battle link sends them. */
    fun identity(): CoopIdentity

    fun partnerName(): String

    val range: Int

    /** null by default. */
    fun catchStore(): CoopCatchStore? = null

    /** The play-together-only setting; off by default. */
    fun playTogetherOnly(): Boolean = false

    fun beforeSave(): Boolean

    /** Reports when co-op work starts or stops; ignored by default. */
    fun busyChanged(busy: Boolean) {}

    /** One line for the co-op log; ignored by default. */
    fun log(text: String) {}

    /** The pair key, blank by default. */
    fun pairKey(): String = ""
}
