package io.moov.sdk.mpp

import java.util.UUID

/**
 * A reusable token for a Mypinpad SDK authorization.
 */
interface MppTerminal {
    /**
     * Creates a secure MYPINPAD session.
     *
     * @param merchantId The ID of the merchant for which the transaction will be made
     * @param emvConfiguration EMV configuration to be used
     */
    suspend fun createMppSession(merchantId: UUID, emvConfiguration: ByteArray): CreateMppSessionResult

    /**
     * Disposes the current MYPINPAD terminal and releases allocated resources
     *
     */
    suspend fun dispose()
}
