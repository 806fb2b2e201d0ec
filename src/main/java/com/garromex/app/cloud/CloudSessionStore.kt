package com.garromex.app.cloud

interface CloudSessionStore {
    /**
     * Null means no session has been saved; saving null forgets it.
     */
    fun load(): CloudSession?
    fun save(session: CloudSession?)
}
