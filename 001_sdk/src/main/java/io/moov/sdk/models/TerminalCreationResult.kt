/*
 * Outcome of creating a terminal: only Created carries a Terminal, and every other case is a kind
 * of failure, some with a reason or cause, so callers can match exhaustively.
 */
package io.moov.sdk.models

import io.moov.sdk.Terminal

sealed class TerminalCreationResult {
    data class Created(val terminal: Terminal) : TerminalCreationResult()
    data class TerminalConfigurationError(val reason: String?) : TerminalCreationResult()
    data object NetworkConnectionFailed : TerminalCreationResult()
    data object DeviceAttestationFailed : TerminalCreationResult()
    data object NfcReaderConnectionFailure : TerminalCreationResult()
    data object NfcReaderPermissionRequired : TerminalCreationResult()
    data object UnsupportedAndroidVersion : TerminalCreationResult()
    data class UnknownError(val throwable: Throwable? = null) : TerminalCreationResult()
}
