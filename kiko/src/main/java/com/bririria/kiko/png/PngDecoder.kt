/*
 * Decodes an 8-bit, non-interlaced PNG held in memory into row-major ARGB ints. decode walks the
 * chunk list, keeping the header fields and palette and concatenating IDAT payloads in order. It
 * then inflates them, capped at one filter byte plus one row of samples per row. unfilter undoes
 * each row's filter against the row above, and a final loop widens each pixel's samples into one
 * ARGB int. Size and format checks throw Unsupported, and Inflate.Corrupt from decompression
 * passes through to the caller.
 */
package com.bririria.kiko.png

import kotlin.math.abs

/**
 * Dependency-free PNG decoder producing packed ARGB pixels.
 *
 * Supports 8-bit greyscale, truecolour, greyscale-alpha, truecolour-alpha and
 * palette images, plus every per-row filter. Other bit depths, Adam7
 * interlacing and images larger than 1024x1024 fail with [Unsupported].
 */
internal object PngDecoder {
    class Unsupported(message: String) : Exception(message)

    /**
     * argb holds width*height pixels row by row, with pixel (x, y) at y*width + x.
     */
    class Image(val width: Int, val height: Int, val argb: IntArray)

    private val SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /**
     * Only the eight signature bytes at the start are compared.
     */
    fun isPng(bytes: ByteArray): Boolean = bytes.size >= 8 && SIGNATURE.indices.all { bytes[it] == SIGNATURE[it] }

    fun decode(bytes: ByteArray): Image {
        if (!isPng(bytes)) throw Unsupported("not a PNG")

        var width = 0
        var height = 0
        var colorType = -1
        var palette = IntArray(0)
        var idat = ArrayList<ByteArray>()

        var pos = 8
        // Each chunk is a 4-byte big-endian length, a 4-byte type, its data and a CRC. Lengths
        // that int32 returns as negative, or that run past the buffer, are rejected before the
        // data is read. Without IEND, the loop stops once fewer than 8 bytes remain.
        while (pos + 8 <= bytes.size) {
            val length = int32(bytes, pos)
            val type = bytes.decodeToString(pos + 4, pos + 8)
            val dataStart = pos + 8
            if (length < 0 || length > bytes.size - dataStart) {
                throw Unsupported("truncated chunk $type")
            }
            when (type) {
                "IHDR" -> {
                    // Width and height are big-endian at data offsets 0 and 4, with bit depth at
                    // 8, colour type at 9 and interlace method at 12.
                    width = int32(bytes, dataStart)
                    height = int32(bytes, dataStart + 4)
                    val bitDepth = bytes[dataStart + 8].toInt()
                    colorType = bytes[dataStart + 9].toInt()
                    val interlace = bytes[dataStart + 12].toInt()
                    if (bitDepth != 8) throw Unsupported("bit depth $bitDepth")
                    if (interlace != 0) throw Unsupported("interlaced")
                    if (colorType !in intArrayOf(0, 2, 3, 4, 6)) throw Unsupported("color type $colorType")
                }
                "PLTE" -> {
                    // Each entry is three bytes of red, green and blue, packed as opaque ARGB. A
                    // trailing partial entry is dropped by the integer division.
                    val n = length / 3
                    palette =
                        IntArray(n) { i ->
                            val o = dataStart + i * 3
                            0xff000000.toInt() or
                                ((bytes[o].toInt() and 0xff) shl 16) or
                                ((bytes[o + 1].toInt() and 0xff) shl 8) or
                                (bytes[o + 2].toInt() and 0xff)
                        }
                }
                "IDAT" -> idat.add(bytes.copyOfRange(dataStart, dataStart + length))
                "IEND" -> break
            }
            // Skip the chunk data and its trailing 4-byte CRC.
            pos = dataStart + length + 4
        }

        // Also rejects a file with no IHDR, which leaves width and height at 0, and sizes of 2^31
        // or more, which int32 returns as negative.
        if (width <= 0 || height <= 0 || width > 1024 || height > 1024) {
            throw Unsupported("size ${width}x$height")
        }

        val compressed = ByteArray(idat.sumOf { it.size })
        var at = 0
        for (chunk in idat) {
            chunk.copyInto(compressed, at)
            at += chunk.size
        }
        // Samples per pixel; a palette pixel is a single index byte.
        val channels =
            when (colorType) {
                0, 3 -> 1
                2 -> 3
                4 -> 2
                else -> 4
            }
        val stride = width * channels
        // Each row inflates to a filter-type byte plus stride bytes. For width 100 RGBA and height
        // 50, that is 50 * 401 = 20050, which serves as both the cap and the required minimum.
        val raw = Inflate.zlib(compressed, maxOutput = height * (stride + 1))
        if (raw.size < height * (stride + 1)) throw Unsupported("image data too short")
        val pixels = unfilter(raw, width, height, channels)

        // pixels is tightly packed, so pixel i starts at i*channels. Greyscale is copied into all
        // three colour bytes, and for greyscale-alpha the second sample is alpha. A palette index
        // beyond the palette yields 0, a fully transparent black pixel.
        val out = IntArray(width * height)
        for (i in out.indices) {
            val o = i * channels
            out[i] =
                when (colorType) {
                    0 ->
                        0xff000000.toInt() or (channel(pixels, o, 0) shl 16) or
                            (channel(pixels, o, 0) shl 8) or channel(pixels, o, 0)
                    2 ->
                        0xff000000.toInt() or (channel(pixels, o, 0) shl 16) or
                            (channel(pixels, o, 1) shl 8) or channel(pixels, o, 2)
                    3 -> palette.getOrElse(channel(pixels, o, 0)) { 0 }
                    4 ->
                        (channel(pixels, o, 1) shl 24) or (channel(pixels, o, 0) shl 16) or
                            (channel(pixels, o, 0) shl 8) or channel(pixels, o, 0)
                    else ->
                        (channel(pixels, o, 3) shl 24) or (channel(pixels, o, 0) shl 16) or
                            (channel(pixels, o, 1) shl 8) or channel(pixels, o, 2)
                }
        }
        return Image(width, height, out)
    }

    /**
     * Rebuilds each row from its filtered bytes. a, b and c are the reconstructed bytes to the
     * left (bpp bytes back), above, and above-left, taken as 0 past the image edge. Sums wrap
     * modulo 256 through toByte, and averaging floors: a 200 and b 101 give 150, so a filtered 10
     * becomes 160.
     */
    private fun unfilter(
        raw: ByteArray,
        width: Int,
        height: Int,
        bpp: Int,
    ): ByteArray {
        val stride = width * bpp
        val out = ByteArray(stride * height)
        for (y in 0 until height) {
            val filter = raw[y * (stride + 1)].toInt()
            val src = y * (stride + 1) + 1
            val row = y * stride
            val prev = row - stride
            for (x in 0 until stride) {
                val v = raw[src + x].toInt() and 0xff
                val a = if (x >= bpp) out[row + x - bpp].toInt() and 0xff else 0
                val b = if (y > 0) out[prev + x].toInt() and 0xff else 0
                val c = if (x >= bpp && y > 0) out[prev + x - bpp].toInt() and 0xff else 0
                val predicted =
                    when (filter) {
                        0 -> 0
                        1 -> a
                        2 -> b
                        3 -> (a + b) / 2
                        4 -> paeth(a, b, c)
                        else -> throw Unsupported("filter $filter")
                    }
                out[row + x] = (v + predicted).toByte()
            }
        }
        return out
    }

    /**
     * Picks whichever neighbour is closest to a + b - c, preferring a, then b, then c on ties. For
     * a 10, b 20, c 15: p is 15 and the distances are 5, 5 and 0, so c wins.
     */
    private fun paeth(
        a: Int,
        b: Int,
        c: Int,
    ): Int {
        val p = a + b - c
        val pa = abs(p - a)
        val pb = abs(p - b)
        val pc = abs(p - c)
        return if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
    }

    /**
     * Reads a big-endian 32-bit value; values of 2^31 or more come back negative.
     */
    private fun int32(
        b: ByteArray,
        o: Int,
    ): Int =
        ((b[o].toInt() and 0xff) shl 24) or
            ((b[o + 1].toInt() and 0xff) shl 16) or
            ((b[o + 2].toInt() and 0xff) shl 8) or
            (b[o + 3].toInt() and 0xff)

    /**
     * Returns sample k of the pixel starting at o, as 0..255.
     */
    private fun channel(
        pixels: ByteArray,
        o: Int,
        k: Int,
    ): Int = pixels[o + k].toInt() and 0xff
}
