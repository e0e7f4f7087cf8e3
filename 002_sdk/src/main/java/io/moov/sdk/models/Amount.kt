/*
 * Pairs a currency with a whole-number amount, and the currency is serialized through
 * CurrencySerializer.
 */
package io.moov.sdk.models

import io.moov.sdk.models.serializers.CurrencySerializer

import java.util.Currency

import kotlinx.serialization.Serializable

@Serializable
data class Amount(
    @Serializable(with = CurrencySerializer::class)
    val currency: Currency,
    val amount: Long
)
