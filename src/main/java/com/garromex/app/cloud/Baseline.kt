package com.garromex.app.cloud

/** A cloud revision together with the SHA-1 it was agreed on. */
data class Baseline(val rev: Int, val sha1: String)
