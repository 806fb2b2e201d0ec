/*
 * A co-op settings hook on GarroMexActivity that passes back whatever coopRefuses reports.
 */
package com.garromex.app

internal fun GarroMexActivity.coopSettingsRefuseBattle(): Boolean {
    return coopRefuses()
}
