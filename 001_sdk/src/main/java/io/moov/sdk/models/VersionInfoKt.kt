/*
 * Writes a VersionInfo's three fields into a string map under the X-TTP keys below, or onto an
 * OpenTelemetry span as snake_case attributes.
 */
@file:JvmName("VersionInfoKt")

package io.moov.sdk.models

import io.opentelemetry.api.trace.Span

internal const val APP_NAME = "X-TTP-App"
internal const val APP_VERSION = "X-TTP-App-Version"
internal const val SDK_VERSION = "X-TTP-SDK-Version"

/**
 * Any existing entries under these keys are overwritten.
 */
internal fun MutableMap<String, String>.addVersionInfo(info: VersionInfo) {
    this[APP_NAME] = info.appName
    this[APP_VERSION] = info.appVersion
    this[SDK_VERSION] = info.sdkVersion
}

internal fun Span.setAttributes(info: VersionInfo) {
    this.setAttribute("app_name", info.appName)
    this.setAttribute("app_version", info.appVersion)
    this.setAttribute("sdk_version", info.sdkVersion)
}
