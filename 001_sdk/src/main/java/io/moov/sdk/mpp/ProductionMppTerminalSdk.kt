/*
 * Turns the terminal SDK's callback-based terminal creation into a suspending call that returns a
 * CreateMppTerminalResult. createMppTerminal initializes the SDK with the stored context and
 * requests a terminal. It then resumes the caller from the SDK callback with either a
 * ProductionMppTerminalWrapper around the new terminal or a result mapped from the failure cause.
 * A throw from initialization or creation becomes InternalSdkError instead. Progress and outcome
 * are added as events on the tracing span that was current when the call began.
 */
package io.moov.sdk.mpp

import android.content.Context
import android.util.Log
import com.mypinpad.tsdk.api.TerminalSdk
import com.mypinpad.tsdk.api.TsdkManualInitializer
import com.mypinpad.tsdk.api.callbacks.TerminalCreationFailure
import com.mypinpad.tsdk.api.callbacks.TerminalCreationFailureCause
import com.mypinpad.tsdk.api.callbacks.TerminalLogger
import com.mypinpad.tsdk.api.models.Endpoint
import com.mypinpad.tsdk.api.models.PinPadConfiguration
import com.mypinpad.tsdk.api.models.authorization.AuthorizationGrant
import io.moov.sdk.SDKLogger
import io.moov.sdk.getStringStackTrace
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Span
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ProductionMppTerminalSdk(
    private val context: Context,
) : MppTerminalSdk {
    override suspend fun createMppTerminal(
        authorizationGrant: AuthorizationGrant,
        endpoint: Endpoint,
        logger: SDKLogger,
    ): CreateMppTerminalResult {
        // Read once before suspending, so events added later from inside the SDK callback go to
        // the caller's span, whatever thread the callback runs on.
        val span = Span.current()
        return suspendCancellableCoroutine { cont ->
            span.addEvent(
                "Creating MPP terminal",
                Attributes.of(
                    AttributeKey.stringKey("mpp_endpoint_class"),
                    endpoint::class.java.name,
                    AttributeKey.stringKey("authorization_scope"),
                    authorizationGrant.scope,
                ),
            )
            Log.d("MPP", "Creating terminal")
            try {
                // Runs on every call, ahead of createTerminal and inside the try, so a throw from
                // initialization is returned as InternalSdkError carrying the throwable instead of
                // escaping the coroutine.
                TsdkManualInitializer.init(context)

                TerminalSdk.createTerminal(
                    context = context,
                    config =
                        TerminalSdk.Configuration(
                            pinPadConfiguration = PinPadConfiguration(),
                        ),
                    endpoint = endpoint,
                    authorizationGrant = authorizationGrant,
                ) { terminal, failure ->
                    Log.d(
                        "MPP",
                        "onTerminal: $terminal, failure: $failure, installationId: ${terminal?.installationId}",
                    )
                    val result =
                        when {
                            // A non-null terminal wins even when a failure is also supplied, and
                            // that failure is then ignored.
                            terminal != null -> {
                                // A null installation id is recorded as an empty string attribute.
                                val installationId = terminal.installationId.orEmpty()
                                span.addEvent(
                                    "MPP terminal created",
                                    Attributes.of(AttributeKey.stringKey("installation_id"), installationId),
                                )
                                // The wrapper gets the same logger, so later session logging still
                                // reaches the caller's SDKLogger.
                                CreateMppTerminalResult.Created(
                                    ProductionMppTerminalWrapper(terminal = terminal, logger = logger),
                                )
                            }

                            failure != null -> {
                                span.addEvent(
                                    "MPP terminal creation failed",
                                    Attributes.of(AttributeKey.stringKey("failure_cause"), failure.cause.name),
                                )
                                failure.toCreateMppTerminalResult(logger)
                            }

                            else -> {
                                logger.log("createMppTerminal: onTerminal: terminal and failure are null")
                                span.addEvent("createMppTerminal: onTerminal: terminal and failure are null")
                                // Receiving neither a terminal nor a failure is reported as an
                                // internal error with no throwable attached.
                                CreateMppTerminalResult.InternalSdkError()
                            }
                        }
                    // The callback must fire at most once, because resuming an already resumed
                    // continuation throws. A terminal created after the caller cancelled is disposed.
                    cont.resume(result) { _, _, _ -> terminal?.dispose() }
                }
            } catch (t: Throwable) {
                Log.e("MPP", "createMppTerminal", t)
                logger.log("createMppTerminal: caught Exception: ${t.getStringStackTrace()}")
                span.recordException(t)
                // Covers a throw from init or from the createTerminal call itself; the throwable
                // is kept in the result and also recorded on the span.
                cont.resume(CreateMppTerminalResult.InternalSdkError(t))
            }
        }
    }

    /**
     * Some SDK causes share one result. NETWORK_CONNECTION_ERROR and NO_INTERNET_ACCESS both
     * become NetworkConnectionError. The when has no else branch, so every cause is named
     * explicitly.
     */
    private fun TerminalCreationFailure.toCreateMppTerminalResult(logger: SDKLogger): CreateMppTerminalResult =
        when (cause) {
            TerminalCreationFailureCause.NETWORK_CONNECTION_ERROR -> {
                CreateMppTerminalResult.NetworkConnectionError
            }

            TerminalCreationFailureCause.DEVICE_STATE_FAILURE -> {
                CreateMppTerminalResult.DeviceStateFailure
            }

            TerminalCreationFailureCause.UNSUPPORTED_ANDROID_OS_VERSION -> {
                CreateMppTerminalResult.UnsupportedAndroidOsVersion
            }

            // These are the only causes written to the logger. The InternalSdkError returned
            // carries no throwable, so this log line is the only record of which cause occurred.
            TerminalCreationFailureCause.INTERNAL_ERROR, TerminalCreationFailureCause.TERMINAL_NOT_INITIALISED_YET -> {
                logger.log("terminal creation failed with $cause")
                CreateMppTerminalResult.InternalSdkError()
            }

            TerminalCreationFailureCause.READER_CONNECTION_FAILURE -> {
                CreateMppTerminalResult.NfcReaderConnectionFailure
            }

            TerminalCreationFailureCause.READER_PERMISSION_REQUIRED -> {
                CreateMppTerminalResult.NfcReaderPermissionRequired
            }

            TerminalCreationFailureCause.READER_CONFIGURATION_ERROR -> {
                CreateMppTerminalResult.NfcReaderConfigurationError
            }

            TerminalCreationFailureCause.NO_INTERNET_ACCESS -> {
                CreateMppTerminalResult.NetworkConnectionError
            }

            // Maps to InternalError, a separate result from InternalSdkError, and is not logged.
            TerminalCreationFailureCause.ISOLATED_PROCESS_EXCEPTION -> {
                CreateMppTerminalResult.InternalError
            }
        }

    /**
     * Sends each SDK log line to Logcat under the MPP tag and nowhere else.
     */
    class MppLogger : TerminalLogger {
        override fun log(out: String) {
            Log.d("MPP", out)
        }
    }

    /**
     * Forwards each SDK log line unchanged to the supplied SDKLogger, and also to Logcat under the
     * MppRedacted tag.
     */
    class RedactedMppLogger(
        val sdkLogger: SDKLogger,
    ) : TerminalLogger {
        override fun log(out: String) {
            sdkLogger.log(out)
            Log.d("MppRedacted", out)
        }
    }
}
