package com.garromex.app.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Connectivity reduced to what sync cares about: none, metered, or unmetered.
 * A null active network, missing capabilities or no internet capability reads
 * as [Kind.NONE]; a missing ConnectivityManager reads as [Kind.UNMETERED].
 */
object CloudNet {
    enum class Kind { NONE, METERED, UNMETERED }

    fun kind(context: Context): Kind {
        // No ConnectivityManager is read as unmetered, not as offline.
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return Kind.UNMETERED
        val network = cm.activeNetwork ?: return Kind.NONE
        val caps = cm.getNetworkCapabilities(network) ?: return Kind.NONE
        // A connected network without internet capability still counts as none.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return Kind.NONE
        // Metered is the fallback whenever NOT_METERED is absent.
        return if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) Kind.UNMETERED else Kind.METERED
    }
}
