package io.moov.sdk.models

import io.moov.sdk.models.serializers.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only async has a default (true); accountId is written as "accountID", and both UUIDs go through
 * UUIDSerializer.
 */
@Serializable
data class CreateTransferParams(

    val async: Boolean = true,

    @Serializable(with = UUIDSerializer::class)
    val idempotencyKey: UUID,

    @Serializable(with = UUIDSerializer::class)
    @SerialName("accountID")
    val accountId: UUID,

    /**
     * The details for the new transfer.
     */
    val createTransfer: CreateTransfer
)
