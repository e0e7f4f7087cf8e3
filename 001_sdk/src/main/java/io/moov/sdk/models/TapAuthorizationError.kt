/*
 * Lists the ways a tap authorization can fail as a sealed set, each also a
 * CreateTapAuthorizationEvent, so a `when` over it can be exhaustive; some cases carry a reason or
 * cause.
 */
package io.moov.sdk.models

sealed interface TapAuthorizationError : CreateTapAuthorizationEvent {
    data class UnsupportedVerificationMethod(
        val method: VerificationMethod,
    ) : TapAuthorizationError

    data class InvalidConfiguration(
        val reason: String?,
    ) : TapAuthorizationError

    /**
     * The cause is optional and defaults to null.
     */
    data class UnknownFailure(
        val throwable: Throwable? = null,
    ) : TapAuthorizationError

    data object NetworkConnectionFailed : TapAuthorizationError

    data object NfcReaderFailure : TapAuthorizationError

    data class HardwareAttestationFailure(
        val reason: String? = null,
    ) : TapAuthorizationError
    
    data object LocationPermissionDenied : TapAuthorizationError
}
