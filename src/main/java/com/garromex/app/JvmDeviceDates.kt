package com.garromex.app

import com.garromex.app.companion.ui.DeviceDates
import java.text.DateFormat
import java.util.Date

/**
 * [DeviceDates] through java.text.DateFormat's short styles. The formatters are not
 * thread-safe, so each use locks its formatter.
 */
object JvmDeviceDates : DeviceDates {
    /**
     * Built on first use with the default locale at that time and kept; a later locale change does
     * not alter it.
     */
    private val shortDateTimeFormat: DateFormat by lazy {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }
    private val shortTimeFormat: DateFormat by lazy {
        DateFormat.getTimeInstance(DateFormat.SHORT)
    }
    /**
     * Each formatter is locked on its own, so date-time and time calls never wait on each other.
     */
    override fun shortDateTime(epochMillis: Long): String = synchronized(shortDateTimeFormat) {
        shortDateTimeFormat.format(Date(epochMillis))
    }
    override fun shortTime(epochMillis: Long): String = synchronized(shortTimeFormat) {
        shortTimeFormat.format(Date(epochMillis))
    }
}
