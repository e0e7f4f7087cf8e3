package io.moov.sdk.mpp

/**
 * Sealed, so callers can match every case exhaustively. Only Created holds a terminal. The three
 * NfcReader cases separate connection, permission and configuration failures. The InternalSdkError
 * cause may be null, so callers must handle a missing throwable.
 */
sealed class CreateMppTerminalResult {

    /**
     * An MppTerminal has been successfully created
     */
    data class Created(val terminal: MppTerminal) : CreateMppTerminalResult()

    /**
     * The operation failed due to the SDK network connection error
     */
    data object NetworkConnectionError : CreateMppTerminalResult()

    /**
     * The operation failed due to the Device State error
     */
    data object DeviceStateFailure : CreateMppTerminalResult()

    /**
     * The operation failed due to the Android version is not supported
     */
    data object UnsupportedAndroidOsVersion : CreateMppTerminalResult()

    /**
     * Failed connection with NFC reader
     */
    data object NfcReaderConnectionFailure : CreateMppTerminalResult()

    /**
     * Failed connection with NFC reader, which requires a permission to be granted
     */
    data object NfcReaderPermissionRequired : CreateMppTerminalResult()

    /**
     * Connection with NFC reader cannot be established due to configuration error
     */
    data object NfcReaderConfigurationError : CreateMppTerminalResult()

    /**
     * The operation failed due to the internal error. Please contact support.
     */
    data object InternalError : CreateMppTerminalResult()

    /**
     * The operation failed due to the internal SDK error. Please check the cause.
     */
    data class InternalSdkError(val throwable: Throwable? = null) : CreateMppTerminalResult()
}
