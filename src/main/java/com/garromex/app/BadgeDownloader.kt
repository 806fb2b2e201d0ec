/*
 * Function object passing a badge name to downloadBadge and returning its bytes or null.
 */
package com.garromex.app

import com.garromex.app.achievements.downloadBadge

internal object BadgeDownloader : ((String) -> ByteArray?) {
    override fun invoke(name: String): ByteArray? = downloadBadge(name)
}
