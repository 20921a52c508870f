/*
 * Decompresses a zlib-wrapped DEFLATE stream into a byte array whose size the caller caps. zlib
 * checks the two header bytes and hands off to raw. raw loops over blocks read through one shared
 * BitReader and writes every decoded byte into one Output, stopping after the block flagged as
 * last. Stored blocks are copied byte-aligned. Compressed blocks go through block, using either
 * the prebuilt fixed Huffman tables or tables that dynamicTables reads from the stream just before
 * that block. Each malformation the code detects throws Corrupt.
 */
package com.bririria.kiko.png

/**
 * Minimal DEFLATE (RFC 1951) + zlib (RFC 1950) decompressor, used for PNG's
 * IDAT zlib stream. Handles stored, fixed Huffman and dynamic Huffman blocks.
 *
 * Output is capped so a malformed stream cannot balloon into an out-of-memory.
 */
internal object Inflate {
    /**
     * Thrown for each malformed or unsupported input the decoder detects, including output that
     * would exceed the cap.
     */
    class Corrupt(message: String) : Exception(message)

    /** Decompress a zlib stream, bailing out past [maxOutput] bytes. */
    fun zlib(data: ByteArray, maxOutput: Int): ByteArray {
        if (data.size < 2) throw Corrupt("truncated zlib header")
        val cmf = data[0].toInt() and 0xff
        val flg = data[1].toInt() and 0xff
        /**
         * The low nibble of the first byte is the compression method, which must be 8. Bit 5 of
         * the second byte flags a preset dictionary, which cannot be supplied here.
         */
        if (cmf and 0x0f != 8) throw Corrupt("not deflate")
        if (flg and 0x20 != 0) throw Corrupt("preset dictionary not supported")
        return raw(data, start = 2, maxOutput = maxOutput)
    }

    /**
     * Decodes blocks from byte offset start until one has its final-block bit set; bytes after
     * that block are ignored. Each block header is one bit for the last flag, then two bits for
     * the type: 0 is stored, 1 is fixed Huffman, 2 is dynamic Huffman, and 3 is rejected.
     */
    fun raw(
        data: ByteArray,
        start: Int,
        maxOutput: Int,
    ): ByteArray {
        val r = BitReader(data, start)
        val out = Output(maxOutput)
        do {
            val last = r.bits(1) == 1
            when (r.bits(2)) {
                0 -> stored(r, out)
                1 -> block(r, out, FIXED_LITERALS, FIXED_DISTANCES)
                2 -> {
                    val (lit, dist) = dynamicTables(r)
                    block(r, out, lit, dist)
                }
                else -> throw Corrupt("bad block type")
            }
        } while (!last)
        return out.toByteArray()
    }

    /**
     * Growable byte buffer that refuses to pass max bytes. Capacity doubles but is clamped to max,
     * so with max 200000 it grows 65536, 131072, 200000, and the put after the 200000th byte
     * throws. buf is readable so that back-references can copy earlier output in place.
     */
    private class Output(private val max: Int) {
        var buf = ByteArray(minOf(65536, max))
            private set
        var size = 0
            private set

        fun put(b: Int) {
            if (size == buf.size) {
                if (size >= max) throw Corrupt("inflates past $max bytes")
                // Doubling is done in Long so that a large buffer cannot overflow Int before it is
                // clamped to max.
                buf = buf.copyOf(minOf(buf.size.toLong() * 2, max.toLong()).toInt())
            }
            buf[size++] = b.toByte()
        }

        fun toByteArray() = buf.copyOf(size)
    }

    /** Reads bits least-significant first, as DEFLATE requires. */
    private class BitReader(val data: ByteArray, var pos: Int) {
        private var bitBuf = 0
        private var bitCount = 0

        /**
         * Returns the next n bits, with the first bit read in bit 0. Whole bytes are loaded only
         * while fewer than n bits are buffered, so afterwards fewer than 8 bits remain. With n at
         * most 13 in this object, the buffer never holds more than 20 bits.
         */
        fun bits(n: Int): Int {
            while (bitCount < n) {
                if (pos >= data.size) throw Corrupt("unexpected end of data")
                bitBuf = bitBuf or ((data[pos++].toInt() and 0xff) shl bitCount)
                bitCount += 8
            }
            val v = bitBuf and ((1 shl n) - 1)
            bitBuf = bitBuf ushr n
            bitCount -= n
            return v
        }

        /**
         * The fewer than 8 buffered bits all come from the byte before pos, so dropping them
         * leaves pos on the next whole byte, which is where stored-block data begins.
         */
        fun alignToByte() {
            bitBuf = 0
            bitCount = 0
        }
    }

    /** Canonical Huffman decoder built from code lengths. */
    private class Huffman(lengths: IntArray) {
        private val counts = IntArray(16)
        private val symbols = IntArray(lengths.size)

        /**
         * counts[l] is how many symbols have code length l, with zero-length symbols then dropped.
         * offsets[l] is where length-l symbols start in symbols, so symbols ends up sorted by code
         * length and, within one length, by symbol value, which is canonical order. Lengths above
         * 15 would index past counts.
         */
        init {
            for (l in lengths) counts[l]++
            counts[0] = 0
            val offsets = IntArray(16)
            for (i in 1..14) offsets[i + 1] = offsets[i] + counts[i]
            for (s in lengths.indices) if (lengths[s] != 0) symbols[offsets[lengths[s]]++] = s
        }

        /**
         * Reads one bit at a time. code holds the bits read so far, first is the first canonical
         * code of the current length, and index is where that length's run starts in symbols. For
         * lengths 2,1,3,3 on symbols 0..3, reading 1 then 0 misses at length 1; at length 2, code
         * 2 is below first 2 plus count 1, so it returns symbols[1], which is symbol 0.
         */
        fun decode(r: BitReader): Int {
            var code = 0
            var first = 0
            var index = 0
            for (len in 1..15) {
                code = code or r.bits(1)
                val count = counts[len]
                if (code - count < first) return symbols[index + (code - first)]
                index += count
                first += count
                first = first shl 1
                code = code shl 1
            }
            throw Corrupt("bad huffman code")
        }
    }

    /**
     * After alignment, the block begins with a two-byte little-endian length inside four header
     * bytes. That many raw bytes follow and are copied one at a time through Output, so the cap
     * still applies.
     */
    private fun stored(
        r: BitReader,
        out: Output,
    ) {
        r.alignToByte()
        val d = r.data
        if (r.pos + 4 > d.size) throw Corrupt("truncated stored block")
        val len = (d[r.pos].toInt() and 0xff) or ((d[r.pos + 1].toInt() and 0xff) shl 8)
        r.pos += 4
        if (r.pos + len > d.size) throw Corrupt("truncated stored block")
        for (i in 0 until len) out.put(d[r.pos + i].toInt())
        r.pos += len
    }

    /**
     * Decodes literal/length symbols until the end symbol 256. Symbols from 257 up select a base
     * length plus extra bits, followed by a distance symbol with its own base and extra bits. For
     * example, symbol 265 gives length 11 or 12, and distance symbol 4 gives 5 or 6.
     */
    private fun block(
        r: BitReader,
        out: Output,
        literals: Huffman,
        distances: Huffman,
    ) {
        while (true) {
            val sym = literals.decode(r)
            when {
                sym < 256 -> { out.put(sym) }
                sym == 256 -> { return }
                else -> {
                    val li = sym - 257
                    if (li >= 29) throw Corrupt("bad length symbol")
                    val length = LENGTH_BASE[li] + r.bits(LENGTH_EXTRA[li])
                    val di = distances.decode(r)
                    if (di >= 30) throw Corrupt("bad distance symbol")
                    val dist = DIST_BASE[di] + r.bits(DIST_EXTRA[di])
                    if (dist > out.size) throw Corrupt("distance too far back")
                    // Copying byte by byte lets the source overlap the bytes being written. With
                    // distance 1 and length 5, the last byte repeats five times, because each put
                    // moves out.size forward.
                    for (i in 0 until length) out.put(out.buf[out.size - dist].toInt())
                }
            }
        }
    }

    /**
     * Reads the counts of literal/length codes (257 to 288), distance codes (1 to 32) and
     * code-length codes (4 to 19). It then reads the 3-bit lengths of the code-length alphabet in
     * its permuted order, leaving unlisted entries at 0. That alphabet decodes one run of lengths
     * covering both tables, which is split at nLit.
     */
    private fun dynamicTables(r: BitReader): Pair<Huffman, Huffman> {
        val nLit = r.bits(5) + 257
        val nDist = r.bits(5) + 1
        val nCode = r.bits(4) + 4
        val codeLengths = IntArray(19)
        for (i in 0 until nCode) codeLengths[CODE_LENGTH_ORDER[i]] = r.bits(3)
        val codeHuffman = Huffman(codeLengths)

        val lengths = IntArray(nLit + nDist)
        var i = 0
        while (i < lengths.size) {
            val sym = codeHuffman.decode(r)
            when {
                sym < 16 -> {
                    lengths[i++] = sym
                }
                else -> {
                    // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18
                    // writes 11 to 138 zeros. A run may cross from literal lengths into distance
                    // lengths, which is why one array holds both.
                    val (value, repeat) =
                        when (sym) {
                            16 -> {
                                if (i == 0) throw Corrupt("repeat with no previous length")
                                lengths[i - 1] to 3 + r.bits(2)
                            }
                            17 -> 0 to 3 + r.bits(3)
                            else -> 0 to 11 + r.bits(7)
                        }
                    if (i + repeat > lengths.size) throw Corrupt("too many lengths")
                    repeat(repeat) { lengths[i++] = value }
                }
            }
        }
        return Huffman(lengths.copyOfRange(0, nLit)) to Huffman(lengths.copyOfRange(nLit, nLit + nDist))
    }

    /**
     * Indexed by length symbol minus 257 and by distance symbol; each base is the smallest value
     * of its symbol, and the matching extra count is how many bits are added to it.
     */
    private val LENGTH_BASE = intArrayOf(3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258)
    private val LENGTH_EXTRA = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0)
    private val DIST_BASE =
        intArrayOf(
            1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537,
            2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577,
        )
    private val DIST_EXTRA = intArrayOf(0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13)
    /**
     * Order in which the code-length code lengths appear in a dynamic block header.
     */
    private val CODE_LENGTH_ORDER =
        intArrayOf(16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15)

    // Fixed Huffman tables (RFC 1951 §3.2.6), built once.
    private val FIXED_LITERALS =
        Huffman(
            IntArray(288) {
                when {
                    it < 144 -> 8
                    it < 256 -> 9
                    it < 280 -> 7
                    else -> 8
                }
            },
        )
    /**
     * All 30 distance symbols get 5-bit codes.
     */
    private val FIXED_DISTANCES = Huffman(IntArray(30) { 5 })
}
