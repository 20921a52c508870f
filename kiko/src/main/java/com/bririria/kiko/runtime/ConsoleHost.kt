package com.bririria.kiko.runtime

interface ConsoleHost {
    /** Receives a line of output. Default ignores it. */
    fun log(message: String) { }

    /**
     * Loads the persisted data values stored under [id]. Default returns null
     * (nothing stored).
     */
    fun loadCartData(id: String): IntArray? = null

    /** Persists the data values for [id]. Default discards them. */
    fun saveCartData(id: String, values: IntArray) { }

    /**
     * Offset added to UTC for local time; default 0 makes local equal to UTC.
     */
    fun utcOffsetSeconds(): Int = 0

    /**
     * Loads a cart by name. Returns the cart bytes, or null when
     * not found. Defaults to null.
     */
    fun loadCart(name: String): ByteArray? = null

    /**
     * Low-memory probe. Default never fires.
     */
    fun memoryLow(): Boolean = false
}
