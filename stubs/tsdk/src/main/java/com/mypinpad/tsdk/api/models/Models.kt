// Stand-in for the terminal SDK com.mypinpad.tsdk (the phone's card reader and its service), which no
// registry serves: only the members that io.moov.sdk calls.
package com.mypinpad.tsdk.api.models

import java.util.UUID

/** Which of the terminal service's environments a terminal talks to. */
sealed interface Endpoint

data object IntegrationEndpoint : Endpoint

/** A currency by its ISO 4217 numeric code, e.g. 840 for USD. */
data class Iso4217Currency(val numericCode: Int)

enum class TransactionType { PURCHASE }

class PinPadConfiguration

class TransactionParameters(
    val amount: Long,
    val amountOther: Long,
    val currency: Iso4217Currency,
    val transactionType: TransactionType,
    val transactionReferenceNumber: String,
    val metadata: ByteArray,
    val requestorId: UUID?,
)
