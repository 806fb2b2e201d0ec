package com.garromex.app.companion.data

import okio.Path

/**
 * GBA trainer card (the styles that are neither Gen 1 nor Gen 2): reads the card's art bundle
 * (trainer_card.bin under the ROM art folder: [parse], [load], [cached]), draws the card for a
 * [TrainerCardInfo] ([render]) and finds the card inside the drawn picture ([cardBounds]).
 *
 * The bundle holds "PDC3" and a version byte, then the picture size (two little-endian 16-bit
 * words) and three faces of that size as little-endian ARGB words (front, front with the eyes
 * shut, back), the 8x8 1bpp font of the cart's 256 character codes, the ink as an ARGB word, and
 * the places (x, y as 16-bit words) of the trainer picture, the name, the ID, the money and the
 * play time on the front and of the badge count on the back.
 */
object TrainerCardArt {

    /** A card's art as its bundle gives it. */
    class Art(
        val width: Int,
        val height: Int,
        val front: IntArray,
        val frontBlink: IntArray,
        val back: IntArray,
        val font: ByteArray,
        val ink: Int,
        /** x, y pairs: trainer picture, name, ID, money, play time, badges. */
        val places: IntArray,
        override val style: CardStyle,
    ) : CardArt

    private const val MAGIC = 0x50444333  // "PDC3"
    private const val VERSION = 1
    private const val PLACES = 6
    private const val PIC = 64

    // The cart's character codes: digits start at 0xA1, the colon is 0xF0, 0xFF ends a name.
    private const val DIGIT0 = 0xA1
    private const val COLON = 0xF0
    private const val EOS = 0xFF

    private val loaded = HashMap<CardStyle, Art>()
    private val loadedLock = Any()    // guards loaded

    fun cached(style: CardStyle): Art? = synchronized(loadedLock) { loaded[style] }

    fun path(style: CardStyle): String = "gba/${style.name.lowercase()}/trainer_card.bin"

    /** Load the card from its bundle; null while it is not there or is malformed. */
    fun load(dir: Path, style: CardStyle): Art? {
        val f = dir.resolve(path(style))
        if (!f.isFile) return null
        val art = parse(f.readBytes(), style) ?: return null
        synchronized(loadedLock) { loaded[style] = art }
        return art
    }

    /** Parse a bundle; null if it is malformed. */
    fun parse(b: ByteArray, style: CardStyle): Art? = try {
        var o = 0
        fun u8() = b[o++].toInt() and 0xFF
        fun u16() = u8() or (u8() shl 8)
        fun u32() = u16() or (u16() shl 16)
        if (((u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()) != MAGIC || u8() != VERSION) null
        else {
            val w = u16(); val h = u16()
            val faces = Array(3) { IntArray(w * h) { u32() } }
            val font = b.copyOfRange(o, o + 256 * 8).also { o += it.size }
            val ink = u32()
            val places = IntArray(PLACES * 2) { u16() }
            Art(w, h, faces[0], faces[1], faces[2], font, ink, places, style)
        }
    } catch (e: IndexOutOfBoundsException) { null }

    /**
     * Draws one face of the card: the front (with the eyes shut when [blink]) with the name, ID,
     * money and play time and, from [lookPic] (a 64x64 4bpp picture and its sixteen RGB15
     * colours), the worn look's trainer; or the back with the badge count. At [night] the card is
     * drawn at a third of its brightness.
     */
    fun render(art: Art, card: TrainerCardInfo, flipped: Boolean, blink: Boolean, night: Boolean,
               lookPic: Pair<ByteArray, ByteArray>?): RomArt.Image {
        val image = RomArt.Image(art.width, art.height, (if (flipped) art.back else if (blink) art.frontBlink else art.front).copyOf())
        fun at(i: Int) = art.places[i * 2] to art.places[i * 2 + 1]
        fun text(i: Int, codes: List<Int>) {
            val (x0, y0) = at(i)
            codes.takeWhile { it != EOS }.forEachIndexed { n, c ->
                for (y in 0 until 8) for (x in 0 until 8) {
                    val px = x0 + n * 8 + x; val py = y0 + y
                    val lit = (art.font[(c and 0xFF) * 8 + y].toInt() shr (7 - x)) and 1 != 0
                    if (lit && px in 0 until art.width && py in 0 until art.height) image.argb[py * art.width + px] = art.ink
                }
            }
        }
        fun digits(n: Long, width: Int = 0) = n.toString().padStart(width, '0').map { DIGIT0 + (it - '0') }
        if (flipped) {
            text(5, digits(Integer.bitCount(card.badges).toLong()))
        } else {
            lookPic?.let { (pic, pal) -> drawPic(image, at(0), pic, pal) }
            text(1, card.name)
            text(2, digits(card.trainerId.toLong(), 5))
            text(3, digits(card.money))
            text(4, digits(card.hours.toLong()) + COLON + digits(card.minutes.toLong(), 2))
        }
        if (night) for (i in image.argb.indices) {
            val c = image.argb[i]
            image.argb[i] = (c and 0xFF000000.toInt()) or ((c shr 16 and 0xFF) / 3 shl 16) or ((c shr 8 and 0xFF) / 3 shl 8) or ((c and 0xFF) / 3)
        }
        return image
    }

    // A 4bpp picture in 8x8 tiles, row by row, low nibble first; colour 0 is clear.
    private fun drawPic(image: RomArt.Image, at: Pair<Int, Int>, pic: ByteArray, pal: ByteArray) {
        for (y in 0 until PIC) for (x in 0 until PIC) {
            val tile = (y / 8) * (PIC / 8) + x / 8
            val byte = pic[tile * 32 + (y % 8) * 4 + (x % 8) / 2].toInt()
            val index = if (x % 2 == 0) byte and 0xF else byte shr 4 and 0xF
            if (index == 0) continue
            val c = (pal[index * 2].toInt() and 0xFF) or ((pal[index * 2 + 1].toInt() and 0xFF) shl 8)
            fun ch(shift: Int) = ((c shr shift) and 0x1F).let { (it shl 3) or (it shr 2) }
            val px = at.first + x; val py = at.second + y
            if (px in 0 until image.width && py in 0 until image.height)
                image.argb[py * image.width + px] = (0xFF shl 24) or (ch(0) shl 16) or (ch(5) shl 8) or ch(10)
        }
    }

    /** The card's box in [image] (x0, y0, x1, y1, ends exclusive): the pixels that are not clear. */
    fun cardBounds(image: RomArt.Image): IntArray {
        var x0 = image.width; var y0 = image.height; var x1 = 0; var y1 = 0
        for (y in 0 until image.height) for (x in 0 until image.width) {
            if (image.argb[y * image.width + x] ushr 24 == 0) continue
            x0 = minOf(x0, x); y0 = minOf(y0, y); x1 = maxOf(x1, x + 1); y1 = maxOf(y1, y + 1)
        }
        return if (x1 == 0) intArrayOf(0, 0, image.width, image.height) else intArrayOf(x0, y0, x1, y1)
    }
}
