package com.garromex.app.companion.data.save

import java.io.ByteArrayOutputStream

/**
 * DS carts and saves made by the tests: a HeartGold cart (IPKE) and a Black cart (IRBO) whose file
 * systems hold the archives NdsArt's save tables read (empty: no names, no personal records), a
 * HeartGold save with mons in box 1 and a Black save, both written through the save layer's own
 * writers and with the National Pokédex open.
 */
internal object DsTestSaves {
    fun heartGold(): ByteArray = cart("IPKE", listOf("a/0/2/7" to narc(751)) +
        listOf("a/0/0/2", "a/0/3/3", "a/0/3/4", "a/0/1/1", "a/0/1/7").map { it to narc(0) })

    fun black(): ByteArray = cart("IRBO", listOf("a/0/0/2" to narc(204), "a/0/1/6" to narc(0)))

    /** A HeartGold save whose box 1 holds [species] from slot 1 on. */
    fun heartGoldSave(species: List<Int>): ByteArray {
        val l = Gen4Layout.HGSS
        val image = ByteArray(Gen4SaveFile.SIZE)
        footer(image, 0, l.generalSize, 0)
        footer(image, l.pcOff, l.pcSize, 1)
        val blank = (Gen4SaveFile.parse(image) as Gen4SaveFile.Parsed.Ok).save
        val general = blank.general.copyOf().also { it[l.dex + l.dexNational] = 1 }
        val pc = blank.pc.copyOf()
        species.forEachIndexed { i, s ->
            val record = ByteArray(128).also { putU16(it, 0, s); putU32(it, 4, 12345); putU32(it, 8, 1000); it[0x0F] = 2 }
            Gen4BoxMon.build(i + 1L, record).copyInto(pc, Gen4SaveData.recordOff(BoxSlot(0, i), l))
        }
        return blank.withBlocks(general, pc)
    }

    /** An empty Black save. */
    fun blackSave(): ByteArray {
        val l = Gen5Layout.BW
        val image = ByteArray(Gen5Layout.FILE_SIZE)
        putU32(image, l.footerMagic, Gen5Layout.MAGIC)
        putU32(image, l.dex, Gen5Layout.DEX_MAGIC)
        putU16(image, l.checksumsCrc, Gen4SaveFile.crc16(image, l.checksums, l.checksumsLen))
        val blank = (Gen5SaveFile.parse(image) as Gen5SaveFile.Parsed.Ok).save
        return blank.withData(blank.data.also { it[l.dex + 4] = 1 })
    }

    /** An HGSS block footer (counter 1) at the end of the block at [off]. */
    private fun footer(b: ByteArray, off: Int, size: Int, id: Int) {
        val f = off + size - 16
        putU32(b, f, 1)
        putU32(b, f + 4, size.toLong())
        putU32(b, f + 8, Gen4SaveFile.SIGNATURE)
        putU16(b, f + 12, id)
        putU16(b, f + 14, Gen4SaveFile.crc16(b, off, size - 16))
    }

    private fun le(out: ByteArrayOutputStream, v: Long, n: Int) { for (i in 0 until n) out.write((v shr (8 * i)).toInt() and 0xFF) }

    /** A NARC of [count] empty members. */
    private fun narc(count: Int): ByteArray = ByteArrayOutputStream().apply {
        write("NARC".toByteArray()); le(this, 0, 8); le(this, 16, 2); le(this, 0, 2)
        write("BTAF".toByteArray()); le(this, 12L + count * 8, 4); le(this, count.toLong(), 4)
        repeat(count) { le(this, 0, 8) }
        write("BTNF".toByteArray()); le(this, 8, 4)
        write("GMIF".toByteArray()); le(this, 8, 4)
    }.toByteArray()

    /** A cart image: header (game [code], revision 0, the DS tag), file name table, allocation table, then [files]. */
    private fun cart(code: String, files: List<Pair<String, ByteArray>>): ByteArray {
        val parent = { p: String -> p.substringBeforeLast('/', "") }
        val dirs = mutableListOf("")
        for ((p, _) in files) {
            var d = parent(p)
            val chain = ArrayList<String>()
            while (d.isNotEmpty()) { chain.add(0, d); d = parent(d) }
            chain.filterTo(dirs) { it !in dirs }
        }
        val order = dirs.flatMap { d -> files.filter { parent(it.first) == d } }
        val subs = dirs.map { d ->
            ByteArrayOutputStream().apply {
                files.filter { parent(it.first) == d }.forEach { (p, _) -> val n = p.substringAfterLast('/'); write(n.length); write(n.toByteArray()) }
                dirs.withIndex().filter { (i, c) -> i > 0 && parent(c) == d }.forEach { (i, c) ->
                    val n = c.substringAfterLast('/'); write(0x80 or n.length); write(n.toByteArray()); le(this, 0xF000L or i.toLong(), 2)
                }
                write(0)
            }.toByteArray()
        }
        val fnt = ByteArrayOutputStream()
        var at = dirs.size * 8L
        dirs.forEachIndexed { i, d ->
            le(fnt, at, 4); at += subs[i].size
            le(fnt, order.indexOfFirst { parent(it.first) == d }.coerceAtLeast(0).toLong(), 2)
            le(fnt, if (i == 0) dirs.size.toLong() else 0xF000L or dirs.indexOf(parent(d)).toLong(), 2)
        }
        subs.forEach { fnt.write(it) }
        val fntBytes = fnt.toByteArray()
        val header = ByteArray(512)
        code.toByteArray().copyInto(header, 0x0C)
        header[0x15C] = 0x56; header[0x15D] = 0xCF.toByte()
        val fatAt = 512 + fntBytes.size
        putU32(header, 0x40, 512); putU32(header, 0x44, fntBytes.size.toLong())
        putU32(header, 0x48, fatAt.toLong()); putU32(header, 0x4C, order.size * 8L)
        val image = ByteArrayOutputStream().apply { write(header); write(fntBytes) }
        var data = fatAt + order.size * 8L
        for ((_, b) in order) { le(image, data, 4); le(image, data + b.size, 4); data += b.size }
        order.forEach { image.write(it.second) }
        return image.toByteArray()
    }
}
