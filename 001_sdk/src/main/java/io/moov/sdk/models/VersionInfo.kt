/*
 * Holds the app name, app version and SDK version as a kotlinx-serializable value.
 */
package io.moov.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
    val appName: String,
    val appVersion: String,
    val sdkVersion: String
)
