// Stand-in for io.opentelemetry.android.OpenTelemetryRum from the OpenTelemetry Android agent,
// which no registry here serves whole: only the members the SDK uses, over the real
// io.opentelemetry:opentelemetry-api.
package io.opentelemetry.android

import io.opentelemetry.api.OpenTelemetry

/**
 * What an app's telemetry set-up hands the SDK: any OpenTelemetry, by implementing this.
 */
interface OpenTelemetryRum {
    val openTelemetry: OpenTelemetry

    companion object {
        /** One whose spans go nowhere. */
        @JvmStatic
        fun noop(): OpenTelemetryRum = object : OpenTelemetryRum {
            override val openTelemetry: OpenTelemetry = OpenTelemetry.noop()
        }
    }
}
