package com.bririria.kiko.player

/**
 * Host services for [KikoPlayer]. The platform UI layer supplies logging, cart-file loading, and the
 * console's local UTC offset.
 */
interface KikoPlayerHost {
    /** Records a line of host-facing diagnostic output. */
    fun log(message: String) {}

    /** Returns the cartridge file contents for [name], or null if it can't be found. */
    fun loadCart(name: String): ByteArray? = null

    /**
     * The host's local clock offset from UTC in seconds. Defaults to UTC.
     */
    fun utcOffsetSeconds(): Int = 0
}
