/*
 * Holds tip records, field time and last close time, which TipScheduler loads and saves.
 */
package com.garromex.app.companion

interface TipStore {
    var records: Map<TipId, TipRecord>
    var fieldMillis: Long
    var lastClosedAt: Long
}
