package io.moov.sdk

import io.moov.sdk.models.CreateTapAuthorizationEvent
import io.moov.sdk.models.CreateTapTransferEvent
import io.moov.sdk.models.CreateTapTransferParams
import io.moov.sdk.models.TapAuthorizationParams
import kotlinx.coroutines.flow.Flow

/**
 * A card terminal on this phone, made by MoovSDK.createTerminal.
 */
interface Terminal {
    /** UI messages of a card tap, then one authorization result or error. */
    suspend fun createTapAuthorization(params: TapAuthorizationParams): Flow<CreateTapAuthorizationEvent>

    /** The tap's authorization events, then, on approval, the transfer's response. */
    suspend fun createTapTransfer(params: CreateTapTransferParams): Flow<CreateTapTransferEvent>

    /** Releases the terminal. */
    suspend fun dispose()
}
