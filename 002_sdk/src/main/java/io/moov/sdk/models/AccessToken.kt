/*
 * Holds an access token with its expiry, refresh token and scopes, serialized through
 * AccessTokenSerializer.
 */
package io.moov.sdk.models

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable(with = AccessTokenSerializer::class)
data class AccessToken(
    val accessToken: String,
    val expires: Instant,
    val refreshToken: String,
    val scopes: List<String>,
    val tokenType: TokenType,
)
