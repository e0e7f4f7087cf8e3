/*
 * Wraps a created terminal so callers can activate a payment session through a suspending call and
 * later dispose the terminal. createMppSession passes the merchant id and EMV configuration bytes
 * to the terminal's session activation. It then resumes from the activation callback with a
 * ProductionMppSession or with a result mapped from the failure cause. A throw from the activation
 * call becomes InternalSdkError. Outcomes are added as events on the span current when the call
 * starts, and the logger given at construction is passed on to every created session.
 */
package io.moov.sdk.mpp

import android.util.Log
import com.mypinpad.tsdk.api.Terminal
import com.mypinpad.tsdk.api.callbacks.SessionActivationFailure
import com.mypinpad.tsdk.api.callbacks.SessionActivationFailureCause
import io.moov.sdk.SDKLogger
import io.moov.sdk.getStringStackTrace
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Span
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ProductionMppTerminalWrapper(
    private val terminal: Terminal,
    private val logger: SDKLogger,
) : MppTerminal {
    override suspend fun createMppSession(
        merchantId: UUID,
        emvConfiguration: ByteArray,
    ): CreateMppSessionResult =
        suspendCancellableCoroutine { cont ->
            val span = Span.current()
            try {
                // Only onSessionActivate resumes the continuation. onSessionTimeout just logs, so
                // a timeout by itself never produces a CreateMppSessionResult.
                terminal.activateSession(
                    merchantId = merchantId,
                    emvConfiguration = emvConfiguration,
                    onSessionActivate = { session, failure ->
                        val result =
                            when {
                                // A non-null session takes priority over any failure passed
                                // alongside it.
                                session != null -> {
                                    // validUntil is read as seconds since the epoch and formatted
                                    // as an ISO-8601 UTC instant string for the span attribute.
                                    val validUntil =
                                        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(session.validUntil))
                                    span.addEvent(
                                        "MPP session created",
                                        Attributes.of(AttributeKey.stringKey("session_valid_until"), validUntil),
                                    )
                                    CreateMppSessionResult.Created(
                                        ProductionMppSession(session = session, logger = logger),
                                    )
                                }

                                failure != null -> {
                                    span.addEvent(
                                        "MPP session activation failed",
                                        Attributes.of(AttributeKey.stringKey("failure_cause"), failure.cause.name),
                                    )
                                    failure.toCreateMppSessionResult(logger)
                                }

                                else -> {
                                    logger.log("createMppSession: onSessionActivate: session and failure are null")
                                    span.addEvent("createMppSession: onSessionActivate: session and failure are null")
                                    CreateMppSessionResult.InternalSdkError()
                                }
                            }
                        cont.resume(result)
                    },
                    onSessionTimeout = {
                        logger.log("createMppSession: onSessionTimeout")
                        Log.w("MppTerminal", "session timed out")
                    },
                )
            } catch (t: Throwable) {
                Log.e("MppTerminal", "createMppSession", t)
                logger.log("createMppSession: caught Exception: ${t.getStringStackTrace()}")
                span.recordException(t)
                // Reached when activateSession throws before returning; the throwable is kept in
                // the result and recorded on the span.
                cont.resume(CreateMppSessionResult.InternalSdkError(t))
            }
        }

    /**
     * Several causes share a result. Reader disconnection and NFC errors both become
     * NfcReaderError. Network errors, no internet access, configuration hash failure and
     * deactivation all become NetworkConnectionError. A missing location permission and disabled
     * location both become LocationPermissionDenied.
     */
    private fun SessionActivationFailure.toCreateMppSessionResult(logger: SDKLogger): CreateMppSessionResult =
        when (cause) {
            SessionActivationFailureCause.NETWORK_CONNECTION_ERROR -> CreateMppSessionResult.NetworkConnectionError
            SessionActivationFailureCause.DEVICE_STATE_FAILURE -> CreateMppSessionResult.DeviceStateFailure
            SessionActivationFailureCause.CARD_READER_DISCONNECTED -> CreateMppSessionResult.NfcReaderError
            SessionActivationFailureCause.NFC_ERROR -> CreateMppSessionResult.NfcReaderError
            SessionActivationFailureCause.CONFIGURATION_VALIDATION_HASH_FAILURE -> CreateMppSessionResult.NetworkConnectionError
            SessionActivationFailureCause.DEACTIVATED -> CreateMppSessionResult.NetworkConnectionError
            // Maps to InternalError, which is distinct from InternalSdkError, and nothing is
            // logged for it.
            SessionActivationFailureCause.ISOLATED_PROCESS_EXCEPTION -> CreateMppSessionResult.InternalError
            SessionActivationFailureCause.NO_INTERNET_ACCESS -> CreateMppSessionResult.NetworkConnectionError
            SessionActivationFailureCause.LOCATION_PERMISSION_MISSING -> CreateMppSessionResult.LocationPermissionDenied
            SessionActivationFailureCause.LOCATION_DISABLED -> CreateMppSessionResult.LocationPermissionDenied
            // The only cause written to the logger. The InternalSdkError returned carries no
            // throwable, so this line is the only record of the cause.
            SessionActivationFailureCause.INTERNAL_ERROR -> {
                logger.log("session activation failed with $cause")
                CreateMppSessionResult.InternalSdkError()
            }
        }

    /**
     * Forwards directly to the wrapped terminal's dispose; nothing in this method suspends.
     */
    override suspend fun dispose() {
        terminal.dispose()
    }
}
