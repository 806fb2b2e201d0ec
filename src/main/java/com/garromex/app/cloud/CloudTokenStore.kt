package com.garromex.app.cloud

import android.content.Context
import java.io.File
import org.json.JSONObject

/** The sign-in kept across restarts, as JSON in the app's private files (cloud/session.json). */
class CloudTokenStore(context: Context) : CloudSessionStore {
    private val file = File(context.filesDir, "cloud/session.json")

    /** Null when nothing is stored or the file can't be read. */
    override fun load(): CloudSession? = runCatching {
        val o = JSONObject(file.readText())
        CloudSession(o.getString("uid"), o.getString("did"),
            o.optString("email").takeIf { it.isNotEmpty() }, o.getString("idToken"),
            o.getString("refreshToken"), o.getLong("expiresAt"))
    }.getOrNull()

    /** Null forgets the stored session. */
    @Synchronized
    override fun save(session: CloudSession?) {
        if (session == null) { file.delete(); return }
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONObject().put("uid", session.uid).put("did", session.did)
            .put("email", session.email ?: "").put("idToken", session.idToken)
            .put("refreshToken", session.refreshToken).put("expiresAt", session.expiresAt).toString())
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }
}
