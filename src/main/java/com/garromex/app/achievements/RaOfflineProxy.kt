package com.garromex.app.achievements

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.database.ContentObserver
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.garromex.app.FeatureFlags
import com.garromex.app.Prefs
import com.garromex.app.companion.RaProxy
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * RAOfflineProxy: an optional companion app, reached through its content
 * provider at [AUTHORITY]. When it is not installed, or the feature flag is
 * off, everything here does nothing and achievements go straight to
 * RetroAchievements.
 *
 * Whether it is CHOSEN is stored as a pin in Prefs: the package name behind
 * the provider together with the signing certificate it was seen with. The
 * choice lapses when either stops matching.
 */
object RaOfflineProxy {

    private const val TAG = "garromex/ra-proxy"

    /** The provider every call goes through, and whose changes we watch. */
    const val AUTHORITY = "com.raofflineproxy.config"

    private const val METHOD_STATUS = "status"   // -> {status: text}
    private const val RESULT_STATUS = "status"

    /** How long to wait for the provider to answer before giving up on it. */
    private const val QUERY_TIMEOUT_MS = 1500L

    // One thread for refreshes and changes, run in order, and a pool for the
    // provider calls themselves, so a call that stalls can be abandoned after
    // QUERY_TIMEOUT_MS while the worker moves on.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "garromex-ra-proxy").apply { isDaemon = true }
    }
    private val calls: ExecutorService = Executors.newCachedThreadPool {
        Thread(it, "garromex-ra-proxy-call").apply { isDaemon = true }
    }

    @Volatile
    private var watching = false

    /**
     * The latest result of reading the choice. Null when the feature is off,
     * the proxy is not installed, or the read failed.
     */
    val choice = mutableStateOf<RaProxy.Choice?>(null)

    /**
     * Watch its provider and [refresh] on every change, and once now.
     */
    fun watch(context: Context) {
        if (!FeatureFlags.raProxy(context)) return

        val app = context.applicationContext
        if (!watching) {
            watching = true
            runCatching {
                app.contentResolver.registerContentObserver(
                    Uri.parse("content://$AUTHORITY"), false,
                    object : ContentObserver(null) {
                        override fun onChange(selfChange: Boolean) = refresh(app)
                    },
                )
            }.onFailure { Log.w(TAG, "can't watch its status: ${it.message}") }
        }
        refresh(app)
    }

    /** Re-ask whether there is a choice to make and what it is. Off the UI thread. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        worker.execute {
            choice.value = runCatching { readChoice(app) }.getOrNull()
        }
    }

    /** Choose or decline, and renew the host the game will play through. */
    fun set(context: Context, on: Boolean) {
        val app = context.applicationContext
        worker.execute {
            runCatching {
                if (on) choose(app) else decline(app)
                applyForSession(app)
            }.onFailure { Log.w(TAG, "couldn't change it: ${it.message}") }
            choice.value = runCatching { readChoice(app) }.getOrNull()
        }
    }

    private fun readChoice(context: Context): RaProxy.Choice? =
        if (!FeatureFlags.raProxy(context) || installedPackage(context) == null) {
            null
        } else {
            RaProxy.Choice(isChosen(context), RaProxy.parseStatus(queryStatus(context)))
        }

    /** The package that provides [AUTHORITY] on this phone, if any. */
    fun installedPackage(context: Context): String? = runCatching {
        context.packageManager
            .resolveContentProvider(AUTHORITY, 0)
            ?.packageName
    }.getOrNull()

    /**
     * True only while the package behind the provider is the pinned one, with
     * the pinned signing digest.
     */
    fun isChosen(context: Context): Boolean {
        val (pkg, digest) = RaProxy.parsePin(Prefs(context).raProxyPin) ?: return false
        return installedPackage(context) == pkg && signingDigest(context, pkg) == digest
    }

    /** Record the provider as chosen, with the certificate we are trusting. */
    fun choose(context: Context): Boolean {
        val pin = currentPin(context) ?: return false
        Prefs(context).apply {
            raProxyPin = pin
            raProxyDeclined = false
        }
        return true
    }

    /** Remember the refusal. */
    fun decline(context: Context) {
        Prefs(context).apply {
            raProxyPin = null
            raProxyDeclined = true
        }
        // And let THIS session go straight to the site, without waiting for a
        // restart to forget a decision that has just been taken.
        RetroAchievements.account.proxyChecked(null)
    }

    /**
     * Should the user be asked?
     *
     * Only when the proxy is installed, the user is signed in, and either
     * nothing has been decided yet or the pinned app no longer matches; and
     * then only if the proxy reports a host.
     */
    fun shouldAsk(context: Context): Boolean {
        if (!FeatureFlags.raProxy(context)) return false
        if (installedPackage(context) == null) return false
        val prefs = Prefs(context)
        if (prefs.raToken == null) return false

        // A pin that no longer matches the installed app is asked about again.
        val lapsed = prefs.raProxyPin != null && !isChosen(context)
        if (prefs.raProxyPin != null || prefs.raProxyDeclined) {
            // Already decided, and the decision still holds.
            if (!lapsed) return false
        }

        return queryHost(context) != null
    }

    /**
     * Look up the host and hand it to this session's account.
     */
    fun applyForSession(context: Context) {
        RetroAchievements.account.proxyChecked(lookup(context))
    }

    /**
     * Ask the effective host, with failure reported rather than thrown. Null
     * means going straight to RetroAchievements.
     */
    fun lookup(context: Context): String? =
        runCatching { if (FeatureFlags.raProxy(context) && isChosen(context)) queryHost(context) else null }
            .onFailure { Log.w(TAG, "status failed: ${it.message}") }
            .getOrNull()
            .also { host ->
                // Logged on changes only.
                if (RetroAchievements.account.proxyHost != host) {
                    Log.i(TAG, if (host != null) {
                        "achievements through RAOfflineProxy at $host"
                    } else {
                        "straight to RetroAchievements"
                    })
                }
            }

    /** The host the proxy reports in its status, or null. */
    private fun queryHost(context: Context): String? = RaProxy.hostFromStatus(queryStatus(context))

    private fun queryStatus(context: Context): String? {
        val future = calls.submit(Callable {
            context.contentResolver
                .call(Uri.parse("content://$AUTHORITY"), METHOD_STATUS, null, null)
                ?.getString(RESULT_STATUS)
        })
        return try {
            future.get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // Give up on the call rather than let it land later.
            future.cancel(true)
            null
        }
    }

    private fun currentPin(context: Context): String? {
        val pkg = installedPackage(context) ?: return null
        val digest = signingDigest(context, pkg) ?: return null
        return "$pkg:$digest"
    }

    /**
     * SHA-256 of each signing certificate, formatted byte by byte, then sorted
     * and joined with '+'. Sorted so the order of the signers does not matter.
     */
    internal fun digestOf(certificates: List<ByteArray>): String =
        certificates
            .map { der ->
                MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "".format(it) }
            }
            .sorted()
            .joinToString("+")

    private fun signingDigest(context: Context, pkg: String): String? {
        val certs = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager
                    .getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners?.map { it.toByteArray() }
            } else {
                @Suppress("DEPRECATION")
                context.packageManager
                    .getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                    .signatures?.map { it.toByteArray() }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        if (certs.isNullOrEmpty()) return null
        return digestOf(certs)
    }
}
