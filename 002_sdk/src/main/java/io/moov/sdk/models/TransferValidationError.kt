package io.moov.sdk.models

import kotlinx.serialization.Serializable

/**
 * The body of a 422 answer to a create-transfer request: what was wrong, and for each invalid
 * field, why.
 */
@Serializable
data class TransferValidationError(
    val error: String,
    val fields: Map<String, String> = emptyMap(),
)
