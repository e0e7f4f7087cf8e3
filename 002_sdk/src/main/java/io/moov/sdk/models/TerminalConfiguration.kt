/*
 * Serializable model holding a terminal's configuration as one required string.
 */
package io.moov.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class TerminalConfiguration(
    val configuration: String,
)
