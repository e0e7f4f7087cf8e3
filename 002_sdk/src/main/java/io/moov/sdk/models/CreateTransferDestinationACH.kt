package io.moov.sdk.models

import kotlinx.serialization.Serializable

/** ACH-specific details. */
@Serializable
data class CreateTransferDestinationACH(
    /** Description of the company entry. */
    val companyEntryDescription: String? = null,

    /** Name of the originating company. */
    val originatingCompanyName: String? = null,
)
