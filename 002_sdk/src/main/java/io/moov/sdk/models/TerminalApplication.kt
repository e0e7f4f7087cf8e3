package io.moov.sdk.models

import io.moov.sdk.models.serializers.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A terminal application: the Android app, by package name, that may run a terminal.
 */
@Serializable
data class TerminalApplication(
    @SerialName("terminalApplicationID")
    @Serializable(with = UUIDSerializer::class)
    val terminalApplicationId: UUID,

    val packageName: String,
)
