package com.garromex.app.companion

import com.garromex.app.companion.data.DsPorts
import com.garromex.app.companion.i18n.tk

/** The ways the top and touch screens can be arranged. */
enum class DsLayout(val id: Int, val label: String, val subtitle: String) {
    /**
     * ONE_SCREEN is the only layout that forGame changes. For a game that is not followed, it
     * renders as PICTURE_IN_PICTURE.
     */
    ONE_SCREEN(0, tk("ONE SCREEN"), tk("The game fills the screen, the touch screen floats in")),
    SIDE_BY_SIDE(1, tk("SIDE BY SIDE"), tk("Both screens at the same size")),
    LARGE_SMALL(2, tk("LARGE + SMALL"), tk("The game large, the touch screen beside it")),
    PICTURE_IN_PICTURE(3, tk("PICTURE IN PICTURE"), tk("The touch screen in the game's corner")),
    STACKED(4, tk("STACKED"), tk("The touch screen under the game"));

    /** True for the layouts whose touch screen floats over the game. */
    val floats: Boolean get() = this == ONE_SCREEN || this == PICTURE_IN_PICTURE

    /**
     * What actually renders for a given game: ONE_SCREEN becomes
     * PICTURE_IN_PICTURE for a game that is not followed.
     */
    fun forGame(followed: Boolean): DsLayout =
        if (this == ONE_SCREEN && !followed) PICTURE_IN_PICTURE else this

    /**
     * A code counts as followed if it is exact-matched in FOLLOWED, or if any port with that code
     * is marked followed.
     */
    companion object {
        /** Game codes that are always followed. */
        private val FOLLOWED = setOf(
            "IPKE", "IPKD", "IPKF",
            "IPGE", "IPGD", "IPGF", "CPUE", "CPUF",
            "IRBO", "IRBF", "IRAO", "IRAF", "IREO", "IRDO",
            "IMWE",
        )

        /**
         * Ids must stay unique for this lookup. An unknown id gives ONE_SCREEN.
         */
        fun of(id: Int) = entries.firstOrNull { it.id == id } ?: ONE_SCREEN

        /** Whether [gameCode] is listed above or marked followed by its port. */
        fun followed(gameCode: String): Boolean =
            gameCode in FOLLOWED || DsPorts.all.any { it.code == gameCode && it.followed }
    }
}
