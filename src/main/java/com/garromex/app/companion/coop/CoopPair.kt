/*
 * Record of one pairing: own save and label, partner, optional last ticket, time.
 */
package com.garromex.app.companion.coop

data class CoopPair(
    val ownSave: CoopSaveId,
    val ownLabel: String,
    val partner: CoopPartner,
    val lastTicket: String?,
    val pairedAt: Long,
)
