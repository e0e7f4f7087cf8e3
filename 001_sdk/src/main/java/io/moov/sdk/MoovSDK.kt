/*
 * Bootstraps the payment terminal SDK for an Android app and builds production terminals from
 * signed configuration, recording each step as a telemetry span. onApplicationCreated must run
 * first in the application process, because it installs the TSDK loggers and stores the SDKLogger
 * that both createTerminal variants later read. One createTerminal takes a compact JWS string
 * directly. The other obtains it from the Moov API, first resolving the terminal application by
 * this app's package name when no ID is given. Both verify the JWS against the EC keys bundled in
 * the raw keys resource before converting its claims and calling createProductionTerminal, and
 * every failure is returned as a TerminalConfigurationError rather than thrown.
 */
package io.moov.sdk

import android.app.Application
import android.content.Context
import android.util.Log
import com.mypinpad.tsdk.api.TerminalSdk
import com.mypinpad.tsdk.api.TsdkManualInitializer
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jwt.SignedJWT
import io.moov.sdk.models.ClientConfiguration
import io.moov.sdk.models.ListTerminalApplicationsResponse
import io.moov.sdk.models.TerminalConfigurationResponse
import io.moov.sdk.models.TerminalCreationResult
import io.moov.sdk.models.VersionInfo
import io.moov.sdk.models.addVersionInfo
import io.moov.sdk.models.setAttributes
import io.moov.sdk.models.toAndroidTerminalConfiguration
import io.moov.sdk.mpp.ProductionMppTerminalSdk
import io.moov.sdk.telemetry.Telemetry
import io.moov.sdk.terminal.createProductionTerminal
import io.opentelemetry.android.OpenTelemetryRum
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.StatusCode
import java.util.UUID

class MoovSDK private constructor() {
    companion object Factory {
        /**
         * Set only by onApplicationCreated, and only when application init is allowed; both
         * createTerminal methods read it, so calling them before that has happened throws on the
         * uninitialised lateinit property.
         */
        private lateinit var logger: SDKLogger

        @JvmStatic
        fun onApplicationCreated(application: Application, logger: SDKLogger, openTelemetryRum: OpenTelemetryRum = OpenTelemetryRum.noop()) {
            // Telemetry is initialised before any span is opened; with the default noop instance
            // the span calls below still run but record nothing.
            Telemetry.init(openTelemetryRum)
            Telemetry.withSpan("MoovSDK.onApplicationCreated") { span ->
                span.setAttribute("is_application_init_allowed", TerminalSdk.isApplicationInitAllowed())
                // TSDK initialisation, logger setup and storing the logger all happen only in this
                // branch; when the check is false the method just records the attribute and
                // returns.
                if (TerminalSdk.isApplicationInitAllowed()) {
                    TsdkManualInitializer.applicationCreated(application)
                    span.addEvent("TSDK manual initialization complete")
                    TerminalSdk.setLogger(ProductionMppTerminalSdk.MppLogger())
                    TerminalSdk.setRedactedLogger(ProductionMppTerminalSdk.RedactedMppLogger(logger))
                    span.addEvent("Loggers configured")
                    this.logger = logger
                }
            }
        }

        /**
         * Returns the same flag that gates TSDK initialisation in onApplicationCreated.
         */
        @JvmStatic
        fun isApplicationProcess(): Boolean {
            return TerminalSdk.isApplicationInitAllowed()
        }

        @Suppress("Unused")
        @JvmStatic
        suspend fun createTerminal(context: Context, terminalConfig: String): TerminalCreationResult {
            // Each early return@withSpan below leaves only this lambda, so its error result
            // becomes the value of createTerminal.
            return Telemetry.withSpan("MoovSDK.createTerminalFromConfig") { span ->
                val terminalConfiguration = try {
                    // The key set is reread from the bundled raw resource on every call; no keys
                    // are cached between calls.
                    val keys = JWKSet.load(context.resources.openRawResource(R.raw.keys))
                    val jws = SignedJWT.parse(terminalConfig)
                    // An unknown key ID makes this line throw instead of returning an error, and
                    // the catch below turns that exception into a TerminalConfigurationError.
                    val verifier = ECDSAVerifier(keys.getKeyByKeyId(jws.header.keyID).toECKey())
                    span.setAttribute("jwt.key_id", jws.header.keyID)
                    // A well-formed token with a bad signature returns false here rather than
                    // throwing, so it needs its own error path separate from the catch.
                    if (!jws.verify(verifier)) {
                        span.addEvent("JWT signature verification failed")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError(
                            "cannot validate terminal configuration signature"
                        )
                    }
                    span.addEvent("JWT signature verified")
                    jws.jwtClaimsSet.toAndroidTerminalConfiguration()
                } catch (e: Exception) {
                    // recordException returns the span, which lets the error status be set in the
                    // same chain; e.message may be null and is passed through as is.
                    span.recordException(e).setStatus(StatusCode.ERROR, "Failed to parse terminal configuration")
                    return@withSpan TerminalCreationResult.TerminalConfigurationError(e.message)
                }
                span.setAttribute("terminal.gateway_id", terminalConfiguration.gatewayId.toString())
                span.setAttribute("terminal.merchant_id", terminalConfiguration.merchantId.toString())

                val versionInfo = getVersionInfo(context)

                // Gets the application context rather than the passed context, which may be an
                // activity.
                val mppTerminalSdk = ProductionMppTerminalSdk(context.applicationContext)
                createProductionTerminal(
                    mppTerminalSdk = mppTerminalSdk,
                    terminalConfig = terminalConfiguration,
                    versionInfo = versionInfo,
                    logger = logger,
                )
            }
        }

        /*
         * Set up a new Terminal device.
         *
         *  @Param context               The Android context, which can be an application or an activity
         *  @Param clientConfiguration   A configuration for the Moov API Client
         *  @Param accountId             An identifier of the Moov Account that this Terminal belongs to
         *  @Param terminalApplicationId The terminal application to use; when null it is looked up
         *                               by this application's package name
         *  @Returns                     A terminal, if successful, or an error
         * */
        @Suppress("Unused")
        @JvmStatic
        suspend fun createTerminal(
            context: Context,
            clientConfiguration: ClientConfiguration,
            accountId: UUID,
            terminalApplicationId: UUID? = null,
        ): TerminalCreationResult {
            // Unlike the JWS overload, this one fetches the signed configuration over the API and
            // passes the built client on to the terminal.
            return Telemetry.withSpan("MoovSDK.createTerminalFromAPI") { span ->
                span.setAttribute("api_host", clientConfiguration.host)
                span.setAttribute("account_id", accountId.toString())
                span.setAttribute("terminal_application_id", terminalApplicationId?.toString())

                val versionInfo = getVersionInfo(context)
                // Kept ahead of building the Client, which is handed the configuration with these headers.
                val headers = clientConfiguration.headers.toMutableMap().apply { addVersionInfo(versionInfo) }
                span.setAttributes(versionInfo)

                val client = Client(clientConfiguration.copy(headers = headers))

                // An explicit terminalApplicationId skips the list request entirely.
                val applicationId = if (terminalApplicationId != null) {
                    terminalApplicationId
                } else {
                    // find this application's TerminalApplicationID
                    span.addEvent("Determining terminal application ID")
                    val resp =
                        client.TerminalApplicationApi().listTerminalApplications()
                    // Each non-success response ends the call with a short lowercase message; only
                    // Failure carries a throwable, which is logged and attached to the span.
                    when (resp) {
                        is ListTerminalApplicationsResponse.Failure -> {
                            Log.e(
                                "MoovSDK",
                                "fetching terminal configuration: ${resp.throwable.message}",
                                resp.throwable
                            )
                            span.recordException(resp.throwable)
                                .setStatus(StatusCode.ERROR, "API request failed")
                            return@withSpan TerminalCreationResult.TerminalConfigurationError(resp.throwable.message)
                        }

                        ListTerminalApplicationsResponse.Forbidden -> {
                            span.setStatus(StatusCode.ERROR, "Forbidden")
                            return@withSpan TerminalCreationResult.TerminalConfigurationError("forbidden")
                        }

                        ListTerminalApplicationsResponse.InternalServerError -> {
                            span.setStatus(StatusCode.ERROR, "Internal server error")
                            return@withSpan TerminalCreationResult.TerminalConfigurationError("internal server error")
                        }

                        ListTerminalApplicationsResponse.NotAuthorized -> {
                            span.setStatus(StatusCode.ERROR, "Not authorized")
                            return@withSpan TerminalCreationResult.TerminalConfigurationError("not authorized")
                        }

                        ListTerminalApplicationsResponse.NotFound -> {
                            span.setStatus(StatusCode.ERROR, "Not Found")
                            return@withSpan TerminalCreationResult.TerminalConfigurationError("not found")
                        }

                        ListTerminalApplicationsResponse.RateLimited -> {
                            span.setStatus(StatusCode.ERROR, "Too many requests")
                            return@withSpan TerminalCreationResult.TerminalConfigurationError("too many requests")
                        }

                        is ListTerminalApplicationsResponse.Success -> {
                            span.addEvent(
                                "Fetched terminal applications",
                                Attributes.of(
                                    AttributeKey.longKey("application_count"),
                                    resp.apps.size.toLong()
                                )
                            )
                            // Picks the first application whose packageName equals this app's
                            // package name, e.g. apps for "com.a" and "com.b" on an app packaged
                            // as "com.b" give the second one's ID; no match yields null.
                            resp.apps.firstOrNull { it.packageName == versionInfo.appName }?.terminalApplicationId
                        }
                    }
                }

                // Reached with null only when the list succeeded but no entry matched the package
                // name.
                if (applicationId == null) {
                    span.setStatus(StatusCode.ERROR, "Terminal application not found")
                    return@withSpan TerminalCreationResult.TerminalConfigurationError("terminal application not found")
                }
                // get the terminal configuration
                val terminalConfigurationApi = client.TerminalConfigurationApi()
                val terminalConfigResponse =
                    terminalConfigurationApi.getTerminalConfiguration(
                        accountId = accountId,
                        terminalApplicationId = applicationId
                    )
                // Records the response's simple class name, such as Success or Forbidden, whatever
                // the outcome.
                span.setAttribute(
                    "get_terminal_config_response",
                    terminalConfigResponse::class.java.simpleName
                )
                // Mirrors the list-response handling above, with the same messages per case; on
                // success the value is the compact JWS string parsed below.
                val terminalConfig = when (terminalConfigResponse) {
                    is TerminalConfigurationResponse.Failure -> {
                        Log.e(
                            "MoovSDK",
                            "fetching terminal configuration: ${terminalConfigResponse.throwable.message}",
                            terminalConfigResponse.throwable
                        )
                        span.recordException(terminalConfigResponse.throwable)
                            .setStatus(StatusCode.ERROR, "API request failed")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError(terminalConfigResponse.throwable.message)
                    }

                    TerminalConfigurationResponse.Forbidden -> {
                        span.setStatus(StatusCode.ERROR, "Forbidden")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError("forbidden")
                    }

                    TerminalConfigurationResponse.InternalServerError -> {
                        span.setStatus(StatusCode.ERROR, "Internal server error")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError("internal server error")
                    }

                    TerminalConfigurationResponse.NotAuthorized -> {
                        span.setStatus(StatusCode.ERROR, "Not authorized")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError("not authorized")
                    }

                    TerminalConfigurationResponse.NotFound -> {
                        span.setStatus(StatusCode.ERROR, "Not Found")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError("not found")
                    }

                    TerminalConfigurationResponse.RateLimited -> {
                        span.setStatus(StatusCode.ERROR, "Too many requests")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError("too many requests")
                    }

                    is TerminalConfigurationResponse.Success -> {
                        span.addEvent("Fetched terminal configuration")
                        // The configuration field of the response's configuration holds the signed
                        // token that SignedJWT.parse reads below.
                        terminalConfigResponse.configuration.configuration
                    }
                }
                // Parsing, key lookup, verification and claim conversion all sit in one try, so
                // malformed tokens, resource errors or bad claims all become a
                // TerminalConfigurationError with the exception message.
                val terminalConfiguration = try {
                    val keys = JWKSet.load(context.resources.openRawResource(R.raw.keys))

                    val jws = SignedJWT.parse(terminalConfig)
                    val key = keys.getKeyByKeyId(jws.header.keyID)
                    span.setAttribute("jwt.key_id", jws.header.keyID)
                    // Unlike the JWS overload, a missing key is checked explicitly here, so the
                    // error names the key ID rather than coming from an exception.
                    if (key == null) {
                        span.addEvent("JWT Key not found")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError("cannot find key ${jws.header.keyID}")
                    }
                    val verifier = ECDSAVerifier(key.toECKey())
                    // A false result here means the token parsed and the key exists but the
                    // signature does not match it.
                    if (!jws.verify(verifier)) {
                        span.addEvent("JWT signature verification failed")
                        return@withSpan TerminalCreationResult.TerminalConfigurationError(
                            "cannot validate terminal configuration signature"
                        )
                    }
                    span.addEvent("JWT signature verified")
                    jws.jwtClaimsSet.toAndroidTerminalConfiguration()
                } catch (e: Exception) {
                    span.recordException(e)
                        .setStatus(StatusCode.ERROR, "Failed to parse terminal configuration")
                    return@withSpan TerminalCreationResult.TerminalConfigurationError(e.message)
                }
                // Only the gateway ID is written to the debug log; the remaining configuration
                // goes to the span attributes.
                Log.d("MoovSDK", "parsed terminal config (gatewayId=${terminalConfiguration.gatewayId})")
                span.setAttributes(terminalConfiguration)

                // create terminal
                val mppTerminalSdk = ProductionMppTerminalSdk(context.applicationContext)
                // The API client is passed only on this path; the JWS overload calls
                // createProductionTerminal without one.
                createProductionTerminal(
                    mppTerminalSdk = mppTerminalSdk,
                    terminalConfig = terminalConfiguration,
                    versionInfo = versionInfo,
                    logger = logger,
                    moovClient = client,
                )
            }
        }

        /**
         * The version info feeds both the request headers and span attributes, and its appName is
         * the package name matched against the terminal application list.
         */
        private fun getVersionInfo(context: Context): VersionInfo {
            // Flags of 0 request only basic package info, which is enough for versionName.
            val appPi = context.packageManager.getPackageInfo(context.packageName, 0)

            // versionName can be null, in which case "unknown" is reported; the SDK version is a
            // fixed string in this method.
            return VersionInfo(
                appName = context.packageName,
                appVersion = appPi.versionName ?: "unknown",
                sdkVersion = "0.15.0"
            )
        }

    }
}
