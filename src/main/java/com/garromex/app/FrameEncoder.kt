package com.garromex.app

import okio.BufferedSink
import kotlin.math.abs

/**
 * Per-frame FLAC encoder: takes a 16-bit stereo frame, runs per-channel
 * fixed-predictor selection plus stereo assignment selection, and
 * Rice-codes the best option into a byte-aligned FLAC frame. The raw
 * little-endian PCM of every frame is also written to the MD5 sink.
 */
internal class FrameEncoder(private val sampleRate: Int) {

    val out = BitWriter(16960)

    private val left = IntArray(4096)
    private val right = IntArray(4096)
    private val mid = IntArray(4096)
    private val side = IntArray(4096)
    private val residual = IntArray(4096)
    private val pcmBytes = ByteArray(4096 * 4)
    /**
     * Slot 0 holds left, 1 right, 2 mid and 3 side; the stereo cost table and the layout switch
     * index these slots.
     */
    private val plans = Array(4) { Plan() }
    // Widest partition order is 8 (256 partitions) — folded sums for every
    // level of the partition-order search.
    private val sums = LongArray(256)

    private class Plan {
        var kind = VERBATIM
        var bits = 0L
        var order = 0
        var partitionOrder = 0
        var wideParams = false
        // One Rice parameter per partition, so 256 = 1 shl MAX_PARTITION_ORDER.
        val params = IntArray(256)
    }

    /** Encodes one frame, returning the FLAC frame size in bytes. */
    fun encode(pcm: ShortArray, at: Int, n: Int, index: Int, md5: BufferedSink): Int {
        // n must not exceed 4096. pcm holds interleaved left/right pairs starting at `at`.
        for (i in 0 until n) {
            val l = pcm[at + 2 * i].toInt()
            val r = pcm[at + 2 * i + 1].toInt()
            left[i] = l
            right[i] = r
            mid[i] = (l + r) shr 1  // side = l - r always fits in 17 bits
            side[i] = l - r
            // Low byte first, giving 4 bytes per stereo pair for the MD5 sink.
            pcmBytes[4 * i] = l.toByte()
            pcmBytes[4 * i + 1] = (l shr 8).toByte()
            pcmBytes[4 * i + 2] = r.toByte()
            pcmBytes[4 * i + 3] = (r shr 8).toByte()
        }
        md5.write(pcmBytes, 0, 4 * n)

        // Plan each channel once; every stereo assignment reuses those
        // plans, costing it one add instead of a full plan.
        plan(left, n, 16, plans[0])
        plan(right, n, 16, plans[1])
        plan(mid, n, 16, plans[2])
        plan(side, n, 17, plans[3])
        // Candidate layouts: 0 = left/right, 1 = left/side, 2 = side/right, 3 = mid/side.
        val costs = longArrayOf(
            plans[0].bits + plans[1].bits, plans[0].bits + plans[3].bits,
            plans[3].bits + plans[1].bits, plans[2].bits + plans[3].bits,
        )
        // On a tie, minByOrNull keeps the first index, so left/right wins.
        val layout = costs.indices.minByOrNull { costs[it] }!!

        bitOut.reset()
        bitOut.write(0x3FFE, 14)             // sync code
        bitOut.write(0, 1)                   // reserved
        bitOut.write(0, 1)                   // fixed block size
        // FLAC block-size codes: 12 means 4096. 6 and 7 put n - 1 after the frame number in 8 or
        // 16 bits.
        bitOut.write(when { n == 4096 -> 12; n <= 256 -> 6; else -> 7 }, 4)
        bitOut.write(rateCode(sampleRate), 4)
        // FLAC codes 1 independent, 8 left/side, 9 side/right, 10 mid/side. For 9 the side
        // subframe must come first, which layout 2 follows.
        bitOut.write(intArrayOf(1, 8, 9, 10)[layout], 4)   // stereo assignment
        bitOut.write(4, 3)                   // 16-bit sample size
        bitOut.write(0, 1)                   // reserved
        writeUtf8(index)
        when {
            n == 4096 -> {}
            n <= 256 -> bitOut.write(n - 1, 8)
            else -> bitOut.write(n - 1, 16)
        }
        // The header is whole bytes here (32 fixed bits plus byte-sized fields), so CRC-8 covers
        // exactly the header.
        bitOut.write(crc8(bitOut.buf, 0, bitOut.pos), 8)
        when (layout) {
            0 -> { writeSubframe(left, n, 16, plans[0]); writeSubframe(right, n, 16, plans[1]) }
            1 -> { writeSubframe(left, n, 16, plans[0]); writeSubframe(side, n, 17, plans[3]) }
            2 -> { writeSubframe(side, n, 17, plans[3]); writeSubframe(right, n, 16, plans[1]) }
            else -> { writeSubframe(mid, n, 16, plans[2]); writeSubframe(side, n, 17, plans[3]) }
        }
        bitOut.alignToByte()
        // CRC-16 covers the whole padded frame, header included. The return value counts these 2
        // bytes.
        bitOut.write(crc16(bitOut.buf, 0, bitOut.pos), 16)
        return bitOut.pos
    }

    private fun plan(x: IntArray, n: Int, bps: Int, p: Plan) {
        // A constant channel is coded as its single sample value.
        if ((1 until n).all { x[it] == x[0] }) {
            p.kind = CONSTANT
            p.bits = (8 + bps).toLong()
            return
        }
        p.kind = VERBATIM
        p.bits = n.toLong() * bps + 8
        // Fixed-predictor order selection (orders 0..4) by the sum of
        // absolute residuals.
        val maxOrder = minOf(4, n - 1)
        val scores = LongArray(maxOrder + 1)
        // All orders are scored over the same samples, so their sums compare fairly.
        for (i in maxOrder until n) {
            val fs = x[i]
            val f1 = fs - x[i - 1]
            if (maxOrder >= 2) {
                val f2 = f1 - (x[i - 1] - x[i - 2])
                if (maxOrder >= 3) {
                    val f3 = f2 - (x[i - 1] - 2 * x[i - 2] + x[i - 3])
                    scores[3] += abs(f3).toLong()
                    if (maxOrder >= 4) {
                        val f4 = f3 - (x[i - 1] - 3 * x[i - 2] + 3 * x[i - 3] - x[i - 4])
                        scores[4] += abs(f4).toLong()
                    }
                }
                scores[2] += abs(f2).toLong()
            }
            scores[1] += abs(f1).toLong()
            scores[0] += abs(fs).toLong()
        }
        // Ties pick the lower order, which needs fewer warmup samples.
        val order = (0..maxOrder).minByOrNull { scores[it] }!!
        fixedResidual(x, n, order)

        // Largest partition order (<= 8) that exactly divides the frame with
        // partitions longer than the predictor order.
        var maxPo = 0
        // FLAC needs n divisible by the partition count, and the first partition must outlast the
        // warmup. Example: n = 4096 with order 2 gives maxPo 8 and part 16.
        while (maxPo < MAX_PARTITION_ORDER && n % (1 shl (maxPo + 1)) == 0 &&
            (n shr (maxPo + 1)) > order
        ) maxPo++
        val parts = 1 shl maxPo
        val part = n shr maxPo
        sums.fill(0, 0, parts)
        // The order warmup leads partition 0 without a residual, so `part`
        // itself - not the residual count - is each partition's size.
        for (s in order until n) sums[s / part] += fold(residual[s])

        // Partition order by real bit count, merging upward (folded sums make
        // each level a pairwise add); partition 0 excludes its warmup.
        var best = Long.MAX_VALUE
        var bestPo = 0
        for (po in maxPo downTo 0) {
            if (po < maxPo) {
                for (i in 0 until (1 shl po)) {
                    // Ascending i reads indices 2i and 2i+1, which are at least i, so no source is
                    // overwritten before it is used.
                    sums[i] = sums[2 * i] + sums[2 * i + 1]
                }
            }
            val sz = n shr po
            val psz = 1 shl po
            var wide = false
            var total = 0L
            for (i in 0 until psz) {
                val gsz = if (i == 0) sz - order else sz
                val k = riceParam(sums[i], gsz)
                // In 4-bit RICE a parameter of 15 is the escape code, so anything above 14 forces
                // the 5-bit RICE2 method.
                if (k > 14) wide = true
                total += riceBits(sums[i], gsz, k)
            }
            total += psz.toLong() * (if (wide) 5 else 4)
            if (total < best) { best = total; bestPo = po }
        }

        // Covers the warmup samples, the 8-bit subframe header, the 2-bit method and the 4-bit
        // partition order.
        val bits = order * bps + 8 + 2 + 4 + best
        // On a tie verbatim is kept.
        if (bits >= p.bits) return     // verbatim wins

        p.kind = FIXED
        p.order = order
        p.partitionOrder = bestPo
        p.bits = bits
        val sz = n shr bestPo
        val psz = 1 shl bestPo
        // The merge loop left only order-0 sums, so bestPo's sums are rebuilt.
        sums.fill(0, 0, psz)
        for (s in order until n) sums[s / sz] += fold(residual[s])
        p.wideParams = false
        for (i in 0 until psz) {
            val gsz = if (i == 0) sz - order else sz
            p.params[i] = riceParam(sums[i], gsz)
            if (p.params[i] > 14) p.wideParams = true
        }
    }

    private fun writeSubframe(x: IntArray, n: Int, bps: Int, p: Plan) {
        when (p.kind) {
            CONSTANT -> {
                bitOut.write(0, 8)     // CONSTANT subframe type
                bitOut.write(x[0], bps)
            }
            VERBATIM -> {
                bitOut.write(2, 8)     // VERBATIM subframe type
                for (i in 0 until n) bitOut.write(x[i], bps)
            }
            else -> {
                // 001xxx selects FIXED with the order. The shift leaves the pad bit and the
                // wasted-bits flag at zero.
                bitOut.write((8 or p.order) shl 1, 8)   // FIXED subframe type
                for (i in 0 until p.order) bitOut.write(x[i], bps)  // warmup
                // Later plan() calls overwrote the shared residual buffer.
                fixedResidual(x, n, p.order)
                bitOut.write(if (p.wideParams) 1 else 0, 2)  // coding method
                bitOut.write(p.partitionOrder, 4)
                val sz = n shr p.partitionOrder
                var s = p.order
                for (i in 0 until (1 shl p.partitionOrder)) {
                    val k = p.params[i]
                    bitOut.write(k, if (p.wideParams) 5 else 4)
                    val e = (i + 1) * sz
                    while (s < e) {
                        val u = fold(residual[s])
                        bitOut.writeZeros(u ushr k)
                        // The stop bit 1 and the k low bits go out in one write. Example: u = 13,
                        // k = 2 gives three zeros, then 1 and 01.
                        bitOut.write((1 shl k) or (u and ((1 shl k) - 1)), k + 1)
                        s++
                    }
                }
            }
        }
    }

    private fun fixedResidual(x: IntArray, n: Int, order: Int) {
        for (i in order until n) {
            residual[i] = when (order) {
                0 -> x[i]
                1 -> x[i] - x[i - 1]
                2 -> x[i] - 2 * x[i - 1] + x[i - 2]
                3 -> x[i] - 3 * x[i - 1] + 3 * x[i - 2] - x[i - 3]
                else -> x[i] - 4 * x[i - 1] + 6 * x[i - 2] - 4 * x[i - 3] + x[i - 4]
            }
        }
    }

    private fun writeUtf8(v: Int) {
        if (v < 0x80) { bitOut.write(v, 8); return }
        val extra = when {
            v < 0x800 -> 1; v < 0x10000 -> 2; v < 0x200000 -> 3; v < 0x4000000 -> 4; else -> 5
        }
        // Example: v = 0x800 gives extra 2 and bytes E0 A0 80.
        bitOut.write((0xFF00 shr (extra + 1)) and 0xFF or (v ushr (6 * extra)), 8)
        for (i in extra - 1 downTo 0) bitOut.write(0x80 or ((v ushr (6 * i)) and 0x3F), 8)
    }

    private val bitOut get() = out

    companion object {
        const val MAX_PARTITION_ORDER = 8

        const val CONSTANT = 0
        const val VERBATIM = 1
        const val FIXED = 2

        /**
         * Zigzag mapping: 0→0, -1→1, 1→2, -2→3.
         */
        fun fold(e: Int): Int = (e shl 1) xor (e shr 31)

        /** Exact Rice code length for a folded sum over `count` samples. */
        fun riceBits(sum: Long, count: Int, k: Int): Long =
            count.toLong() * (k + 1) + (sum ushr k)

        /** The Rice parameter minimising the exact code length. */
        fun riceParam(sum: Long, count: Int): Int {
            var best = Long.MAX_VALUE
            var bestK = 0
            for (k in 0..30) {
                val bits = riceBits(sum, count, k)
                if (bits < best) { best = bits; bestK = k }
            }
            return bestK
        }

        /**
         * Code 0 tells decoders to take the rate from STREAMINFO.
         */
        fun rateCode(hz: Int) = when (hz) {
            88200 -> 1; 176400 -> 2; 192000 -> 3
            8000 -> 4; 16000 -> 5; 22050 -> 6; 24000 -> 7
            32000 -> 8; 44100 -> 9; 48000 -> 10; 96000 -> 11
            else -> 0
        }
    }
}
