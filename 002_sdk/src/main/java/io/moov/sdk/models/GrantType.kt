/*
 * Lists two grant types, each serialized under the snake_case string given in its SerialName.
 */
package io.moov.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GrantType {
    @SerialName("client_credentials") CLIENT_CREDENTIALS, @SerialName("refresh_token") REFRESH_TOKEN
}
