package com.garromex.app.companion.data.coop

/**
 * Why an offer is dead.
 */

enum class CoopCancel { TIMEOUT, DECLINED, ENGINE, LINK, BUSY, CLOSED }
