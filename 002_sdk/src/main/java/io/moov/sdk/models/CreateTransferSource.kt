package io.moov.sdk.models

import io.moov.sdk.models.serializers.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every source field is optional and defaults to null, and nothing here requires one to be set.
 * The two UUIDs go out under the "transferID" and "paymentMethodID" keys.
 */
@Serializable
data class CreateTransferSource(
    /**
     * ID of an existing transfer that can be used as source of a subsequent transfer.
     */
    @SerialName("transferID")
    @Serializable(with = UUIDSerializer::class)
    val transferId: UUID? = null,
    /**
     * ID of an existing payment method to be used as the source of the transfer.
     */
    @SerialName("paymentMethodID")
    @Serializable(with = UUIDSerializer::class)
    val paymentMethodId: UUID? = null,
    /**
     * Moov.js payment token to be used as the source of the transfer.
     */
    val paymentToken: String? = null,
    val cardDetails: CreateTransferSourceCard? = null,
    val achDetails: CreateTransferSourceACH? = null
)
