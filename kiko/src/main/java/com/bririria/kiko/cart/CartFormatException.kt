package com.bririria.kiko.cart

/**
 * Thrown when bytes cannot be read as a cartridge: neither a cartridge PNG,
 * a legacy text cartridge (".p8") nor a raw ROM image.
 */
class CartFormatException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
