/*
 * Enumerates the four values allowed for an SEC code, serializable by name.
 */
package io.moov.sdk.models

import kotlinx.serialization.Serializable

@Serializable
enum class SECCode {
    WEB,
    PPD,
    CCD,
    TEL
}
