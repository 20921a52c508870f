package com.bririria.kiko.cart

/**
 * A loaded cartridge: the 32 KB ROM image and the cartridge's Lua source.
 *
 * `rom` is the raw cart image, and `code` is the decoded code region.
 *
 * Invariant: `rom.size == 32768`.
 */
class Cart(
    val rom: ByteArray,
    val code: String,
) {
    init {
        // Every loader path builds the ROM at exactly 32768 bytes, so a wrong size means a caller
        // bug.
        require(rom.size == 32768) { "ROM must be 32768 bytes" }
    }

    companion object
}
