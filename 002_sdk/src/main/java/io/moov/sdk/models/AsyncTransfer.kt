/*
 * Holds a transfer's ID and creation time. The ID uses the serial name transferID, and custom
 * serializers handle the UUID and OffsetDateTime fields.
 */
package io.moov.sdk.models

import io.moov.sdk.models.serializers.OffsetDateTimeSerializer
import io.moov.sdk.models.serializers.UUIDSerializer

import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AsyncTransfer(
    @SerialName("transferID")
    @Serializable(with = UUIDSerializer::class)
    val transferId: UUID,

    @Serializable(with = OffsetDateTimeSerializer::class)
    val createdOn: OffsetDateTime,
)
