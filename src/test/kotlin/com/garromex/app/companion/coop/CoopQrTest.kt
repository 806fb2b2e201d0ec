/*
 * Encodes a link with CoopQr, copies the module grid into a ZXing BitMatrix and checks that
 * ZXing's QR decoder reads back the exact text.
 */
package com.garromex.app.companion.coop

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Test

class CoopQrTest {
    @Test
    fun anInviteLinkReadsBackFromItsCode() {
        val link = "garromex://coop/pdco" + "abcdefghijklmnopqrstuvwxyz234567".repeat(3)
        val modules = CoopQr.encode(link)
        val bits = BitMatrix(modules.size).apply {
            // The grid is indexed row first, [y][x], while BitMatrix.set takes the column first.
            for (y in modules.indices) for (x in modules[y].indices) if (modules[y][x]) set(x, y)
        }
        assertEquals(link, Decoder().decode(bits).text)
    }
}
