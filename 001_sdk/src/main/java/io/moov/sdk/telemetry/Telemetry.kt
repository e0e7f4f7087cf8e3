package io.moov.sdk.telemetry

import io.opentelemetry.android.OpenTelemetryRum
import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.Tracer

object Telemetry {
    private const val INSTRUMENTATION_NAME = "io.moov.sdk"

    /**
     * Starts as a no-op so spans made before init do nothing instead of failing.
     */
    private var openTelemetryRum: OpenTelemetryRum = OpenTelemetryRum.noop()

    /**
     * Initializes the telemetry with OpenTelemetryRum
     *
     * @param openTelemetryRum The OpenTelemetryRum instance used in the app for tracking
     */
    fun init(openTelemetryRum: OpenTelemetryRum) {
        // getTracer reads this field on every startSpan, so a replacement affects only spans
        // started after it.
        this.openTelemetryRum = openTelemetryRum
    }

    /**
     * Gets a tracer instance from OpenTelemetry
     */
    private fun getTracer(): Tracer =
        openTelemetryRum.openTelemetry.getTracer(
                INSTRUMENTATION_NAME,
                "0.15.0"
        )

    /**
     * Starts a new span with the given name
     *
     * @param operationName The name of the span
     * @return The created span
     */
    fun startSpan(operationName: String): Span =
        getTracer()
                .spanBuilder(operationName)
                .setAllAttributes(
                        createTelemetryAttributes()
                )
                .startSpan()

    /**
     * Creates telemetry attributes for spans
     */
    private fun createTelemetryAttributes(): Attributes =
            Attributes.of(
                AttributeKey.stringKey("build.variant"),
                "debug",
                AttributeKey.stringKey("library.name"),
                "moov-android-sdk",
                AttributeKey.stringKey("library.version"),
                "0.15.0"
        )

    /**
     * Records an exception on the given span
     *
     * @param span The span to record the exception on
     * @param exception The exception to record
     */
    fun recordException(span: Span, exception: Throwable) {
        span.recordException(exception)
    }

    /**
     * Sets the status and message on the given span
     *
     * @param span The span to set status on
     * @param status The status code to set
     * @param message Optional status message
     */
    fun setStatus(span: Span, status: StatusCode, message: String? = null) {
        // A null message becomes an empty description.
        span.setStatus(status, message ?: "")
    }

    /**
     * Completes a span with the given status
     *
     * @param span The span to finish
     * @param success Whether the operation was successful
     * @param message Optional status or error message
     */
    fun finishSpan(span: Span, success: Boolean = true, message: String? = null) {
        if (success) {
            span.setStatus(StatusCode.OK)
        } else {
            span.setStatus(StatusCode.ERROR, message ?: "Operation failed")
        }
        // end comes after setStatus, so the status is set before the span ends.
        span.end()
    }

    /**
     * Creates a span around a block of code
     *
     * @param operationName The name of the span
     * @param block The code block to execute within the span
     * @return The result of the block
     */
    inline fun <T> withSpan(
            operationName: String,
            block: (Span) -> T
    ): T {
        val span = startSpan(operationName)
        return try {
            // The span is current only while the block runs and the span is finished. use closes
            // the scope before the catch runs, so an exception is recorded after the scope is
            // gone.
            span.makeCurrent().use {
                val result = block(span)
                finishSpan(span, true)
                result
            }
        } catch (e: Exception) {
            recordException(span, e)
            finishSpan(span, false)
            // The same exception reaches the caller. The span is already ended with ERROR and the
            // fixed "Operation failed" text, not the exception's message.
            throw e
        }
    }
}
