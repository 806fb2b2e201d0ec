package com.garromex.app.companion.kits

/**
 * The official kit catalog, cached app-wide.
 */
object OfficialKitCatalogs {
    // Half an hour: reopening the button mustn't re-fetch.
    const val MAX_AGE_MS = 30L * 60_000L

    // The last one read, kept so the library can be drawn before the next fetch answers.
    var last: OfficialKitCatalog? = null
        private set
    private var readAt = 0L

    /** Read the catalog again, or not, if it was read moments ago. Nothing is kept if it
     *  can't be read. */
    fun load(
        now: Long,
        fetch: (String, Int) -> ByteArray,
        force: Boolean = false,
    ): OfficialKitCatalog {
        val fresh = last
        // The cached catalog is returned until it is MAX_AGE_MS old. Read at 0, a call at
        // 1_799_999 gets the cached one and a call at 1_800_000 fetches again.
        if (fresh != null && !force && now - readAt < MAX_AGE_MS) return fresh
        val text = fetch(OfficialKitIndex.BASE_URL + "catalog.json", 512 * 1024)
        val cat = OfficialKitCatalog.parse(text.decodeToString())
        // Only a successful parse gets here, so a failed fetch or parse keeps the previous catalog
        // and its time.
        last = cat
        readAt = now
        return cat
    }

    /** Draw on a catalog someone else read. */
    fun set(
        cat: OfficialKitCatalog?,
        now: Long = 0L,
    ) {
        last = cat
        // With the default now of 0, any load once the clock is past half an hour reads again.
        readAt = now
    }
}
