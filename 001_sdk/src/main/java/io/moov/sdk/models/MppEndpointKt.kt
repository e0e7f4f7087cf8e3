/*
 * Converts MppEndpoint to the tsdk Endpoint type. Because the `when` is exhaustive, any new enum
 * constant must be mapped here before the code compiles.
 */
@file:JvmName("MppEndpointKt")

package io.moov.sdk.models

import com.mypinpad.tsdk.api.models.Endpoint
import com.mypinpad.tsdk.api.models.IntegrationEndpoint

fun MppEndpoint.asMppEndpoint(): Endpoint = when (this) {
    MppEndpoint.Integration -> IntegrationEndpoint
}
