/*
 * Runs one card-terminal purchase and exposes its progress as a Flow of StartMppTransactionEvent.
 * startMppTransaction starts the transaction inside callbackFlow. The session's UI-message and
 * result callbacks are converted by the overloaded toStartMppTransactionEvent mappers and pushed
 * through sendEvent. sendEvent uses trySend, so the plain callbacks never have to suspend. The
 * result callback, or a synchronous failure to start, closes the channel, which releases
 * awaitClose and completes the flow. deactivate only forwards to the wrapped session.
 */
package io.moov.sdk.mpp

import android.util.Log
import com.mypinpad.tsdk.api.TerminalSession
import com.mypinpad.tsdk.api.callbacks.TransactionApproved
import com.mypinpad.tsdk.api.callbacks.TransactionCancelReason
import com.mypinpad.tsdk.api.callbacks.TransactionCancelled
import com.mypinpad.tsdk.api.callbacks.TransactionCompleted
import com.mypinpad.tsdk.api.callbacks.TransactionErrorCause
import com.mypinpad.tsdk.api.callbacks.TransactionFailed
import com.mypinpad.tsdk.api.callbacks.TransactionNotAuthorised
import com.mypinpad.tsdk.api.callbacks.UiMessage
import com.mypinpad.tsdk.api.callbacks.UiMessageId
import com.mypinpad.tsdk.api.models.Iso4217Currency
import com.mypinpad.tsdk.api.models.TransactionParameters
import com.mypinpad.tsdk.api.models.TransactionType
import io.moov.sdk.SDKLogger
import io.moov.sdk.getStringStackTrace
import io.moov.sdk.models.VerificationMethod
import java.util.Currency
import java.util.UUID
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Holds no state of its own beyond the wrapped session and logger, so what happens with
 * overlapping or repeated transactions depends on the session.
 */
class ProductionMppSession (
    private val session: TerminalSession,
    private val logger: SDKLogger
) : MppSession {

    /**
     * The returned flow is cold, so nothing starts until it is collected, and each collection
     * calls startTransaction again. The currency is passed as its ISO 4217 numeric code, for
     * example 840 for US dollars.
     */
    override suspend fun startMppTransaction(
        amount: Long,
        currency: Currency,
        rrn: String,
        metadata: ByteArray,
        gatewayId: UUID?
    ): Flow<StartMppTransactionEvent> = callbackFlow {
        try {
            session.startTransaction(
                TransactionParameters(
                    amount = amount,
                    0L,
                    currency = Iso4217Currency(currency.numericCode),
                    transactionType = TransactionType.PURCHASE,
                    transactionReferenceNumber = rrn,
                    metadata = metadata,
                    requestorId = gatewayId
                ),
                onUiMessage = { uiMessage ->
                    Log.d("MPP", "Received UI message: ${uiMessage.id.name}")
                    toStartMppTransactionEvent(uiMessage)?.let {
                        // A UI message that maps to null is dropped. UI messages never close the
                        // channel, so the flow keeps running until onResult.
                        sendEvent(it)
                    }
                },
                null,
                onResult = { result ->
                    val event = when (result) {
                        is TransactionCompleted -> toStartMppTransactionEvent(result)
                        is TransactionCancelled -> toStartMppTransactionEvent(result)
                        is TransactionFailed -> toStartMppTransactionEvent(result)
                    }
                    sendEvent(event)
                    // The result is the transaction's last event: closing ends the flow.
                    close()
                }
            )
        } catch (e: Throwable) {
            // A synchronous throw from startTransaction becomes a terminal InternalSdkError event
            // rather than failing the flow, and ends it.
            Log.e("MoovSDK", "Error starting transaction", e)
            // The full stack trace goes to the SDK logger as well as to Logcat.
            logger.log("startMppTransaction: caught Exception: ${e.getStringStackTrace()}")
            sendEvent(
                StartMppTransactionEvent.InternalSdkError(e)
            )
            close()
        }

        // Suspends until the result closes the channel or the collector cancels, which keeps the
        // session callbacks able to send. callbackFlow also throws if its block returns without
        // awaitClose.
        awaitClose {
            Log.d("MoovSDK", "Closing startMppTransaction flow")
        }
    }

    /**
     * trySend does not suspend, which lets the session's non-suspending callbacks call this
     * directly. If the collector has cancelled or close() has already run, the event is discarded
     * and only logged. A full channel buffer also makes trySend fail, and that event is likewise
     * lost with just an error log.
     */
    private fun SendChannel<StartMppTransactionEvent>.sendEvent(
        event: StartMppTransactionEvent
    ) {
        Log.d("MoovSDK", "Sending StartMppTransactionEvent: $event")
        val result = trySend(event)
        Log.d("MoovSDK", "Result: success: ${result.isSuccess}, closed: ${result.isClosed}, failed: ${result.isFailure}")
        if (result.isClosed) {
            Log.d("MoovSDK", "Channel closed early sending event")
        } else if (result.isFailure) {
            Log.e("MoovSDK", "Sending event to channel failed")
        }
    }

    /**
     * An approved transaction needs metadata. Its bytes, decoded as UTF-8, become the token in
     * TransactionAuthorized. Approval without metadata is reported as InternalSdkError with no
     * cause. A decline maps to TransactionNotAuthorized.
     */
    private fun toStartMppTransactionEvent(transaction: TransactionCompleted) =
        when (transaction.processingResult) {
            is TransactionApproved -> {
                // The metadata bytes are decoded as UTF-8 with no validation. Any byte content
                // yields a string, so only a null value takes the error branch.
                transaction.metadata
                    ?.toString(Charsets.UTF_8)
                    ?.let { token ->
                        StartMppTransactionEvent.TransactionAuthorized(
                            token
                        )
                    }
                    ?: run {
                        logger.log("TransactionCompleted without token")
                        StartMppTransactionEvent.InternalSdkError()
                    }
            }
            is TransactionNotAuthorised -> StartMppTransactionEvent.TransactionNotAuthorized
        }

    /**
     * Cancellation reasons are split into four groups. Cardholder or terminal cancellation becomes
     * a plain TransactionCancelled. Device-state and time-check problems become
     * HardwareAttestationFailure with a fixed message. Session or terminal lifecycle reasons are
     * logged and reported as InternalSdkError. Reader problems become Error with a fixed message.
     */
    private fun toStartMppTransactionEvent(transaction: TransactionCancelled) =
        when (transaction.reason) {
            TransactionCancelReason.USER_CANCELLED_PIN_PAD,
            TransactionCancelReason.TRANSACTION_WAS_TERMINATED ->
                StartMppTransactionEvent.TransactionCancelled
            TransactionCancelReason.DEVICE_STATE_FAILURE ->
                StartMppTransactionEvent.HardwareAttestationFailure("Attestation failure")
            TransactionCancelReason.TIME_CHECK_ERROR ->
                StartMppTransactionEvent.HardwareAttestationFailure("Device time not synchronized")
            // For these two reasons, the event carries no details, so the reason name appears only
            // in the SDK log.
            TransactionCancelReason.SESSION_DEACTIVATED,
            TransactionCancelReason.TERMINAL_DISPOSED -> {
                logger.log("Transaction cancelled: ${transaction.reason}")
                StartMppTransactionEvent.InternalSdkError()
            }
            TransactionCancelReason.CARD_READER_DISCONNECTED ->
                StartMppTransactionEvent.Error("Card reader disconnected")
            TransactionCancelReason.CARD_READ_FAILURE ->
                StartMppTransactionEvent.Error("Card read failure")
            TransactionCancelReason.ISOLATED_PROCESS_EXCEPTION ->
                StartMppTransactionEvent.Error("System process error")
        }

    /**
     * Failure causes are mapped by kind. Network causes become NetworkConnectionError, and camera
     * or microphone detection becomes HardwareAttestationFailure. The various timeouts become
     * TransactionTimedOut, and PIN-pad and internal problems become InternalSdkError carrying the
     * session's exception, which may be null.
     */
    private fun toStartMppTransactionEvent(transaction: TransactionFailed) =
        when (transaction.error) {
            TransactionErrorCause.NO_INTERNET_ACCESS,
            TransactionErrorCause.NETWORK_CONNECTION_ERROR ->
                StartMppTransactionEvent.NetworkConnectionError
            TransactionErrorCause.MICROPHONE_USAGE_DETECTED ->
                StartMppTransactionEvent.HardwareAttestationFailure("Microphone usage detected")
            TransactionErrorCause.CAMERA_USAGE_DETECTED ->
                StartMppTransactionEvent.HardwareAttestationFailure("Camera usage detected")
            TransactionErrorCause.EXTERNAL_CAMERA_DETECTED ->
                StartMppTransactionEvent.HardwareAttestationFailure("External camera detected")
            TransactionErrorCause.NFC_ERROR -> StartMppTransactionEvent.NfcReaderError
            // A transaction that fails because the app went to the background is reported to
            // collectors as a cancellation, not as an error.
            TransactionErrorCause.APP_IN_BACKGROUND -> StartMppTransactionEvent.TransactionCancelled
            TransactionErrorCause.TOTAL_ELAPSED_TIMEOUT,
            TransactionErrorCause.DISCOVERY_TIMEOUT,
            TransactionErrorCause.ON_CARD_SCANNED_HOOK_TIMEOUT,
            TransactionErrorCause.AUTHORIZATION_IN_PROGRESS_TIMEOUT ->
                StartMppTransactionEvent.TransactionTimedOut
            // The exception's message is copied into the event text, and its full stack trace goes
            // only to the SDK log.
            TransactionErrorCause.HOST_CALLBACK_ERROR -> {
                logger.log("Error received from application: ${transaction.exception?.getStringStackTrace()}")
                StartMppTransactionEvent.Error("Error received from application: ${transaction.exception?.message}")
            }
            // This maps to the same event as the other timeouts but, unlike them, writes a log
            // line first.
            TransactionErrorCause.MANUAL_PAN_ENTRY_TIMEOUT -> {
                logger.log("Manual PAN entry timeout")
                StartMppTransactionEvent.TransactionTimedOut
            }
            // Every PIN-pad failure, whether a timeout, obscured, detached or a launch problem,
            // becomes InternalSdkError, not a verification-method or timeout event.
            TransactionErrorCause.PIN_ENTRY_ACCUMULATED_TIMEOUT,
            TransactionErrorCause.PIN_ENTRY_TIMEOUT,
            TransactionErrorCause.PIN_PAD_OBSCURED_ERROR,
            TransactionErrorCause.PIN_PAD_DETACHED_ERROR,
            TransactionErrorCause.PIN_PAD_LAUNCH_TIMEOUT -> {
                logger.log("PIN entry error: ${transaction.exception?.getStringStackTrace()}")
                StartMppTransactionEvent.InternalSdkError(transaction.exception)
            }
            TransactionErrorCause.INTERNAL_ERROR -> {
                logger.log("Internal error: ${transaction.exception?.getStringStackTrace()}")
                StartMppTransactionEvent.InternalSdkError(transaction.exception)
            }
            TransactionErrorCause.UNSUPPORTED_NFC_TAG -> {
                logger.log("Unsupported NFC tag")
                StartMppTransactionEvent.Error("Unsupported NFC tag")
            }
            TransactionErrorCause.INTERNAL_AUTHENTICATION_ERROR -> {
                logger.log("Internal authentication error")
                StartMppTransactionEvent.Error("Authentication error")
            }
        }

    /**
     * Returns null for any message id not listed here. The caller skips null, so unlisted ids
     * produce no event. Every result is non-terminal, including the Error events produced here.
     */
    private fun toStartMppTransactionEvent(message: UiMessage) =
        when (message.id) {
            UiMessageId.PRESENT_CARD -> StartMppTransactionEvent.PresentCard
            UiMessageId.PRESENT_CARD_AGAIN -> StartMppTransactionEvent.PresentCardAgain
            UiMessageId.HOLD_STILL -> StartMppTransactionEvent.HoldCardStill
            UiMessageId.CARD_READ_OK_PLEASE_REMOVE -> StartMppTransactionEvent.RemoveCard
            UiMessageId.AUTHORISING_PLEASE_WAIT -> StartMppTransactionEvent.Authorizing
            UiMessageId.TRY_ANOTHER_CARD -> StartMppTransactionEvent.TryAnotherCard
            UiMessageId.PROCESSING_ERROR -> StartMppTransactionEvent.Error("Processing error")
            UiMessageId.CONTACTLESS_DISABLED -> StartMppTransactionEvent.Error("Contactless disabled")
            UiMessageId.CLEAR_DISPLAY -> StartMppTransactionEvent.ClearDisplay
            UiMessageId.SEE_PHONE -> StartMppTransactionEvent.SeeCardholderPhone
            // PIN prompts, including a retry after a wrong PIN, are surfaced as
            // UnsupportedVerificationMethod(PIN). The session itself decides whether the
            // transaction then continues or ends.
            UiMessageId.PLEASE_ENTER_PIN,
            UiMessageId.INCORRECT_PIN -> StartMppTransactionEvent.UnsupportedVerificationMethod(
                VerificationMethod.PIN
            )
            UiMessageId.APPROVED_PLEASE_SIGN -> StartMppTransactionEvent.UnsupportedVerificationMethod(
                VerificationMethod.SIGNATURE
            )
            else -> {
                Log.w("MoovSDK", "Unknown UI message: ${message.id.name}")
                null
            }
        }

    /**
     * Only forwards to the session. This method does not close any open transaction flow; that
     * flow ends when the session delivers a result or the collector cancels.
     */
    override suspend fun deactivate() {
        session.deactivate()
    }
}
