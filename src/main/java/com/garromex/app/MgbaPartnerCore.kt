package com.garromex.app

import com.garromex.app.companion.data.coop.PartnerPlacement

/** mgba-backed partner presence: the shared JNI IS the partner seam here. */
object MgbaPartnerCore : PartnerCore {
    override fun self() = MgbaCore.pkPartnerSelf()
    override fun setArt(art: ByteArray?) = MgbaCore.pkPartnerSet(art)
    override fun place(p: PartnerPlacement?) {
        // A null placement hides the partner: visible is false, position and frame are zero, and
        // blobFrame is -1 rather than 0.
        if (p == null) MgbaCore.pkPartnerPlace(false, 0, 0, 0, false, -1, 0)
        else MgbaCore.pkPartnerPlace(
            true, p.fineX, p.fineY, p.frame, p.hflip, p.blobFrame, p.bob,
        )
    }
}
