package com.garromex.app.cloud

/** A session store that keeps the session in memory only. */
class MemorySessionStore(private var session: CloudSession? = null) : CloudSessionStore {
    override fun load(): CloudSession? = session
    /**
     * Saving null clears the session, which lives only as long as this instance.
     */
    override fun save(session: CloudSession?) {
        this.session = session
    }
}
