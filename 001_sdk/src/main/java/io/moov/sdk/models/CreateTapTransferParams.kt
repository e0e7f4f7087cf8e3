/*
 * Holds the inputs needed to create a tap transfer.
 */
package io.moov.sdk.models

import java.util.UUID

/**
 * The authorization data and the three UUIDs are required, while the access token, description and
 * dynamic descriptor default to null.
 */
data class CreateTapTransferParams(
    val tapAuthorizationParams: TapAuthorizationParams,
    val partnerAccountId: UUID,
    val merchantAccountId: UUID,
    val destinationPaymentMethodId: UUID,
    val accessToken: String? = null,
    val description: String? = null,
    val dynamicDescriptor: String? = null,
)
