package com.garromex.app.cloud

import java.io.IOException
import java.io.OutputStream

/** Sends HTTP requests for the cloud client. */
interface HttpTransport {
    /** Send [request], with [download] as the sink for a downloaded body. */
    @Throws(IOException::class)
    fun send(request: HttpRequest, download: OutputStream?): HttpResponse
}
