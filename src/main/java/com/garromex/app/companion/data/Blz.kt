package com.garromex.app.companion.data

/**
 * Codec for the backward ("bottom") LZ container.
 *
 *  - [decompress] reads the 8-byte footer and expands the LZ body backwards,
 *    from the end of the file towards the start.
 *  - [compressTo] reverses the source, finds back-references with hash chains,
 *    picks a minimum-bit parse, then compresses just enough of the tail to reach
 *    the requested output size.
 *
 * Layout produced:
 *   [0 .. rawHead)                 leading source bytes, stored verbatim
 *   [rawHead .. rawHead+encLen)    LZ stream, stored reversed
 *   then `pad` 0xFF filler bytes
 *   then 8-byte footer:
 *     dw (A): (encLen + pad + 8) in the LOW 24 bits | (pad + 8)<<24
 *     dw (B): decompressed size minus file size
 */
object Blz {

    // ---------------------------------------------------------------- decompress
    fun decompress(blob: ByteArray): ByteArray {
        val fLen = blob.size
        // Footer word A: the low 24 bits are the distance from the file end back to the stream
        // start. The top byte is the distance back past the filler and footer.
        val footer = u32(blob, fLen - 8)
        // Word B holds the decompressed size minus the file size, so adding fLen gives the full
        // output length, e.g. 100 + 900 = 1000.
        var curDec = u32(blob, fLen - 4) + fLen
        val dec = ByteArray(curDec)
        // The verbatim head is copied into place first. The region after it is then rewritten from
        // the end backwards.
        blob.copyInto(dec, 0, 0, minOf(fLen, curDec))
        var curSrc = fLen - (footer ushr 24)
        val srcEnd = fLen - (footer and 0x00FFFFFF)

        while (curSrc > srcEnd) {
            var flags = blob[--curSrc].toInt() and 0xFF
            for (i in 0 until 8) {
                // The last flag byte read may govern fewer than 8 tokens, so decoding stops once
                // the stream start is reached.
                if (curSrc <= srcEnd) break
                if ((flags and 0x80) != 0) {
                    // The encoder writes the high byte first and then reverses the stream, so
                    // reading downwards meets the high byte first.
                    val hi = blob[curSrc - 1].toInt() and 0xFF      // hi byte first
                    val lo = blob[curSrc - 2].toInt() and 0xFF
                    curSrc -= 2
                    val hl = (hi shl 8) or lo
                    // Both fields are biased by 3: 0x5012 gives disp 0x12+3 = 21 and len 5+3 = 8,
                    // so disp spans 3..4098 and len 3..18.
                    val disp = (hl and 0xFFF) + 3
                    val len = ((hl ushr 12) and 0xF) + 3
                    // Bytes are copied one at a time so that a length longer than disp repeats
                    // bytes just written.
                    repeat(len) {
                        curDec--
                        dec[curDec] = dec[curDec + disp]            // copy from forward
                    }
                } else {
                    curDec--
                    curSrc--
                    dec[curDec] = blob[curSrc]                      // literal byte
                }
                flags = flags shl 1
            }
        }
        return dec
    }

    // ---------------------------------------------------------------- compress
    /**
     * Compress [raw] so that the result is laid out for a decompressed [size].
     * Returns null when no prefix of the token stream lands on a usable padding.
     */
    fun compressTo(raw: ByteArray, size: Int): ByteArray? {
        val rawLen = raw.size

        // (1) Reverse the whole source.
        val rev = ByteArray(rawLen)
        for (i in 0 until rawLen) rev[i] = raw[rawLen - 1 - i]

        // (2) Minimum-bit parse of the reversed data.
        val toks = parse(rev)

        // (3) Take tokens until the encoded part has grown by a padding-sized amount.
        val avail = size - rawLen - 8
        var produced = 0
        var bestGrowth = Int.MAX_VALUE
        var encLen = 0
        for (i in toks.indices) {
            val tok = toks[i]
            // Each group of 8 tokens carries one flag byte, as in build.
            if (i % 8 == 0) encLen++                                // flag byte
            if (tok > 0) {
                encLen += 2
                produced += tok ushr 16
            } else {
                encLen++
                produced++
            }
            val growth = encLen - produced
            // Only prefixes that tie or beat the lowest growth so far are tried. The first whose
            // pad fits wins, and the rest of the source stays verbatim.
            if (growth <= bestGrowth) {
                // The file length comes out to exactly size. With rawLen 1000 and size 900, avail
                // is -108, so the encoded tail must be at least 108 bytes smaller than what it
                // covers.
                val pad = avail - growth
                // pad + 8 must fit in the footer's top byte.
                if (pad >= 0 && pad < 248) {
                    return build(raw, rev, toks, i + 1, produced, pad)
                }
                bestGrowth = growth
            }
        }
        return null
    }

    /**
     * Returns one token per step: 0 for a literal byte, else `disp | len<<16`
     * for a back-reference.
     */
    private fun parse(r: ByteArray): IntArray {
        val rawLen = r.size

        // Match finder: hash chains keyed on the 3 bytes at `pos`.
        val head = IntArray(65536) { -1 }
        val prev = IntArray(rawLen) { -1 }
        val bestLen = IntArray(rawLen)      // best match length AT pos
        val bestDisp = IntArray(rawLen)
        val maxSearch = 256
        val maxDispWindow = 4098            // encodable disp = d+3, d<=0xFFF
        val maxMatch = 18                   // 0xF + 3

        // A key needs 3 bytes, so the last two positions keep bestLen 0 and always become
        // literals.
        val last = rawLen - 2
        var pos = 0
        while (pos < last) {
            val a = r[pos].toInt() and 0xFF
            val b = r[pos + 1].toInt() and 0xFF
            val c = r[pos + 2].toInt() and 0xFF
            // Only 16 bits of key are kept, so unrelated triples share chains; each candidate is
            // verified byte by byte below.
            val key = ((((a shl 8) xor b) shl 4) xor c) and 0xFFFF
            var cand = head[key]
            prev[pos] = cand
            head[key] = pos
            var steps = 0
            while (cand >= 0) {
                val disp = pos - cand
                // Chains run newest first, so once a candidate is out of the window all later ones
                // are too.
                if (disp > maxDispWindow || steps >= maxSearch) break
                if (disp >= 3) {
                    var len = 0
                    while (len < maxMatch) {
                        val sp = pos + len
                        if (sp >= rawLen || r[cand + len] != r[sp]) break
                        len++
                    }
                    // Only the longest match is kept; any shorter prefix of it at the same disp is
                    // also valid, which the DP relies on.
                    if (len > bestLen[pos]) {
                        bestLen[pos] = len
                        bestDisp[pos] = disp
                    }
                    if (len == maxMatch) break
                }
                cand = prev[cand]
                steps++
            }
            pos++
        }

        // DP minimising bits = 9*raws + 17*matches over the whole buffer.
        val dp = IntArray(rawLen + 1)
        val choice = IntArray(rawLen + 1)   // 0 = raw, else disp | len<<16
        // dp[i] is the least bit cost of coding r[i..]. A literal costs 8 bits plus its flag bit,
        // a back-reference 16 plus its flag bit.
        for (i in rawLen - 1 downTo 0) {
            var best = dp[i + 1] + 9                                // raw byte
            var bChoice = 0
            val ml = bestLen[i]
            if (ml >= 3) {
                for (L in 3..ml) {
                    val cost = dp[i + L] + 17                       // back-ref token
                    if (cost < best) {
                        bChoice = bestDisp[i] or (L shl 16)
                        best = cost
                    }
                }
            }
            dp[i] = best
            choice[i] = bChoice
        }

        // Walk the chosen parse into the token list.
        val toks = ArrayList<Int>()
        var i = 0
        while (i < rawLen) {
            toks.add(choice[i])
            val cB = choice[i]
            i += if (cB > 0) cB ushr 16 else 1
        }
        return toks.toIntArray()
    }

    /**
     * Encodes the first [count] tokens, which cover the last [produced] source
     * bytes, and assembles the file with [pad] filler bytes before the footer.
     */
    private fun build(raw: ByteArray, r: ByteArray, tokens: IntArray, count: Int, produced: Int, pad: Int): ByteArray {
        // The worst case is all literals: one byte each plus one flag byte per 8.
        val out = ByteArray(r.size + r.size / 8 + 16)
        var t = 0
        var flagPos = 0
        var src = 0
        while (t < count) {
            var o = flagPos + 1
            var fl = 0
            var k = 0
            while (k < 8 && t < count) {
                val tok = tokens[t]
                t++
                if (tok > 0) {
                    val len = tok ushr 16
                    val enc = ((len - 3) shl 12) or ((tok and 0xFFFF) - 3)
                    out[o] = (enc ushr 8).toByte()
                    out[o + 1] = enc.toByte()
                    o += 2
                    fl = fl or (0x80 ushr k)
                    src += len
                } else {
                    out[o] = r[src]
                    src++
                    o++
                }
                k++
            }
            // The flag slot is reserved ahead of its group and filled once all its bits are known.
            out[flagPos] = fl.toByte()
            flagPos = o
        }
        val enc = out.copyOf(flagPos)

        // assemble: raw head + reversed LZ stream + 0xFF*pad + footer
        val rawHead = raw.size - produced
        var footerAt = enc.size + rawHead + pad
        val total = footerAt + 8
        val blob = ByteArray(total)
        raw.copyInto(blob, 0, 0, rawHead)
        for (k in enc.indices) blob[rawHead + k] = enc[enc.size - 1 - k]
        for (k in 0 until pad) blob[enc.size + rawHead + k] = -1
        put32(blob, footerAt, (enc.size + pad + 8) or ((pad + 8) shl 24))
        footerAt += 4
        // This is negative when the file is smaller than raw; decompress adds the file length
        // back.
        put32(blob, footerAt, raw.size - total)
        return blob
    }

    private fun u32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

    private fun put32(b: ByteArray, o: Int, v: Int) {
        b[o] = v.toByte()
        b[o + 1] = (v ushr 8).toByte()
        b[o + 2] = (v ushr 16).toByte()
        b[o + 3] = (v ushr 24).toByte()
    }
}
