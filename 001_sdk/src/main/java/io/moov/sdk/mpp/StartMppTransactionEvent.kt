package io.moov.sdk.mpp

import io.moov.sdk.models.VerificationMethod

/** Events emitted while an MPP transaction runs, used to drive the cardholder UI. */
sealed class StartMppTransactionEvent {
    /** Prompt the cardholder to present their card. */
    data object PresentCard : StartMppTransactionEvent()

    /** Prompt the cardholder to present their card again. */
    data object PresentCardAgain : StartMppTransactionEvent()

    /** Prompt the cardholder to remove their card. */
    data object RemoveCard : StartMppTransactionEvent()

    /** Prompt the cardholder to hold their card still. */
    data object HoldCardStill : StartMppTransactionEvent()

    /** Authorization is in progress. */
    data object Authorizing : StartMppTransactionEvent()

    /** Prompt the cardholder to try another card. */
    data object TryAnotherCard : StartMppTransactionEvent()

    /** Clear any prompt from the cardholder screen. */
    data object ClearDisplay : StartMppTransactionEvent()

    /** Prompt the cardholder to look at their phone. */
    data object SeeCardholderPhone : StartMppTransactionEvent()

    /** Emitted when the requested verification [method] is not supported. */
    data class UnsupportedVerificationMethod(val method: VerificationMethod) : StartMppTransactionEvent()

    /** An error occurred, described by [message]. */
    data class Error(val message: String) : StartMppTransactionEvent()

    /** The transaction was authorized; [token] identifies the authorization. */
    data class TransactionAuthorized(val token: String) : StartMppTransactionEvent()

    /** The transaction was not authorized. */
    data object TransactionNotAuthorized : StartMppTransactionEvent()

    /** The transaction was cancelled. */
    data object TransactionCancelled : StartMppTransactionEvent()

    /** The transaction timed out. */
    data object TransactionTimedOut : StartMppTransactionEvent()

    /** Hardware attestation failed, with an optional [reason]. */
    data class HardwareAttestationFailure(val reason: String?) : StartMppTransactionEvent()

    /** A network connection error occurred. */
    data object NetworkConnectionError : StartMppTransactionEvent()

    /** An NFC reader error occurred. */
    data object NfcReaderError : StartMppTransactionEvent()

    /** Emitted when an unexpected internal error is thrown while driving the transaction. */
    data class InternalSdkError(val throwable: Throwable? = null) : StartMppTransactionEvent()
}
