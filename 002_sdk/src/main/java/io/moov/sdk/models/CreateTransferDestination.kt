package io.moov.sdk.models

import io.moov.sdk.models.serializers.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Destination of a transfer. */
@Serializable
data class CreateTransferDestination(
    /** `ID` for the payment method on an account to credit (for example, a card or bank account). */
    @SerialName("paymentMethodID")
    @Serializable(with = UUIDSerializer::class)
    val paymentMethodId: UUID,

    /** Card-specific details. */
    val cardDetails: CreateTransferDestinationCard? = null,

    /** ACH-specific details. */
    val achDetails: CreateTransferDestinationACH? = null,
)
