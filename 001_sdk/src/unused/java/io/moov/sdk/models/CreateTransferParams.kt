/*
 * Transfer-creation parameters: a non-negative ULong amount, a Currency, two required UUIDs and
 * four nullable text fields.
 */
package io.moov.sdk.models

import java.util.Currency
import java.util.UUID

data class CreateTransferParams(
    val amount: ULong,
    val currency: Currency,
    val partnerAccountID: UUID,
    val destinationPaymentMethodID: UUID,
    val customerAccountID: String?,
    val description: String?,
    val dynamicDescriptor: String?,
    val customerReferenceNumber: String?,
)
