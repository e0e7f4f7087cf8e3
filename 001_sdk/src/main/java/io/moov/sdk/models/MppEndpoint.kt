/*
 * Lists the endpoint choices; Integration is serialized as the string "integration".
 */
package io.moov.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MppEndpoint {
    @SerialName("integration") Integration,
}
