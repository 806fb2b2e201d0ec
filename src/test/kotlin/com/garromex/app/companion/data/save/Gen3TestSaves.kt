package com.garromex.app.companion.data.save

/** FireRed saves and box records made by the tests. */
internal object Gen3TestSaves {
    private val f = Gen3SaveFormat.FIRERED_LEAFGREEN

    /** A save of [format] whose slot 0 holds all 14 sectors, blank but for what [sector0] writes in the first, under save counter 1. */
    fun blankSave(format: Gen3SaveFormat = f, sector0: (ByteArray) -> Unit = {}): ByteArray = ByteArray(Gen3SaveFile.MIN_SIZE).also { b ->
        sector0(b)
        for (id in 0 until Gen3SaveFile.SECTORS_PER_SLOT) {
            val base = id * Gen3SaveFile.SECTOR
            putU16(b, base + Gen3SaveFile.ID_OFF, id)
            putU16(b, base + Gen3SaveFile.CHECKSUM_OFF, Gen3SaveFile.checksum(b, base, format.chunkSize(id)))
            putU32(b, base + Gen3SaveFile.SIGNATURE_OFF, Gen3SaveFile.SIGNATURE)
            putU32(b, base + Gen3SaveFile.COUNTER_OFF, 1)
        }
    }

    fun open(bytes: ByteArray) = Gen3SaveEditor((Gen3SaveFile.parse(bytes, f) as Gen3SaveFile.Parsed.Ok).save)

    /** An 80-byte box record of [species]; personality and OT id are equal, so the data isn't xored. */
    fun record(species: Int): ByteArray = ByteArray(80).also { r ->
        putU32(r, 0, 24); putU32(r, 4, 24)   // personality 24: the blocks stay in stored order
        for (i in 8 until 18) r[i] = 0xFF.toByte()
        r[18] = 2                            // English
        putU16(r, 32, species)
        putU32(r, 36, 1000)
        putU16(r, 28, (0 until 24).sumOf { u16(r, 32 + it * 2) } and 0xFFFF)
    }
}
