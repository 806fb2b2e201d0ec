package com.garromex.app.companion.data

/** Known builds of Pokémon Emerald Epsilon, by the SHA-1 of their ROM. */
object EpsilonEmerald {
    /**
     * These are lowercase hex digests, so a String comparison needs a digest in the same case.
     */
    const val V1_0_0_SHA1 = "8decf0571ba3f17d31c76168346e240a14e248ce"
    const val V1_0_3_SHA1 = "fec5d3190cf396fa21d4bed815f088289501a78d"
    const val V1_0_4_SHA1 = "879133929202eb7adf6bd130e0dcf233c89c85f9"
    const val V1_0_5_SHA1 = "1ee631faecf8aad1c7c12fe12cdb96d6e308a21b"
}
