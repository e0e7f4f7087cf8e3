package io.moov.sdk.mpp

import java.util.Currency
import java.util.UUID

import kotlinx.coroutines.flow.Flow

/**
 * A reusable token for a MYPINPAD session.
 */
interface MppSession {
    /**
     * Initiates a payment transaction using the active MPP session.
     *
     * @param amount Transaction amount.
     * @param currency Currency of the transaction in which [amount] is expressed
     * @param rrn Reference identifier of the sale to attach to the transaction.
     * @param metadata Some metadata to attach to the transaction.
     * @param gatewayId Optional ID of the payment gateway.
     * @return a Flow of [StartMppTransactionEvent]s for the transaction
     */
    suspend fun startMppTransaction(
        amount: Long,
        currency: Currency,
        rrn: String,
        metadata: ByteArray,
        gatewayId: UUID? = null,
    ): Flow<StartMppTransactionEvent>

    /**
     * Deactivates the current MPP session
     */
    suspend fun deactivate()
}
