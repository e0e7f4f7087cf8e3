package io.moov.sdk

/**
 * Handed in by the app: receives the SDK's and the terminal SDK's log lines.
 */
fun interface SDKLogger {
    fun log(message: String)
}
