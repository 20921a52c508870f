/*
 * Tests CartLoader with carts built inside the test: a text cart with every data section, a ROM
 * copied from it with code placed at 0x4300, a PNG whose pixels carry that ROM, and code
 * compressed by two local encoders. The round trips compare ROM bytes and decoded code. Malformed
 * inputs must raise CartFormatException.
 */
package com.bririria.kiko.cart

import com.bririria.kiko.textCart
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CartLoaderTest {
    /**
     * Each data section holds only a few hex digits, so the first bytes of each ROM region can be
     * checked directly.
     */
    private val text = textCart(
        "log('hi')",
        "__gfx__\n0123\n__gff__\n0102\n__map__\n0a0b\n__sfx__\n010203040c355\n__music__\n01 41424344\n",
    )

    /** The text cart's ROM with its code stored plainly at 0x4300, as a ROM image holds it. */
    private fun rom(code: ByteArray = "log('hi')\n".encodeToByteArray()): ByteArray =
        CartLoader.load(text.encodeToByteArray()).rom.copyOf().also { code.copyInto(it, 0x4300) }

    /** A 160x205 cart picture: each pixel carries a ROM byte in the low two bits of its channels. */
    private fun png(rom: ByteArray, width: Int = 160, height: Int = 205): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        for (i in 0 until width * height) {
            // Pixels past the end of the ROM carry 0.
            val b = if (i < rom.size) rom[i].toInt() and 0xff else 0
            // Each byte splits into four 2-bit pieces, highest first, into alpha, red, green and
            // blue; the channels' upper bits are fixed. Byte 0xe4 gives pieces 3, 2, 1 and 0.
            val argb = (0xfc or (b shr 6 and 3) shl 24) or (0x40 or (b shr 4 and 3) shl 16) or (0x80 or (b shr 2 and 3) shl 8) or (0x20 or (b and 3))
            image.setRGB(i % width, i / width, argb)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun `a text cart's sections land where the loader puts them`() {
        val cart = CartLoader.load(text.encodeToByteArray())
        val rom = cart.rom
        // The gfx row "0123" packs two pixels per byte with the left pixel in the low nibble,
        // giving 0x10 and 0x32.
        assertEquals(listOf(0x10, 0x32), listOf(rom[0], rom[1]).map { it.toInt() and 0xff })
        // gff bytes land at 0x3000 and map bytes at 0x2000, each read as plain hex pairs.
        assertEquals(listOf(1, 2), listOf(rom[0x3000], rom[0x3001]).map { it.toInt() })
        assertEquals(listOf(10, 11), listOf(rom[0x2000], rom[0x2001]).map { it.toInt() })
        // sfx 0: note 0 has pitch 12, wave 3, volume 5, effect 5; the header follows the notes.
        assertEquals(listOf(0xcc, 0x5a, 1, 2, 3, 4), listOf(0x3200, 0x3201, 0x3240, 0x3241, 0x3242, 0x3243).map { rom[it].toInt() and 0xff })
        // music 0: the flag bit of channel 0 is bit 7 of its byte.
        assertEquals(listOf(0xc1, 0x42, 0x43, 0x44), (0x3100..0x3103).map { rom[it].toInt() and 0xff })
        // The code keeps the newline that textCart appends.
        assertEquals("log('hi')\n", cart.code)
    }

    @Test
    fun `a cart picture and a raw ROM load the same ROM and code`() {
        val rom = rom()
        // rom + 0 is one byte longer, and a raw ROM with a trailing byte must still load.
        for (bytes in listOf(png(rom), rom, rom + 0)) {
            val cart = CartLoader.load(bytes)
            assertContentEquals(rom, cart.rom)
            assertEquals("log('hi')\n", cart.code)
        }
        assertTrue(CartLoader.isCart(png(rom)))
        // The first 24 bytes of the picture are enough for hasCartShape.
        assertTrue(CartLoader.hasCartShape(png(rom).copyOf(24)))
        // The swapped dimensions hold the same pixels but are still rejected.
        assertFalse(CartLoader.isCart(png(rom, 205, 160)), "another shape")
        // isCart also compiles the code, so a picture holding "if if" is not a cart.
        assertFalse(CartLoader.isCart(png(rom("if if".encodeToByteArray()))), "code that does not compile")
        assertFalse(CartLoader.isCart(rom), "a raw ROM has no picture")
    }

    @Test
    fun `compressed code is read in both formats`() {
        // Repeats produce back-references, and é is not in the older table, so it takes the
        // raw-byte path.
        val code = "a=1 b=\"x\" a=1 b=\"x\" -- \u00e9"
        assertEquals(code, CartLoader.fromRom(rom(oldFormat(code))).code)
        assertEquals(code, CartLoader.fromRom(rom(pxa(code))).code)
    }

    @Test
    fun `bytes that are no cart give a format error`() {
        assertFailsWith<CartFormatException> { CartLoader.load(byteArrayOf(1, 2, 3)) }
        // A picture cut to 200 bytes.
        assertFailsWith<CartFormatException> { CartLoader.load(png(rom()).copyOf(200)) }
        // A back-reference before any output.
        assertFailsWith<CartFormatException> { CartLoader.load(rom(byteArrayOf(0x3a, 0x63, 0x3a, 0, 0, 5, 0, 0, 60, 0x11))) }
        // A 64x64 picture has the wrong shape.
        assertFailsWith<CartFormatException> { CartLoader.load(png(rom(), 64, 64)) }
    }

    /** The older format: codes 1..59 from a table, 0 and a raw byte, or a back-reference. */
    private fun oldFormat(text: String): ByteArray {
        val table = "\n 0123456789abcdefghijklmnopqrstuvwxyz!#%(){}[]<>+=/*:;.,~_"
        // Four fixed bytes, then the decoded length with the high byte first, then two zero bytes.
        val out = mutableListOf(0x3a, 0x63, 0x3a, 0, text.length shr 8, text.length and 0xff, 0, 0)
        var i = 0
        while (i < text.length) {
            // The smallest offset at which the next three characters repeat.
            val offset = (1..i).firstOrNull { i + 3 <= text.length && text.regionMatches(i - it, text, i, 3) }
            if (offset != null) {
                var n = 3
                // Extends the match to at most 17 characters.
                while (n < 17 && i + n < text.length && text[i - offset + n] == text[i + n]) n++
                out += listOf(60 + offset / 16, ((n - 2) shl 4) or (offset and 15))
                // A reference is two bytes: 60 plus offset / 16, then (length - 2) in the high
                // nibble and offset mod 16 in the low nibble; offset 20 and length 5 give 61 and
                // 0x34.
                i += n
            } else {
                val code = table.indexOf(text[i])
                // A table character is coded as its index + 1, so newline is 1; any other
                // character becomes 0 followed by its char code.
                out += if (code >= 0) listOf(code + 1) else listOf(0, text[i].code)
                i++
            }
        }
        return ByteArray(out.size) { out[it].toByte() }
    }

    /** The newer format: a bit stream of move-to-front literals and back-references. */
    private fun pxa(text: String): ByteArray {
        // Bits are stored low bit first.
        val bits = ArrayList<Int>()
        fun put(value: Int, n: Int) = repeat(n) { bits += (value shr it) and 1 }
        // Move-to-front list of byte values, starting in identity order.
        val mtf = MutableList(256) { it }
        var i = 0
        while (i < text.length) {
            // Offsets are capped at 32 so that offset - 1 fits in five bits.
            val offset = (1..minOf(i, 32)).firstOrNull { i + 3 <= text.length && text.regionMatches(i - it, text, i, 3) }
            if (offset != null) {
                var n = 3
                // Lengths of 3 to 9 fit the three-bit field as n - 3.
                while (n < 9 && i + n < text.length && text[i - offset + n] == text[i + n]) n++
                put(0b110, 3)
                // A reference starts with 0b110 written low bit first, so its first bit is 0, then
                // offset - 1 in five bits and n - 3 in three.
                put(offset - 1, 5)
                put(n - 3, 3)
                i += n
                continue
            }
            val c = text[i++].code
            val index = mtf.indexOf(c)
            var unary = 0
            // Bucket u covers indices from ((2^u) - 1) * 16 to ((2^(u+1)) - 1) * 16 - 1, so index
            // 20 falls in bucket 1, which covers 16 to 47.
            while (index >= ((1 shl (unary + 1)) - 1) shl 4) unary++
            put((1 shl (unary + 1)) - 1, unary + 2)
            // The prefix is u + 1 ones then a zero, then the position within the bucket in 4 + u
            // bits; index 20 writes 1, 1, 0 and then 4 in five bits.
            put(index - (((1 shl unary) - 1) shl 4), 4 + unary)
            // The value moves to the front, so the same character repeated next is coded as index
            // 0.
            mtf.add(0, mtf.removeAt(index))
        }
        // Four fixed bytes, then the decoded length with the high byte first, then two zero bytes.
        val header = listOf(0, 0x70, 0x78, 0x61, text.length shr 8, text.length and 0xff, 0, 0)
        // Packs the bits low bit first into the bytes after the header, padding the last byte with
        // zeros.
        return ByteArray(8 + (bits.size + 7) / 8) { b ->
            if (b < 8) header[b].toByte() else (0 until 8).sumOf { k -> (bits.getOrElse((b - 8) * 8 + k) { 0 }) shl k }.toByte()
        }
    }
}
