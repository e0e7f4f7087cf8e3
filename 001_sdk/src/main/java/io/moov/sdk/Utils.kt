package io.moov.sdk

import kotlinx.coroutines.delay

object Utils {
    /**
     * Runs [operation], and while [shouldRetry] holds for its result runs it again after a delay
     * that grows by [factor], at most [maxRetries] more times. Returns the last result.
     */
    suspend fun <T> retryOnErrorWithBackoff(
        shouldRetry: (T) -> Boolean,
        maxRetries: Int = 3,
        initialDelayMillis: Long = 200,
        factor: Double = 2.0,
        operation: suspend () -> T,
    ): T {
        var result = operation()
        var delayMillis = initialDelayMillis
        repeat(maxRetries) {
            if (!shouldRetry(result)) return result
            delay(delayMillis)
            delayMillis = (delayMillis * factor).toLong()
            result = operation()
        }
        return result
    }
}

fun Throwable.getStringStackTrace(): String = stackTraceToString()
