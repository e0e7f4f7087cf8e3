/*
 * Root type for every event in the tap transfer flow.
 */
package io.moov.sdk.models

sealed interface CreateTapTransferEvent
