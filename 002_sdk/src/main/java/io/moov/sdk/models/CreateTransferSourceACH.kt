/*
 * Serializable optional ACH settings for a transfer source; every field defaults to null, so
 * callers can set any subset.
 */
package io.moov.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateTransferSourceACH(

    val companyEntryDescription : String? = null,
    val originatingCompanyName : String? = null,
    val debitHoldPeriod : DebitHoldPeriod? = null,
    val secCode : SECCode? = null,
)
