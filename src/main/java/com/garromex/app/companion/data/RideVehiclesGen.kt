package com.garromex.app.companion.data

/**
 * The ride-on vehicles' art that [RideVehicle] and [RideOn] read. The tree holds no values for
 * it, so, as with the tables of AbsentTables.kt, the vehicles are declared without art: null,
 * which RideOn takes as it takes BIKE's (no strips rebuilt, no sprite), so the look stays as it
 * was.
 */
internal object RideVehiclesGen {
    /**
     * One vehicle: [views] the three 32x64 pixel maps (low nibble the colour, 0x40 masked, 0x80
     * leg), [cut] the last rider row kept in each view, [smoke] the 16x8 smoke frames one pixel a
     * byte, [exhaust] the exhaust positions, [palette] RGB888 colours, [width] the sprite's width.
     */
    class Art(
        val views: List<ByteArray>,
        val cut: IntArray,
        val smoke: ByteArray,
        val exhaust: IntArray,
        val palette: IntArray,
        val width: Int,
    )

    val MOTORCYCLE: Art? = null
    val SCOOTER: Art? = null
}
