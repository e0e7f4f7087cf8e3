package io.moov.sdk.mpp

/**
 * Sealed, so a `when` over the result can cover every case without an else branch. Only Created
 * carries a session. Every other case is a failure with no session.
 */
sealed class CreateMppSessionResult {

    /**
     * An MppSession has been successfully created
     */
    data class Created(val session: MppSession) : CreateMppSessionResult()

    /**
     * The operation failed due to a network connection error
     */
    data object NetworkConnectionError : CreateMppSessionResult()

    /**
     * The operation failed due to the NFC reader error
     */
    data object NfcReaderError : CreateMppSessionResult()

    /**
     * The operation failed due to the Device State error
     */
    data object DeviceStateFailure : CreateMppSessionResult()

    /**
     * The operation failed due to the internal error. Please contact support.
     */
    data object InternalError : CreateMppSessionResult()

    /**
     * The operation failed due to the internal SDK error. Please check the cause.
     */
    data class InternalSdkError(val throwable: Throwable? = null) : CreateMppSessionResult()

    /**
     * The operation failed due to the location is not permitted
     */
    data object LocationPermissionDenied : CreateMppSessionResult()
}
