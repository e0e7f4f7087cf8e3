/*
 * Holds an unsigned amount, its currency and two optional customer identifiers.
 */
package io.moov.sdk.models

import java.util.Currency
import java.util.UUID

data class TapAuthorizationParams(
    val amount: ULong,
    val currency: Currency,
    val customerAccountId: UUID? = null,
    val customerReferenceNumber: String? = null
)
