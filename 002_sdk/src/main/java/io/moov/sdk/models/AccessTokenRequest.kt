/*
 * Holds the fields of an access token request. Each snake_case JSON key maps to a camelCase
 * property. Only grantType is required; the optional fields default to null and scopes to an empty
 * list.
 */
package io.moov.sdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccessTokenRequest(
    @SerialName("grant_type")
    val grantType: GrantType,

    @SerialName("client_id")
    val clientId: String? = null,

    @SerialName("client_secret")
    val clientSecret: String? = null,

    @SerialName("refresh_token")
    val refreshToken: String? = null,

    val scopes: List<String> = emptyList(),
)
