/*
 * Final outcomes of a tap authorization; only a successful one carries a token, and every outcome
 * is also a transfer-flow event.
 */
package io.moov.sdk.models

sealed interface AuthorizationResultEvent : CreateTapAuthorizationEvent {
  data class TransactionAuthorized(
    val token: String,
  ) : AuthorizationResultEvent

  data object TransactionNotAuthorized : AuthorizationResultEvent

  data object AuthorizationFailed : AuthorizationResultEvent

  data object TransactionCancelled : AuthorizationResultEvent

  data object TransactionTimedOut : AuthorizationResultEvent
}
