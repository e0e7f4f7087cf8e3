/*
 * Holds the identifiers and version details attached to a tap authorization, serialized with
 * kotlinx; UUIDs go through UUIDSerializer and two keys use an uppercase ID spelling.
 */
package io.moov.sdk.models

import io.moov.sdk.models.serializers.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthorizationMetadata(
  @Serializable(with = UUIDSerializer::class) val idempotencyKey: UUID,
  @Serializable(with = UUIDSerializer::class)
  @SerialName("partnerAccountID")
  val partnerAccountId: UUID,
  @Serializable(with = UUIDSerializer::class)
  @SerialName("customerAccountID")
  val customerAccountId: UUID?,
  val versionInfo: VersionInfo,
)
