/*
 * Stand-in for the official game kit servers, for tests on this machine: the signed index
 * (`index.toml`, `index.sig`) and `catalog.json` under the kits base (dl.companion.example/kits/v1/)
 * and the `.pdkit` files under the files base (companion.example/dl/kits/<file>?via=app|auto).
 * One JDK HttpServer on the loopback address with an ephemeral port; it answers from what a test
 * stores in it, 404 for anything else, and keeps each path asked for with its `via`.
 */
package com.garromex.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class KitServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    private val root: String get() = "http://127.0.0.1:${server.address.port}"

    /** What the app's `OfficialKitIndex.BASE_URL` is set to. */
    val indexBase: String get() = "$root/kits/v1/"

    /** What the app's `OfficialKitUpdater.FILES_URL` is set to. */
    val filesBase: String get() = "$root/dl/kits/"

    /** The index, its signature and the catalog, as served; null answers 404. */
    @Volatile var index: ByteArray? = null
    @Volatile var signature: ByteArray? = null
    @Volatile var catalog: String? = null

    /** Kit files by name. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Every request as path plus query, in order. */
    val asked = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { ex ->
            ex.use {
                val path = ex.requestURI.path
                asked += path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
                val body: ByteArray? = when {
                    ex.requestMethod != "GET" -> null
                    path == "/kits/v1/index.toml" -> index
                    path == "/kits/v1/index.sig" -> signature
                    path == "/kits/v1/catalog.json" -> catalog?.toByteArray()
                    path.startsWith("/dl/kits/") -> files[path.removePrefix("/dl/kits/")]
                    else -> null
                }
                if (body == null) {
                    ex.sendResponseHeaders(404, -1)
                } else {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.write(body)
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
