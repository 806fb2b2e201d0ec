package com.garromex.app

import java.io.File

/**
 * List a folder section for the browser: every non-hidden file under [dir]
 * as a `(File, size)` pair, sorted by its path relative to [dir].
 *
 * Recurses (any depth) and prunes any directory whose name starts with a dot.
 * Dot-files are skipped too.
 */
internal fun folderListing(dir: File): List<Pair<File, Long>> = dir
    .walkTopDown()
    .onEnter { it == dir || !it.name.startsWith(".") }
    .filter { it.isFile && !it.name.startsWith(".") }
    .sortedBy { it.relativeToOrSelf(dir).path }
    .map { it to it.length() }
    .toList()
