/*
 * Converts an AccessToken to and from a five-field token response: access_token, refresh_token,
 * token_type, expires_in and scope. Encoding turns the absolute expiry into seconds remaining and
 * joins scopes with spaces. Decoding reads fields by index in whatever order they arrive, then
 * rebuilds the expiry from the current clock and splits scope on spaces. Both directions rely on
 * the element indices 0 to 4 set by the descriptor, so its order and the index literals must
 * change together. Because expiry is measured against the clock at each call, an encode followed
 * by a later decode shifts the expiry by the time between them.
 */
package io.moov.sdk.models

import java.time.Instant

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AccessTokenSerializer : KSerializer<AccessToken> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("AccessTokenResponse") {
        element("access_token", String.serializer().descriptor)
        element("refresh_token", String.serializer().descriptor)
        element("token_type", String.serializer().descriptor)
        element("expires_in", Long.serializer().descriptor)
        element("scope", String.serializer().descriptor)
    }

    override fun serialize(encoder: Encoder, value: AccessToken) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.accessToken)
        composite.encodeStringElement(descriptor, 1, value.refreshToken)
        composite.encodeStringElement(descriptor, 2, value.tokenType.encode())
        // Written as the seconds left until the expiry, as expires_in means; sub-second precision
        // of the Instant is dropped.
        composite.encodeLongElement(descriptor, 3, value.expires.epochSecond - Instant.now().epochSecond)
        // An empty scope list encodes as an empty string, while [read, write] becomes "read
        // write".
        composite.encodeStringElement(descriptor, 4, value.scopes.joinToString(" "))
        composite.endStructure(descriptor)
    }

    private fun TokenType.encode(): String {
        return when (this) {
            // This when is an expression, so adding a TokenType constant fails to compile until it
            // gets a branch here.
            TokenType.BEARER -> "Bearer"
        }
    }

    // Unknown token types fall back to BEARER.
    private fun String.decode(): TokenType {
        return when (this) {
            "Bearer" -> TokenType.BEARER
            else -> TokenType.BEARER
        }
    }

    override fun deserialize(decoder: Decoder): AccessToken {
        // Absent fields keep these defaults, so a missing expires_in makes the token expire now.
        var accessToken: String = ""
        var refreshToken: String = ""
        var tokenType: TokenType = TokenType.BEARER
        var expires: Long = 0
        var scope: String = ""

        val composite = decoder.beginStructure(descriptor)
        mainLoop@ while (true) {
            // Each decoded index fills one field, and a repeated field overwrites the earlier
            // value.
            when (val i = composite.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> break@mainLoop
                0 -> accessToken = composite.decodeStringElement(descriptor, i)
                1 -> refreshToken = composite.decodeStringElement(descriptor, i)
                2 -> tokenType = composite.decodeStringElement(descriptor, i).decode()
                3 -> expires = composite.decodeLongElement(descriptor, i)
                4 -> scope = composite.decodeStringElement(descriptor, i)
                else -> throw IllegalStateException("Unexpected index: $i")
            }
        }
        // expires_in is the token's lifetime in seconds from now.
        val expiresAt = Instant.now().plusSeconds(expires)
        // An empty scope string splits into a list holding one empty string, not an empty list.
        val scopes = scope.split(" ")
        val result = AccessToken(accessToken, expiresAt, refreshToken, scopes, tokenType)
        composite.endStructure(descriptor)

        return result
    }
}
