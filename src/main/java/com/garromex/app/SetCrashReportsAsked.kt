/*
 * Records in prefs that the crash-report prompt has been asked.
 */
package com.garromex.app

suspend fun LibraryActivity.setCrashReportsAsked() = prefs.setCrashReportsAsked(true)
