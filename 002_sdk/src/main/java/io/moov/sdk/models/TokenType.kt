/*
 * Token type enum whose only value is BEARER.
 */
package io.moov.sdk.models

enum class TokenType {
    BEARER
}
