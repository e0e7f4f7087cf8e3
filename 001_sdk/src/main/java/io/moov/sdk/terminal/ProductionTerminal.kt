/*
 * Creates and runs a contactless card-payment terminal on top of an MppTerminal.
 * createProductionTerminal creates the underlying terminal, retrying some failures, and wraps it
 * in ProductionTerminal. ProductionTerminal.createTapAuthorization opens an MppSession, starts a
 * transaction and translates its events into CreateTapAuthorizationEvent values. createTapTransfer
 * runs that authorization and, once a token arrives, submits a transfer through the optional
 * client. Each entry point opens a telemetry span, records attributes and finishes it. The
 * returned flows are cold, so session setup and transfer calls happen only when a caller collects
 * them.
 */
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
import io.moov.sdk.models.TerminalCreationResult
import io.moov.sdk.models.asMppEndpoint
import io.moov.sdk.mpp.CreateMppTerminalResult
import io.moov.sdk.mpp.MppTerminalSdk
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import com.mypinpad.tsdk.api.models.authorization.ClientCredentialsGrant
import java.util.concurrent.CancellationException

/**
 * Holds one created MppTerminal together with its configuration. mppTerminal and
 * terminalConfiguration are internal, so other code in the module can reach them. moovClient may
 * be null, and then createTapTransfer emits an InvalidConfiguration event instead of making a
 * transfer.
 */
class ProductionTerminal(
    internal val mppTerminal: MppTerminal,
    internal val terminalConfiguration: AndroidTerminalConfiguration,
    private val versionInfo: VersionInfo,
    private val logger: SDKLogger,
    private val moovClient: Client? = null,
    ) : Terminal {

    /**
     * Returns a cold flow. The span is opened, tagged and finished with success as soon as the
     * flow object is built, and everything inside the flow body runs later, once per collection.
     * Exceptions thrown while building are recorded on the span and rethrown.
     */
    override suspend fun createTapAuthorization(
        params: TapAuthorizationParams
    ): Flow<CreateTapAuthorizationEvent> {
        val span = Telemetry.startSpan("ProductionTerminal.createTapAuthorization")
        
        try {
            return span.makeCurrent().use {
            // Record parameter attributes on the span
            span.setAttributes(params)
            span.setAttributes(terminalConfiguration)
            
            // Each of the three input checks below turns a failure into a single
            // InvalidConfiguration event and ends the flow before any session is opened, so the
            // collector sees exactly one event in that case.
            val result = flow {
            val config =
                try {
                    // emvConfig must be valid Base64, and the decoded bytes are passed to
                    // createMppSession as the session configuration.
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
                    // A null reference number is replaced by a generated one. A supplied one that
                    // is longer than 12 characters or has non-alphanumeric characters fails here
                    // with its require message.
                    createValidatedRrn(params.customerReferenceNumber)
                } catch (t: Throwable) {
                    emit(TapAuthorizationError.InvalidConfiguration(t.message)); return@flow
                }

            // Holds the created session outside the retry, so the finally block can deactivate it
            // whatever happens afterwards, including cancellation or an exception from the
            // transaction flow.
            var mppSession: MppSession? = null
            try {
                // Only NetworkConnectionError results are retried. Any other result, Created
                // included, ends the retry and is returned as sessionResult.
                val sessionResult =
                    Utils.retryOnErrorWithBackoff(
                        shouldRetry = { it is CreateMppSessionResult.NetworkConnectionError },
                        operation = {
                            withContext(NonCancellable) {
                                // Session creation runs in NonCancellable, so a cancelled
                                // collector cannot interrupt it between the session being created
                                // and being stored in mppSession for deactivation.
                                when (val createMppResult =
                                    mppTerminal.createMppSession(
                                        terminalConfiguration.merchantId,
                                        config
                                    )) {
                                    is CreateMppSessionResult.Created -> {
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
                        // Forwards each transaction event as it arrives, mapped one to one by
                        // toCreateTapAuthorizationEvent. emitAll returns only when the transaction
                        // flow completes, and after that finally deactivates the session.
                        emitAll(
                            sessionResult
                                .session
                                .startMppTransaction(
                                    params.amount.toLong(),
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
                        // The cause, when present, is attached to the span before the status is
                        // set. A null throwable is passed on unchanged inside UnknownFailure.
                        sessionResult.throwable?.let { span.recordException(it) }
                        span.setStatus(StatusCode.ERROR, "Unknown SDK error")
                        emit(TapAuthorizationError.UnknownFailure(sessionResult.throwable))
                    }
                    is CreateMppSessionResult.LocationPermissionDenied -> {
                        emit(TapAuthorizationError.LocationPermissionDenied)
                    }
                    is CreateMppSessionResult.InternalError -> {
                        span.setStatus(StatusCode.ERROR, "Internal error")
                        // InternalError is reported as a failed authorization result rather than
                        // as a TapAuthorizationError, unlike the other failure cases here.
                        emit(AuthorizationResultEvent.AuthorizationFailed)
                    }
                }
            } finally {
                // Runs after normal completion, on exceptions and on cancellation. It does nothing
                // when no session was created, for example when every attempt failed.
                mppSession?.deactivate()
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

    /**
     * Also returns a cold flow. The moovClient check, the authorization and the transfer call all
     * happen during collection, while the span finishes once the flow is built.
     */
    override suspend fun createTapTransfer(params: CreateTapTransferParams): Flow<CreateTapTransferEvent> {
        val span = Telemetry.startSpan("ProductionTerminal.createTapTransfer")

        try {
            return span.makeCurrent().use {
                span.setAttributes(params)
                span.setAttribute("has_moov_client", moovClient != null)
                val result = flow {
                val client = moovClient
                if (client == null) {
                    emit(TapAuthorizationError.InvalidConfiguration("No Moov API client configured"))
                    return@flow
                }

                // The nested authorization flow has its own span and session handling. Collecting
                // it here drives the card tap, and its session is deactivated when that collection
                // completes.
                val txAuthorization = createTapAuthorization(params.tapAuthorizationParams)

                // Events are handled in arrival order. The transfer is created only after the
                // TransactionAuthorized event, while the authorization flow is still being
                // collected.
                txAuthorization.collect { event ->
                    when (event) {
                        is AuthorizationResultEvent.TransactionAuthorized -> {
                            // Emit the authorized event first
                            emit(AuthorizationResultEvent.TransactionAuthorized(event.token))

                            // A new random idempotency key is made for each authorized token, so
                            // every collection sends its transfer request with a different key.
                            val idempotencyKey = UUID.randomUUID()
                            val transfersApi = client.TransfersApi()
                            val commonParams = CommonRequestParams(accessToken = params.accessToken)
                            // The transfer uses the authorization token as its source, takes the
                            // same currency and amount as the tap authorization, and is sent with
                            // params.accessToken. If createTransfer throws, the exception ends the
                            // flow for the collector after the authorized event has already been
                            // emitted.
                            val response = transfersApi.createTransfer(
                                commonParams,
                                CreateTransferParams(
                                    true,
                                    idempotencyKey,
                                    params.partnerAccountId,
                                    CreateTransfer(
                                        source = CreateTransferSource(
                                            paymentToken = event.token
                                        ),
                                        destination = CreateTransferDestination(
                                            paymentMethodId = params.destinationPaymentMethodId
                                        ),
                                        amount = Amount(
                                            currency = params.tapAuthorizationParams.currency,
                                            amount = params.tapAuthorizationParams.amount.toLong()
                                        ),
                                        description = params.description
                                    )
                                )
                            )
                            // The mapped transfer response is the last event emitted for this
                            // token.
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

    /**
     * Encodes a new AuthorizationMetadata as UTF-8 JSON bytes. deviceId is a random UUID made on
     * each call, so it differs between transactions, and customerAccountId may be null.
     */
    private fun createTransactionMetadata(customerAccountId: UUID?): ByteArray {
        val deviceId = UUID.randomUUID()
        val metadata =
            AuthorizationMetadata(
                deviceId,
                terminalConfiguration.partnerId,
                customerAccountId,
                versionInfo
            )
        return Json.encodeToString(metadata).toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns the supplied reference number unchanged after checking it, or a generated one.
     * require throws IllegalArgumentException, which createTapAuthorization turns into
     * InvalidConfiguration. An empty string passes both checks. isLetterOrDigit accepts letters
     * and digits of any script, not only ASCII.
     */
    private fun createValidatedRrn(customerReferenceNumber: String?): String {
        return if (customerReferenceNumber != null) {
            require(customerReferenceNumber.length <= 12) {
                "Customer reference number cannot be longer than 12 characters"
            }
            require(customerReferenceNumber.all { it.isLetterOrDigit() }) {
                "Customer reference number must be alphanumeric"
            }
            customerReferenceNumber
        } else {
            // Uses the last 12 digits of the current time in milliseconds. A 13-digit value such
            // as 1234567890123 becomes 234567890123, and a value of 12 digits or fewer is kept
            // whole.
            System.currentTimeMillis().toString().takeLast(12)
        }
    }

    /**
     * Failure events become TapAuthorizationError values, display prompts become UiMessageEvent
     * values and outcomes become AuthorizationResultEvent values. An InternalSdkError whose cause
     * message starts with MPP_BAD_GATEWAY_ERROR_PREFIX becomes AuthorizationFailed. A null cause
     * or message is compared as an empty string, so it becomes UnknownFailure. The when is an
     * expression with no else branch, so a new event subtype will not compile until it is mapped
     * here.
     */
    internal fun StartMppTransactionEvent.toCreateTapAuthorizationEvent(): CreateTapAuthorizationEvent {
        return when (this) {
            is StartMppTransactionEvent.Error -> TapAuthorizationError.UnknownFailure(IllegalStateException(message))
            is StartMppTransactionEvent.HardwareAttestationFailure -> TapAuthorizationError.HardwareAttestationFailure(reason)
            is StartMppTransactionEvent.InternalSdkError -> when {
                (throwable?.message ?: "").startsWith(MPP_BAD_GATEWAY_ERROR_PREFIX) -> AuthorizationResultEvent.AuthorizationFailed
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

    /**
     * Disposes the wrapped MppTerminal inside a span. A failure is recorded on the span, which is
     * finished as failed, and the exception is rethrown to the caller.
     */
    override suspend fun dispose() {
        val span = Telemetry.startSpan("dispose")
        
        try {
            return span.makeCurrent().use {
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

/**
 * Compared against the start of an InternalSdkError cause message in toCreateTapAuthorizationEvent
 * to choose AuthorizationFailed over UnknownFailure.
 */
private const val MPP_BAD_GATEWAY_ERROR_PREFIX = "||10069||502"

/**
 * Creates the underlying MppTerminal with a client-credentials grant built from the configuration.
 * It returns either a ready ProductionTerminal or a TerminalCreationResult describing why creation
 * failed. Failures come back as values, while cancellation and other exceptions are recorded on
 * the span and rethrown.
 */
internal suspend fun createProductionTerminal(
    mppTerminalSdk: MppTerminalSdk,
    terminalConfig: AndroidTerminalConfiguration,
    versionInfo: VersionInfo,
    logger: SDKLogger,
    moovClient: Client? = null
): TerminalCreationResult {
    val span = Telemetry.startSpan("createProductionTerminal")

    try {
        span.makeCurrent().use {
            span.setAttributes(terminalConfig)
            span.setAttributes(versionInfo)
            span.setAttribute("has_moov_client", moovClient != null)
            // Both variables are written inside the retry lambda and read outside it. totalTries
            // feeds shouldRetry, and terminal keeps the last created terminal so it can be
            // disposed if the call is cancelled.
            var totalTries = 0
            var terminal: MppTerminal? = null

            // Network errors are always retried; SDK errors without a cause only while fewer than two attempts were made.
            fun shouldRetry(
                mppTerminalCreationResult: CreateMppTerminalResult
            ): Boolean {
                return when (mppTerminalCreationResult) {
                    is CreateMppTerminalResult.InternalSdkError ->
                        mppTerminalCreationResult.throwable == null && totalTries < 2
                    is CreateMppTerminalResult.NetworkConnectionError -> true
                    else -> false
                }
            }

            val result = try {
                val mppTerminalCreationResult = Utils.retryOnErrorWithBackoff(shouldRetry = { shouldRetry(it) }) {
                    // Incremented before each call, so shouldRetry sees the number of attempts
                    // made so far. A causeless InternalSdkError after attempt 1 gives 1 < 2 and is
                    // retried. After attempt 2 it gives 2 < 2, which is false, so that result is
                    // returned.
                    totalTries += 1

                    Log.d("createProductionTerminal", "Attempt: $totalTries")
                    span.addEvent(
                        "Creating terminal",
                        Attributes.of(AttributeKey.longKey("attempt_number"), totalTries.toLong()),
                    )

                    // Creation runs in NonCancellable, so the call finishes and any created
                    // terminal is stored before a cancellation can surface. The catch below then
                    // disposes that terminal.
                    withContext(NonCancellable) {
                        mppTerminalSdk.createMppTerminal(
                            authorizationGrant = ClientCredentialsGrant(
                                scope = terminalConfig.scope,
                                clientId = terminalConfig.clientId,
                                clientSecret = terminalConfig.clientSecret,
                            ),
                            endpoint = terminalConfig.endpoint.asMppEndpoint(),
                            logger = logger,
                        ).also { result ->
                            terminal = (result as? CreateMppTerminalResult.Created)?.terminal
                        }
                    }
                }

                // Turns each creation result into the public result type. Every failure case also
                // marks the span as an error, and only InternalSdkError attaches its cause.
                when (mppTerminalCreationResult) {
                    is CreateMppTerminalResult.Created -> {
                        TerminalCreationResult.Created(
                            ProductionTerminal(
                                mppTerminalCreationResult.terminal,
                                terminalConfig,
                                versionInfo,
                                logger,
                                moovClient
                            )
                        )
                    }

                    CreateMppTerminalResult.InternalError -> {
                        span.setStatus(StatusCode.ERROR, "Internal error")
                        TerminalCreationResult.UnknownError()
                    }
                    is CreateMppTerminalResult.InternalSdkError -> {
                        mppTerminalCreationResult.throwable?.let { span.recordException(it) }
                        span.setStatus(StatusCode.ERROR, "Unknown SDK error")
                        TerminalCreationResult.UnknownError(mppTerminalCreationResult.throwable)
                    }
                    CreateMppTerminalResult.NfcReaderConfigurationError -> {
                        span.setStatus(StatusCode.ERROR, "NFC reader configuration error")
                        // The reason text is fixed here, and no detail from the underlying result
                        // is passed on.
                        TerminalCreationResult.TerminalConfigurationError(reason = "NFC Reader Configuration Error")
                    }
                    CreateMppTerminalResult.NfcReaderConnectionFailure -> {
                        span.setStatus(StatusCode.ERROR, "NFC reader connection failure")
                        TerminalCreationResult.NfcReaderConnectionFailure
                    }
                    CreateMppTerminalResult.NfcReaderPermissionRequired -> {
                        span.setStatus(StatusCode.ERROR, "NFC reader permission required")
                        TerminalCreationResult.NfcReaderPermissionRequired
                    }
                    CreateMppTerminalResult.NetworkConnectionError -> {
                        span.setStatus(StatusCode.ERROR, "Network connection error")
                        TerminalCreationResult.NetworkConnectionFailed
                    }
                    CreateMppTerminalResult.UnsupportedAndroidOsVersion -> {
                        span.setStatus(StatusCode.ERROR, "Unsupported Android version")
                        TerminalCreationResult.UnsupportedAndroidVersion
                    }
                    CreateMppTerminalResult.DeviceStateFailure -> {
                        span.setStatus(StatusCode.ERROR, "Device state failure")
                        TerminalCreationResult.DeviceAttestationFailed
                    }
                }
            } catch (e: CancellationException) {
                // A cancellation disposes any terminal already created, since no
                // ProductionTerminal will own it. The exception is then rethrown, so the outer
                // catch also records it and finishes the span as failed.
                terminal?.dispose()
                span.recordException(e).setStatus(StatusCode.ERROR, "Terminal creation cancelled")
                throw e
            }

            // Reached for every returned result, failures included. The success flag only means no
            // exception escaped, and failure results keep the error status set above.
            Telemetry.finishSpan(span, success = true)

            return result
        }
    } catch (e: Exception) {
        Telemetry.recordException(span, e)
        Telemetry.finishSpan(span, success = false)

        throw e
    }
}
