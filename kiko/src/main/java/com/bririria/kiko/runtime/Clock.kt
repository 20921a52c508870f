/*
 * Turns the current epoch seconds, in UTC or shifted by a caller-given offset, into year, month,
 * day, hour, minute and second through a days-to-civil-date calculation.
 */
package com.bririria.kiko.runtime

object Clock {
    @OptIn(kotlin.time.ExperimentalTime::class)
    private fun nowSeconds(): Long = kotlin.time.Clock.System.now().epochSeconds

    fun utc(): IntArray = civil(nowSeconds())

    fun local(offsetSeconds: Int): IntArray = civil(nowSeconds() + offsetSeconds)

    private fun civil(epochSeconds: Long): IntArray {
        fun floorDiv(a: Long, b: Long): Long {
            val q = a / b
            // Floors instead of truncating, so -1 second gives day -1 and second-of-day 86399.
            return if (a % b != 0L && (a xor b) < 0) q - 1 else q
        }
        val days = floorDiv(epochSeconds, 86_400L)
        val sod = (epochSeconds - days * 86_400L).toInt() // seconds into the day, 0..86399
        val z = days + 719_468L
        val era = floorDiv(z, 146_097L)
        val doe = z - era * 146_097L
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        var y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val day = (doy - (153 * mp + 2) / 5 + 1).toInt()
        val month = (if (mp < 10) mp + 3 else mp - 9).toInt()
        // Years begin in March inside this calculation, so January and February move into the
        // following calendar year.
        if (month <= 2) y += 1
        return intArrayOf(
            y.toInt(), month, day,
            sod / 3600, (sod / 60) % 60, sod % 60,
        )
    }
}
