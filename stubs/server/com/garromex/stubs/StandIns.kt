/*
 * Runs the stand-ins of stubs/server (StubServer, KitServer, FirebaseStub, CoopRelayStub) for a try
 * of the start command, on the loopback address until killed: each on its own ephemeral port,
 * printed with the host_ settings that reach it (README, The start). They answer as in the tests,
 * from what is stored in them: here nothing.
 */
package com.garromex.stubs

fun main() {
    val stub = StubServer()
    val kits = KitServer()
    val cloud = FirebaseStub()
    val relay = CoopRelayStub()
    println("StubServer    ${stub.base}  (host_releases, host_docs, host_packs, host_bug_reports, host_screenscraper, host_steamgriddb, host_retroachievements, host_retroachievements_media)")
    println("KitServer     host_kits=${kits.indexBase} host_kit_files=${kits.filesBase}")
    println("FirebaseStub  host_cloud=${cloud.base}")
    println("CoopRelayStub coop_relay_url=${relay.url}")
    Thread.sleep(Long.MAX_VALUE)
}
