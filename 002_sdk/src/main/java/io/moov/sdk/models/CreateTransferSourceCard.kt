/*
 * Serializable optional card settings for a transfer source, both defaulting to null.
 */
package io.moov.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateTransferSourceCard(

    val dynamicDescriptor : String? = null,
    val transactionSource : TransactionSource? = null,
)
