/*
 * Lets kotlinx.serialization carry java.util.Currency as a JSON string. Decoding uses
 * Currency.getInstance, which throws IllegalArgumentException for a code it does not know, so an
 * unknown code fails the whole decode.
 */
package io.moov.sdk.models.serializers

import java.util.Currency
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A currency as its ISO 4217 code, e.g. "USD".
 */
object CurrencySerializer : KSerializer<Currency> {
    /**
     * A STRING primitive, so the value appears in JSON as a bare string, not an object.
     */
    override val descriptor = PrimitiveSerialDescriptor("java.util.Currency", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Currency) = encoder.encodeString(value.currencyCode)

    override fun deserialize(decoder: Decoder): Currency = Currency.getInstance(decoder.decodeString())
}
