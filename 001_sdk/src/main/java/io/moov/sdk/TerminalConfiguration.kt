/*
 * Serializable holder for merchant and client credentials plus an EMV configuration string.
 */
package io.moov.sdk

import kotlinx.serialization.Serializable

@Serializable
data class TerminalConfiguration(
    val merchantId: String,
    val clientId: String,
    val clientSecret: String,
    val emvConfig: String,
)
