package com.garromex.app.companion.data

/**
 * A single evolution from species [from] to species [to], with the
 * requirements in [reqs].
 */
data class EvoLink(val from: Int, val to: Int, val reqs: List<EvoReq>)
