package com.garromex.app.companion.data

/** A card's art, painted in a [CardStyle]. */
interface CardArt {

    /** The style the art is painted in. */
    val style: CardStyle
}
