/*
 * Serializable card destination options whose optional dynamic descriptor defaults to null.
 */
package io.moov.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateTransferDestinationCard(

    val dynamicDescriptor: String? = null
)
