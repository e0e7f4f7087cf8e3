package io.moov.sdk.mpp

import com.mypinpad.tsdk.api.models.Endpoint
import com.mypinpad.tsdk.api.models.authorization.AuthorizationGrant

import io.moov.sdk.SDKLogger

/**
 * Entry point for initializing a MYPINPAD terminal
 */
interface MppTerminalSdk {

    /**
     *  Creates a MYPINPAD terminal authenticated with the given [AuthorizationGrant]
     *
     * @param authorizationGrant Authorization grant for the terminal
     * @param endpoint Endpoint configuration
     * @param logger Implementation of [SDKLogger] to use for processing log messages
     *
     * @return a [CreateMppTerminalResult.Created] if initialization was successful,
     * or another [CreateMppTerminalResult] describing why a terminal could not be initialized.
     */
    suspend fun createMppTerminal(
        authorizationGrant: AuthorizationGrant,
        endpoint: Endpoint,
        logger: SDKLogger,
    ): CreateMppTerminalResult
}
