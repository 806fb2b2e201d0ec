package com.garromex.app

import java.io.File

import kotlin.comparisons.compareValues

/** Orders ROM files by their lower-cased file name. */
class ResolveRomNameComparator : Comparator<File> {
    /**
     * Names differing only in letter case compare equal, returning zero.
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
