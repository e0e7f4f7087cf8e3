/*
 * Writes an OffsetDateTime with ISO_OFFSET_DATE_TIME and parses it back with the same formatter,
 * so the offset survives the round trip: a value at +02:00 stays +02:00 rather than becoming UTC.
 * A string that lacks an offset fails to parse with DateTimeParseException instead of taking a
 * default zone.
 */
package io.moov.sdk.models.serializers

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * An OffsetDateTime as an ISO 8601 string, e.g. "2024-05-01T12:30:00Z".
 */
object OffsetDateTimeSerializer : KSerializer<OffsetDateTime> {
    override val descriptor = PrimitiveSerialDescriptor("java.time.OffsetDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: OffsetDateTime) =
        encoder.encodeString(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))

    override fun deserialize(decoder: Decoder): OffsetDateTime =
        OffsetDateTime.parse(decoder.decodeString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}
