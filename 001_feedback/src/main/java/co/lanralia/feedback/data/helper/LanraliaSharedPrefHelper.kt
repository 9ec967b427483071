/*
 * Keeps per-survey display state in LanraliaSharedPrefManager under keys built from a prefix plus
 * the trimmed code. writeDisplayOnce stores a flag with the time it was written, readDisplayOnce
 * checks both against an optional delay window, and removeDisplayOnceKeysForCode deletes both
 * entries. A file-permission flag and a display-rate remainder are kept the same way. All access
 * goes through the nullable manager instance; with no instance, writes are dropped, reads give
 * false, and rates from 1 to 99 always show.
 */
package co.lanralia.feedback.data.helper

import co.lanralia.feedback.data.manager.LanraliaSharedPrefManager

internal object LanraliaSharedPrefHelper {

    private const val MILLISECONDS_PER_HOUR = 60 * 60 * 1000L
    const val DISPLAY_ONCE_PREFIX = "display_once_"
    const val DISPLAY_ONCE_DELAY_PERIOD_PREFIX = "display_once_delay_period_"
    private const val DISPLAY_RATE_VALUE_PREFIX = "display_rate_value_"
    private const val DISPLAY_RATE_REMAINDER_PREFIX = "display_rate_remainder_"
    const val FILE_PERMISSION = "file_permission"

    /**
     * Trimming makes keys for the same survey match even when the code has surrounding spaces.
     */
    private fun getKeyWithCode(keyPrefix: String, codeKey: String): String {
        return keyPrefix + codeKey.trim()
    }

    fun removeDisplayOnceKeysForCode(codeKey: String) {
        val safeCode = codeKey.trim()
        if (safeCode.isEmpty()) return
        LanraliaSharedPrefManager.instance?.remove(getKeyWithCode(DISPLAY_ONCE_PREFIX, safeCode))
        LanraliaSharedPrefManager.instance?.remove(getKeyWithCode(DISPLAY_ONCE_DELAY_PERIOD_PREFIX, safeCode))
    }

    fun writeDisplayOnce(codeKey: String, isShow: Boolean) {
        val safeCode = codeKey.trim()
        if (safeCode.isEmpty()) return
        LanraliaSharedPrefManager.instance?.writeObject(getKeyWithCode(DISPLAY_ONCE_PREFIX, safeCode), isShow)
        LanraliaSharedPrefManager.instance?.writeObject(getKeyWithCode(DISPLAY_ONCE_DELAY_PERIOD_PREFIX, safeCode), System.currentTimeMillis())
    }

    /**
     * Returns true only when the stored flag is true. With a positive delay and a stored timestamp
     * it stays true only up to timestamp plus delay hours; for example, written at 0 with 24
     * hours, it reads true through 86,400,000 ms and false after that. A null or non-positive
     * delay, or a missing timestamp, keeps the plain flag.
     */
    fun readDisplayOnce(codeKey: String, displayOnceDelayPeriodHours: Long?): Boolean {
        val safeCode = codeKey.trim()
        if (safeCode.isEmpty()) return false
        var result: Boolean? = LanraliaSharedPrefManager.instance?.readObject(getKeyWithCode(DISPLAY_ONCE_PREFIX, safeCode), Boolean::class.java)
        if (result == true) {
            val delayHours = displayOnceDelayPeriodHours ?: 0L
            if (delayHours > 0L) {
                val delayPeriodStartTime: Long? = LanraliaSharedPrefManager.instance?.readObject(
                    getKeyWithCode(DISPLAY_ONCE_DELAY_PERIOD_PREFIX, safeCode),
                    Long::class.java
                )
                if (delayPeriodStartTime != null) {
                    val expireTime = delayPeriodStartTime + (delayHours * MILLISECONDS_PER_HOUR)
                    result = expireTime >= System.currentTimeMillis()
                }
            }
        }
        return result == true
    }

    fun writeFilePermission() {
        LanraliaSharedPrefManager.instance?.writeObject(FILE_PERMISSION, true)
    }

    fun readFilePermission(): Boolean {
        return LanraliaSharedPrefManager.instance?.readObject(FILE_PERMISSION, Boolean::class.java) == true
    }

    /**
     * Spreads shows evenly instead of picking at random: an empty code or a rate of 100 or more
     * always shows, and 0 or less never does.
     */
    fun shouldShowByDisplayRate(code: String, displayRate: Int): Boolean {
        val safeCode = code.trim()
        if (safeCode.isEmpty()) {
            return true
        }
        val clamped = displayRate.coerceIn(0, 100)
        if (clamped >= 100) {
            return true
        }
        if (clamped <= 0) {
            return false
        }

        // Each call adds the rate to a stored remainder; the survey is shown whenever it reaches 100.
        val rateKey = getKeyWithCode(DISPLAY_RATE_VALUE_PREFIX, safeCode)
        val remainderKey = getKeyWithCode(DISPLAY_RATE_REMAINDER_PREFIX, safeCode)
        val previousRate = LanraliaSharedPrefManager.instance?.readObject(rateKey, Int::class.java)
        val remainders = LanraliaSharedPrefManager.instance?.readObject(remainderKey, Int::class.java) ?: 0

        // A new or changed rate resets the remainder to 100 minus the rate, so the first call
        // after a change always shows. With rate 30, the first call gives 70+30=100, shows and
        // stores 0; the next three give 30, 60 and 90 and hide; the fifth gives 120, shows and
        // stores 20.
        val nextRemainder = if (previousRate == null || previousRate != clamped) {
            LanraliaSharedPrefManager.instance?.writeObject(rateKey, clamped)
            100 - clamped
        } else {
            remainders
        } + clamped

        val shouldShow = nextRemainder >= 100
        val shownRemainder = if (shouldShow) nextRemainder - 100 else nextRemainder
        // Clamping keeps the stored remainder within 0..99 even when a stored value was out of
        // range.
        LanraliaSharedPrefManager.instance?.writeObject(remainderKey, shownRemainder.coerceIn(0, 99))
        return shouldShow
    }
}
