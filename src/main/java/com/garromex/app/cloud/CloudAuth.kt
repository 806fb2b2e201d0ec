/*
 * Signs this device in to the cloud, either with a Google token (plus an authenticator code when
 * the account asks for one) or by pairing with an already signed-in device. Both paths end in
 * fromCustomToken, which trades a token minted by a callable for an identity session and saves it
 * through the store. idToken hands that session's token to callers and refreshes it near expiry,
 * so a sign-in must come first or it throws SIGNED_OUT. The session is the shared state: set and
 * replace write it under the object's lock, and the field is volatile for readers.
 */
package com.garromex.app.cloud

import java.net.URLEncoder
import java.util.Base64

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** This device's description as JSON. */
@Throws(JSONException::class)
fun DeviceInfo.json(): JSONObject = JSONObject()
    .put("name", name)
    .put("model", model)
    .put("platform", platform)
    .put("appVersion", appVersion)

/**
 * Firebase sign-in and the callable functions the Android app touches.
 * Firebase itself is out of scope; this speaks REST through [HttpTransport].
 */
class CloudAuth(
    val endpoints: CloudEndpoints,
    private val transport: HttpTransport,
    private val store: CloudSessionStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Restored from the store at construction, so a saved sign-in survives a restart; only set
    // writes it.
    @Volatile var session: CloudSession? = store.load()
        private set

    val signedIn: Boolean get() = session != null

    // Synchronized, so concurrent callers near expiry wait for one refresh instead of each sending
    // their own.
    @Synchronized
    fun idToken(): String {
        val current = session ?: throw CloudException(CloudException.Reason.SIGNED_OUT)
        // The cached token is reused while more than five minutes remain: 10 minutes left returns
        // it, 4 minutes left refreshes.
        if (current.expiresAt - clock() > 5 * 60_000) return current.idToken

        val r = send(HttpRequest("POST", "${endpoints.token}/token?key=${enc(endpoints.apiKey)}",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            "grant_type=refresh_token&refresh_token=${enc(current.refreshToken)}".toByteArray()))
        if (!r.ok) {
            val reason = identityError(r)
            // A 400–403 answer clears the session; other failures keep it so a later call can
            // retry.
            if (r.code in 400..403) forget()
            throw CloudException(reason, "refresh: ${r.code}")
        }
        val j = r.json()
        // expires_in arrives as a string of seconds: "3600" gives clock() + 3,600,000 ms. A
        // missing refresh_token keeps the old one.
        val renewed = current.copy(
            idToken = j.getString("id_token"),
            refreshToken = j.optString("refresh_token", current.refreshToken),
            expiresAt = clock() + j.optString("expires_in", "3600").toLong() * 1000)
        // The renewed session is stored only if the session is still the object this call started
        // from; otherwise SIGNED_OUT is thrown instead.
        if (!replace(current, renewed)) throw CloudException(CloudException.Reason.SIGNED_OUT, "signed out meanwhile")
        return renewed.idToken
    }

    @Throws(SecondFactorNeeded::class)
    fun signInWithGoogle(googleIdToken: String, device: DeviceInfo): CloudSession {
        val body = JSONObject()
            .put("postBody", "id_token=${enc(googleIdToken)}&providerId=google.com")
            .put("requestUri", "http://localhost")
            .put("returnSecureToken", true)
            .put("returnIdpCredential", true)
        val r = send(json("POST",
            "${endpoints.identity}/accounts:signInWithIdp?key=${enc(endpoints.apiKey)}", body))
        if (!r.ok) throw CloudException(identityError(r), "google: ${r.code}")
        val j = r.json()

        // Only an authenticator (totpInfo) enrollment is accepted as a second factor; any other
        // kind fails as REFUSED. The pending credential travels in the exception to
        // finishSecondFactor.
        if (j.has("mfaPendingCredential")) {
            val factor = (j.optJSONArray("mfaInfo") ?: JSONArray()).let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.has("totpInfo") }
            } ?: throw CloudException(CloudException.Reason.REFUSED, "google: a second factor that isn't an authenticator")
            throw SecondFactorNeeded(
                pending = j.getString("mfaPendingCredential"),
                enrollmentId = factor.getString("mfaEnrollmentId"),
                email = j.optString("email").takeIf { it.isNotEmpty() },
                device = device)
        }

        // No second factor needed: the identity token goes straight to device registration.
        return registerDevice(j.getString("idToken"), j.optString("email").takeIf { it.isNotEmpty() }, device)
    }

    // The code is reduced to digits, so "123 456" is sent as "123456".
    fun finishSecondFactor(need: SecondFactorNeeded, code: String): CloudSession {
        val body = JSONObject()
            .put("mfaPendingCredential", need.pending)
            .put("mfaEnrollmentId", need.enrollmentId)
            .put("totpVerificationInfo", JSONObject().put("verificationCode", code.filter { it.isDigit() }))
        val r = send(json("POST",
            "${endpoints.identityV2}/accounts/mfaSignIn:finalize?key=${enc(endpoints.apiKey)}", body))
        if (!r.ok) {
            val reason = identityError(r)
            // A SIGNED_OUT mapping is reported as REFUSED here.
            throw CloudException(
                if (reason == CloudException.Reason.SIGNED_OUT) CloudException.Reason.REFUSED else reason,
                "second factor: ${r.code}")
        }
        return registerDevice(r.json().getString("idToken"), need.email, need.device)
    }

    // The callable returns a custom token and the device id; fromCustomToken completes the sign-in
    // and stores the session.
    private fun registerDevice(idToken: String, email: String?, device: DeviceInfo): CloudSession {
        val minted = call("registerDevice", JSONObject().put("device", device.json()), idToken)
        return fromCustomToken(minted, email)
    }

    // MARK: - Pairing

    /** What to show: the code, its secret, the URL to type, when it lapses. */
    fun startLink(device: DeviceInfo): LinkTicket {
        // Called without a bearer, since the new device has no session yet; expiresIn is seconds,
        // defaulting to 600, so ten minutes.
        val r = call("startLink", JSONObject().put("device", device.json()), null)
        return LinkTicket(r.getString("code"), r.getString("secret"), r.getString("url"),
            clock() + r.optLong("expiresIn", 600L) * 1000)
    }

    enum class LinkState { PENDING, DONE, DECLINED, EXPIRED, FULL }

    /** The new device asking, over and over, until it signs in or the ticket dies. */
    fun pollLink(ticket: LinkTicket): LinkState = try {
        val r = call("pollLink", JSONObject().put("code", ticket.code).put("secret", ticket.secret), null)
        // "approved" also signs this device in as a side effect of fromCustomToken; an unknown
        // state counts as EXPIRED.
        when (r.optString("state")) {
            "approved" -> { fromCustomToken(r, null); LinkState.DONE }
            "declined" -> LinkState.DECLINED
            "pending"  -> if (clock() > ticket.expiresAt) LinkState.EXPIRED else LinkState.PENDING
            else       -> LinkState.EXPIRED
        }
    } catch (e: CloudException) {
        // Rate-limited: a ticket past its time has expired, otherwise it is full.
        if (e.reason != CloudException.Reason.LIMIT) throw e
        if (clock() > ticket.expiresAt) LinkState.EXPIRED else LinkState.FULL
    }

    /** Looks up the device that is asking to link with the given code. */
    fun lookUpLink(code: String): DeviceInfo {
        // Needs a signed-in session, since idToken throws SIGNED_OUT otherwise; missing device
        // fields become empty strings.
        val d = call("getLink", JSONObject().put("code", code), idToken()).getJSONObject("device")
        return DeviceInfo(d.optString("name"), d.optString("model"),
            d.optString("platform"), d.optString("appVersion"))
    }

    fun answerLink(code: String, approve: Boolean) {
        call("approveLink", JSONObject().put("code", code).put("approve", approve), idToken())
    }

    // MARK: - Status and deletion

    fun status(): JSONObject = call("cloudStatus", JSONObject(), idToken())

    // The session is forgotten only after the callable succeeds; a thrown error leaves this device
    // signed in.
    fun deleteAccount() {
        call("deleteAccount", JSONObject().put("confirm", "DELETE"), idToken())
        forget()
    }

    fun signOut() = forget()

    private fun fromCustomToken(minted: JSONObject, email: String?): CloudSession {
        val customToken = minted.getString("customToken")
        val did = minted.getString("did")
        val r = send(json("POST",
            "${endpoints.identity}/accounts:signInWithCustomToken?key=${enc(endpoints.apiKey)}",
            JSONObject().put("token", customToken).put("returnSecureToken", true)))
        if (!r.ok) throw CloudException(identityError(r), "custom token: ${r.code}")
        val j = r.json()
        val idToken = j.getString("idToken")
        // The uid comes from the user_id claim, falling back to sub; without either the sign-in is
        // refused.
        val uid = claim(idToken, "user_id") ?: claim(idToken, "sub")
            ?: throw CloudException(CloudException.Reason.REFUSED, "no uid")
        // The email passed in wins over the token's email claim; expiresIn is converted from
        // seconds as in idToken.
        val s = CloudSession(
            uid = uid,
            did = did,
            email = email ?: claim(idToken, "email"),
            idToken = idToken,
            refreshToken = j.getString("refreshToken"),
            expiresAt = clock() + j.optString("expiresIn", "3600").toLong() * 1000)
        set(s); return s
    }

    // MARK: - The callable transport

    // Callables come wrapped: {"data": ...} in, {"result": ...} out; a failure
    // comes back as an error object.
    fun call(name: String, data: JSONObject, bearer: String?): JSONObject {
        // Authorization is added only when a bearer is given; the pairing calls pass null.
        val headers = buildMap {
            put("Content-Type", "application/json")
            if (bearer != null) put("Authorization", "Bearer $bearer")
        }
        val r = try {
            transport.send(HttpRequest("POST", "${endpoints.functions}/$name",
                headers, JSONObject().put("data", data).toString().toByteArray()), null)
        } catch (e: java.io.IOException) {
            throw CloudException(CloudException.Reason.OFFLINE, "offline", e)
        }
        val j = r.json()
        // Success needs both an OK status and a "result" key; a result that is not an object
        // becomes an empty object.
        if (r.ok && j.has("result")) return j.optJSONObject("result") ?: JSONObject()
        // Any other answer is mapped through callableError; the server's message is kept, cut to
        // 80 characters.
        val err = j.optJSONObject("error")
        throw CloudException(
            callableError(err?.optString("status"), err?.optString("message"), r.code),
            "$name: ${r.code}",
            said = err?.optString("message")?.take(80))
    }

    // Server errors (500 and up) and I/O failures become OFFLINE; other non-OK responses are
    // returned for the caller to interpret.
    private fun send(request: HttpRequest): HttpResponse = try {
        val r = transport.send(request, null)
        if (r.code >= 500) throw CloudException(CloudException.Reason.OFFLINE, "server ${r.code}")
        r
    } catch (e: java.io.IOException) {
        throw CloudException(CloudException.Reason.OFFLINE, "offline", e)
    }

    // Memory and store are written together under the lock, so the saved session matches the live
    // one.
    @Synchronized private fun set(s: CloudSession?) { session = s; store.save(s) }
    @Synchronized private fun replace(was: CloudSession, fresh: CloudSession): Boolean =
        if (session === was) { set(fresh); true } else false
    private fun forget() = set(null)

    class SecondFactorNeeded(
        internal val pending: String, internal val enrollmentId: String, internal val email: String?, internal val device: DeviceInfo,
    ) : Exception("second factor")

    companion object {
        // Form-encodes a value for a query string or form body.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        fun json(method: String, url: String, body: JSONObject): HttpRequest =
            HttpRequest(method, url, mapOf("Content-Type" to "application/json"), body.toString().toByteArray())

        // Reads one claim from a JWT without verifying it.
        fun claim(jwt: String, name: String): String? = runCatching {
            // Restores the base64url padding the JWT drops: a 10-character part gets two "=", an
            // 8-character part none.
            val part = jwt.split('.')[1].let { it + "=".repeat((4 - it.length % 4) % 4) }
            // Any failure, such as fewer than two parts or a body that is not JSON, yields null
            // through runCatching.
            JSONObject(Base64.getUrlDecoder().decode(part).decodeToString()).opt(name)?.toString()
        }.getOrNull()

        fun identityError(r: HttpResponse): CloudException.Reason {
            val msg = r.json().optJSONObject("error")?.optString("message").orEmpty()
            // Account-refusal messages are checked before the status code, so they give
            // NOT_INVITED even on a 5xx.
            return when {
                "invite only" in msg || "BLOCKING_FUNCTION" in msg || "USER_DISABLED" in msg ->
                    CloudException.Reason.NOT_INVITED
                r.code >= 500 -> CloudException.Reason.OFFLINE
                else -> CloudException.Reason.SIGNED_OUT
            }
        }

        // Order matters: UNAVAILABLE with "cloud paused" becomes PAUSED before the general
        // UNAVAILABLE rule makes it OFFLINE.
        fun callableError(status: String?, message: String?, code: Int) = when {
            status == "PERMISSION_DENIED" && message == "invite only" -> CloudException.Reason.NOT_INVITED
            status == "UNAVAILABLE" && message == "cloud paused" -> CloudException.Reason.PAUSED
            status == "UNAUTHENTICATED" -> CloudException.Reason.SIGNED_OUT
            status == "RESOURCE_EXHAUSTED" -> CloudException.Reason.LIMIT
            code >= 500 || status == "UNAVAILABLE" || status == "INTERNAL" -> CloudException.Reason.OFFLINE
            else -> CloudException.Reason.REFUSED
        }
    }
}
