/*
 * Lists the two verification methods as enum constants: PIN and SIGNATURE.
 */
package io.moov.sdk.models

enum class VerificationMethod {
    PIN,

    SIGNATURE,
}
