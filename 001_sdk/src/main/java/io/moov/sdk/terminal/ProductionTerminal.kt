package io.moov.sdk.terminal

import android.util.Log
import io.moov.sdk.Client
import io.moov.sdk.SDKLogger
import io.moov.sdk.Terminal
import io.moov.sdk.Utils
import io.moov.sdk.models.Amount
import io.moov.sdk.models.AndroidTerminalConfiguration
import io.moov.sdk.models.AuthorizationMetadata
import io.moov.sdk.models.AuthorizationResultEvent
import io.moov.sdk.models.CommonRequestParams
import io.moov.sdk.models.CreateTapAuthorizationEvent
import io.moov.sdk.models.CreateTapTransferEvent
import io.moov.sdk.models.CreateTapTransferParams
import io.moov.sdk.models.CreateTransfer
import io.moov.sdk.models.CreateTransferDestination
import io.moov.sdk.models.CreateTransferParams
import io.moov.sdk.models.CreateTransferSource
import io.moov.sdk.models.TapAuthorizationError
import io.moov.sdk.models.TapAuthorizationParams
import io.moov.sdk.models.UiMessageEvent
import io.moov.sdk.models.VersionInfo
import io.moov.sdk.models.setAttributes
import io.moov.sdk.models.toCreateTapTransferEvent
import io.moov.sdk.mpp.CreateMppSessionResult
import io.moov.sdk.mpp.MppSession
import io.moov.sdk.mpp.MppTerminal
import io.moov.sdk.mpp.StartMppTransactionEvent
import io.moov.sdk.telemetry.Telemetry
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Base64
import java.util.UUID

/**
 * Runs card authorizations through mppTerminal, and transfers through moovClient when one is
 * given. Each call records a telemetry span.
 */
class ProductionTerminal(
    internal val mppTerminal: MppTerminal,
    internal val terminalConfiguration: AndroidTerminalConfiguration,
    private val versionInfo: VersionInfo,
    private val logger: SDKLogger,
    private val moovClient: Client? = null,
    ) : Terminal {

    override suspend fun createTapAuthorization(
        params: TapAuthorizationParams
    ): Flow<CreateTapAuthorizationEvent> {
        val span = Telemetry.startSpan("ProductionTerminal.createTapAuthorization")
        
        try {
            return span.makeCurrent().use {
            // Record parameter attributes on the span
            span.setAttributes(params)
            span.setAttributes(terminalConfiguration)
            
            val result = flow {
            // Each bad input below becomes an InvalidConfiguration event instead of an exception,
            // and the flow ends before any session is opened.
            val config =
                try {
                    Base64.getDecoder().decode(terminalConfiguration.emvConfig)
                } catch (t: Throwable) {
                    emit(TapAuthorizationError.InvalidConfiguration(t.message)); return@flow
                }
            val customerMetadata =
                try {
                    createTransactionMetadata(params.customerAccountId)
                } catch (t: Throwable) {
                    emit(TapAuthorizationError.InvalidConfiguration(t.message)); return@flow
                }
            val customerRrn =
                try {
                    createValidatedRrn(params.customerReferenceNumber)
                } catch (t: Throwable) {
                    emit(TapAuthorizationError.InvalidConfiguration(t.message)); return@flow
                }

            var mppSession: MppSession? = null
            try {
                // Only NetworkConnectionError is retried. Every other result is returned on the
                // first attempt and mapped below.
                val sessionResult =
                    Utils.retryOnErrorWithBackoff(
                        shouldRetry = { it is CreateMppSessionResult.NetworkConnectionError },
                        operation = {
                            withContext(NonCancellable) {
                                // NonCancellable lets a creation call that has started finish even
                                // if the collector cancels. A Created result is then still stored
                                // in mppSession and deactivated in the finally block.
                                when (val createMppResult =
                                    mppTerminal.createMppSession(
                                        terminalConfiguration.merchantId,
                                        config
                                    )) {
                                    is CreateMppSessionResult.Created -> {
                                        // Only a Created result is kept, and Created stops the
                                        // retries, so at most one session is ever stored for
                                        // deactivation.
                                        mppSession = createMppResult.session
                                        createMppResult
                                    }
                                    else -> createMppResult
                                }
                            }
                        }
                    )

                when (sessionResult) {
                    is CreateMppSessionResult.Created -> {
                        val moovGatewayId = terminalConfiguration.gatewayId
                        Log.d("ProductionTerminal", "Creating transaction on gateway $moovGatewayId")
                        emitAll(
                            sessionResult
                                .session
                                .startMppTransaction(
                                    params.amount,
                                    params.currency,
                                    customerRrn,
                                    customerMetadata,
                                    moovGatewayId
                                )
                                .map { it.toCreateTapAuthorizationEvent() }
                        )
                    }
                    is CreateMppSessionResult.NetworkConnectionError -> {
                        emit(TapAuthorizationError.NetworkConnectionFailed)
                    }
                    is CreateMppSessionResult.DeviceStateFailure -> {
                        emit(TapAuthorizationError.HardwareAttestationFailure())
                    }
                    is CreateMppSessionResult.NfcReaderError -> {
                        emit(TapAuthorizationError.NfcReaderFailure)
                    }
                    is CreateMppSessionResult.InternalSdkError -> {
                        // The throwable may be null. The status is set either way.
                        sessionResult.throwable?.let { span.recordException(it) }
                        span.setStatus(StatusCode.ERROR, "Unknown SDK error")
                        emit(TapAuthorizationError.UnknownFailure(sessionResult.throwable))
                    }
                    is CreateMppSessionResult.LocationPermissionDenied -> {
                        emit(TapAuthorizationError.LocationPermissionDenied)
                    }
                    is CreateMppSessionResult.InternalError -> {
                        span.setStatus(StatusCode.ERROR, "Internal error")
                        // InternalError is reported as an authorization result, not a
                        // TapAuthorizationError.
                        emit(AuthorizationResultEvent.AuthorizationFailed)
                    }
                }
            } finally {
                // Runs after emitAll finishes, or when the collector cancels or throws. A session
                // that was never created is skipped.
                mppSession?.deactivate()
            }
            }
            // The span ends as soon as the cold flow is built. Session creation, the transaction
            // and deactivation all run later, on collection, outside this span.
            Telemetry.finishSpan(span, true)
            return result
            }
        } catch (e: Exception) {
            // This catch only sees exceptions thrown while building the flow. Failures during
            // collection reach the collector and are not recorded here.
            Telemetry.recordException(span, e)
            Telemetry.finishSpan(span, false)
            throw e
        }
    }

    override suspend fun createTapTransfer(params: CreateTapTransferParams): Flow<CreateTapTransferEvent> {
        val span = Telemetry.startSpan("ProductionTerminal.createTapTransfer")

        try {
            return span.makeCurrent().use {
                span.setAttributes(params)
                // Records whether a client is present, since a missing client only shows up later
                // as an emitted error.
                span.setAttribute("has_moov_client", moovClient != null)
                val result = flow {
                val client = moovClient
                // Without a client no transfer can be made, so the flow emits one error and ends
                // before any card interaction.
                if (client == null) {
                    emit(TapAuthorizationError.InvalidConfiguration("No Moov API client configured"))
                    return@flow
                }

                // Each collection of this flow starts a new authorization, with its own session
                // and its own span.
                val txAuthorization = createTapAuthorization(params.tapAuthorizationParams)

                txAuthorization.collect { event ->
                    when (event) {
                        is AuthorizationResultEvent.TransactionAuthorized -> {
                            // Emit the authorized event first
                            emit(AuthorizationResultEvent.TransactionAuthorized(event.token))

                            // A new key is made for each authorized token, so collecting the flow
                            // again sends a different key.
                            val idempotencyKey = UUID.randomUUID()
                            val transfersApi = client.TransfersApi()
                            val commonParams = CommonRequestParams(accessToken = params.accessToken)
                            val response = transfersApi.createTransfer(
                                commonParams,
                                CreateTransferParams(
                                    true,
                                    idempotencyKey,
                                    params.partnerAccountId,
                                    CreateTransfer(
                                        source = CreateTransferSource(
                                            token = event.token
                                        ),
                                        destination = CreateTransferDestination(
                                            paymentMethodID = params.destinationPaymentMethodId
                                        ),
                                        amount = Amount(
                                            currency = params.tapAuthorizationParams.currency,
                                            value = params.tapAuthorizationParams.amount
                                        ),
                                        description = params.description
                                    )
                                )
                            )
                            // The transfer response follows the authorized event. Other events are
                            // forwarded unchanged.
                            emit(response.toCreateTapTransferEvent())
                        }

                        else -> {
                            // Forward other authorization events (errors, UI messages)
                            emit(event)
                        }
                    }
                }
            }
                Telemetry.finishSpan(span, true)
                return result
            }
        } catch (e: Exception) {
            Telemetry.recordException(span, e)
            Telemetry.finishSpan(span, false)
            throw e
        }
    }

    private fun createTransactionMetadata(customerAccountId: UUID): ByteArray {
        // A new random deviceId is made for every transaction, so it does not identify the device
        // across calls.
        val deviceId = UUID.randomUUID()
        val metadata =
            AuthorizationMetadata(
                deviceId,
                terminalConfiguration.partnerId,
                customerAccountId,
                versionInfo
            )
        // The metadata is passed to the transaction as UTF-8 JSON bytes.
        return Json.encodeToString(metadata).toByteArray(Charsets.UTF_8)
    }

    private fun createValidatedRrn(customerReferenceNumber: String?): String {
        return if (customerReferenceNumber != null) {
            // An empty string passes both checks. isLetterOrDigit accepts any Unicode letter or
            // digit, not only ASCII.
            require(customerReferenceNumber.length <= 12) {
                "Customer reference number cannot be longer than 12 characters"
            }
            require(customerReferenceNumber.all { it.isLetterOrDigit() }) {
                "Customer reference number must be alphanumeric"
            }
            customerReferenceNumber
        } else {
            // The fallback is the last 12 digits of the epoch millis, e.g. 1700000000123 becomes
            // "700000000123". Two calls in the same millisecond get the same value.
            System.currentTimeMillis().toString().takeLast(12)
        }
    }

    /**
     * This when is an expression with no else, so it must cover every StartMppTransactionEvent. A
     * new subtype will not compile until it is mapped here.
     */
    internal fun StartMppTransactionEvent.toCreateTapAuthorizationEvent(): CreateTapAuthorizationEvent {
        return when (this) {
            is StartMppTransactionEvent.Error -> TapAuthorizationError.UnknownFailure(IllegalStateException(message))
            is StartMppTransactionEvent.HardwareAttestationFailure -> TapAuthorizationError.HardwareAttestationFailure(reason)
            is StartMppTransactionEvent.InternalSdkError -> when {
                (throwable?.message ?: "").startsWith("||10069||502") -> AuthorizationResultEvent.AuthorizationFailed
                else -> TapAuthorizationError.UnknownFailure(throwable)
            }
            StartMppTransactionEvent.NetworkConnectionError -> TapAuthorizationError.NetworkConnectionFailed
            StartMppTransactionEvent.NfcReaderError -> TapAuthorizationError.NfcReaderFailure
            is StartMppTransactionEvent.UnsupportedVerificationMethod -> TapAuthorizationError.UnsupportedVerificationMethod(method)

            StartMppTransactionEvent.Authorizing -> UiMessageEvent.Authorizing
            StartMppTransactionEvent.ClearDisplay -> UiMessageEvent.ClearDisplay
            StartMppTransactionEvent.HoldCardStill -> UiMessageEvent.HoldCardStill
            StartMppTransactionEvent.PresentCard -> UiMessageEvent.PresentCard
            StartMppTransactionEvent.PresentCardAgain -> UiMessageEvent.PresentCardAgain
            StartMppTransactionEvent.RemoveCard -> UiMessageEvent.RemoveCard
            StartMppTransactionEvent.SeeCardholderPhone -> UiMessageEvent.SeeCardholderPhone
            StartMppTransactionEvent.TryAnotherCard -> UiMessageEvent.TryAnotherCard

            is StartMppTransactionEvent.TransactionAuthorized -> AuthorizationResultEvent.TransactionAuthorized(this.token)
            StartMppTransactionEvent.TransactionCancelled -> AuthorizationResultEvent.TransactionCancelled
            StartMppTransactionEvent.TransactionNotAuthorized -> AuthorizationResultEvent.TransactionNotAuthorized
            StartMppTransactionEvent.TransactionTimedOut -> AuthorizationResultEvent.TransactionTimedOut
        }
    }

    override suspend fun dispose() {
        val span = Telemetry.startSpan("dispose")
        
        try {
            return span.makeCurrent().use {
                // The span ends only if the terminal is disposed without throwing. Otherwise the
                // catch below records the exception.
                mppTerminal.dispose()
                Telemetry.finishSpan(span, true)
            }
        } catch (e: Exception) {
            Telemetry.recordException(span, e)
            Telemetry.finishSpan(span, false)
            throw e
        }
    }
}
