package com.garromex.app.companion.data

import com.garromex.app.companion.kits.KitError

/** A required kit-config field, or a [KitError] naming what's missing. */
internal fun <T : Any> kitRequired(v: T?, name: String): T =
    v ?: throw KitError("`$name` must be set (the kit's config has no base)")

/**
 * For a field with no value to pass. The message matches kitRequired's.
 */
internal fun kitMissing(name: String): Nothing =
    throw KitError("`$name` must be set (the kit's config has no base)")

/** A value the app has no meaning for — fail, naming the field and the
 *  value it was given. */
internal fun kitUnknown(field: String, name: String): Nothing =
    throw KitError("`$field` can't be ${name.take(60)}: the app has no value by that name")
