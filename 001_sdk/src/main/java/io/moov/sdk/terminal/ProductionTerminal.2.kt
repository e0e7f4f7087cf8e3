package io.moov.sdk.terminal

import android.util.Log
import io.moov.sdk.Client
import io.moov.sdk.SDKLogger
import io.moov.sdk.Utils
import io.moov.sdk.models.AndroidTerminalConfiguration
import io.moov.sdk.models.TerminalCreationResult
import io.moov.sdk.models.VersionInfo
import io.moov.sdk.models.asMppEndpoint
import io.moov.sdk.models.setAttributes
import io.moov.sdk.mpp.CreateMppTerminalResult
import io.moov.sdk.mpp.MppTerminal
import io.moov.sdk.mpp.MppTerminalSdk
import io.moov.sdk.telemetry.Telemetry
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.StatusCode
import com.mypinpad.tsdk.api.models.authorization.ClientCredentialsGrant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

private const val MPP_BAD_GATEWAY_ERROR_PREFIX = "||10069||502"

/**
 * Creates an MPP terminal, retrying per shouldRetry, and maps the outcome to a
 * TerminalCreationResult. The span is finished on every path, and cancellation is rethrown after
 * disposing any terminal already created.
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
        // Making the span current lets spans started during creation nest under it.
        span.makeCurrent().use {
            span.setAttributes(terminalConfig)
            span.setAttributes(versionInfo)
            span.setAttribute("has_moov_client", moovClient != null)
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
                    // This is counted before the call, so shouldRetry sees the current attempt. A
                    // cause-less SDK error retries after attempt 1 (1 < 2) but not after attempt 2
                    // (2 < 2 is false).
                    totalTries += 1

                    Log.d("createProductionTerminal", "Attempt: $totalTries")
                    span.addEvent(
                        "Creating terminal",
                        Attributes.of(AttributeKey.longKey("attempt_number"), totalTries.toLong()),
                    )

                    // Runs creation as non-cancellable so that a terminal created while the caller
                    // is cancelled is still returned and recorded in `terminal`, where the
                    // cancellation handler can dispose it instead of losing it.
                    withContext(NonCancellable) {
                        mppTerminalSdk.createMppTerminal(
                            authentication = ClientCredentialsGrant(
                                scope = terminalConfig.scope,
                                clientId = terminalConfig.clientId,
                                clientSecret = terminalConfig.clientSecret,
                            ),
                            mppEndPoint = terminalConfig.endpoint.asMppEndpoint(),
                            sdkLogger = logger,
                        ).also { result ->
                            terminal = (result as? CreateMppTerminalResult.Created)?.terminal
                        }
                    }
                }

                when (mppTerminalCreationResult) {
                    is CreateMppTerminalResult.Created -> {
                        // The MPP terminal passes to ProductionTerminal and is not disposed on
                        // this path.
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
                        TerminalCreationResult.TerminalConfigurationError(message = "NFC Reader Configuration Error")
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
                // Only the latest attempt's result is kept, and it is non-null only when that
                // attempt returned Created. Disposing it keeps a cancelled call from leaving a
                // live terminal with no owner.
                terminal?.dispose()
                span.recordException(e).setStatus(StatusCode.ERROR, "Terminal creation cancelled")
                throw e
            }

            Telemetry.finishSpan(span, success = true)

            return result
        }
    } catch (e: Exception) {
        Telemetry.recordException(span, e)
        Telemetry.finishSpan(span, success = false)

        throw e
    }
}
