/*
 * Narrows tap transfer events to those emitted during authorization.
 */
package io.moov.sdk.models

sealed interface CreateTapAuthorizationEvent : CreateTapTransferEvent
