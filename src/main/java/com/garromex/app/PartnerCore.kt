package com.garromex.app

import com.garromex.app.companion.data.coop.PartnerPlacement

/** The core a co-op partner is shown on. */
interface PartnerCore {
    /**
     * A core must provide these three calls to show a partner.
     */
    fun place(p: PartnerPlacement?)
    fun self(): IntArray?
    fun setArt(art: ByteArray?)
}
