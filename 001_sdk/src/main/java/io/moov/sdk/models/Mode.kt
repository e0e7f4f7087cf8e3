/*
 * Separates the SANDBOX environment from PRODUCTION; only these two values exist.
 */
package io.moov.sdk.models

enum class Mode {
    SANDBOX,
    PRODUCTION
}
