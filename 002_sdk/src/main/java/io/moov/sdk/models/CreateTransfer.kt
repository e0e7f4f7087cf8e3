package io.moov.sdk.models

import kotlinx.serialization.Serializable

/**
 * The details of a new transfer: where the money comes from, where it goes, and how much.
 */
@Serializable
data class CreateTransfer(
    val source: CreateTransferSource,
    val destination: CreateTransferDestination,
    val amount: Amount,
    val description: String? = null,
)
