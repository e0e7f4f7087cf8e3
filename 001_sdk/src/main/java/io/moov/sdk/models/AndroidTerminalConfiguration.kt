/*
 * Holds a terminal's settings under short serial names, builds them from JWT claims using the same
 * keys, and records most of them as span attributes for tracing.
 */
package io.moov.sdk.models

import com.nimbusds.jwt.JWTClaimsSet
import io.moov.sdk.models.serializers.UUIDSerializer
import io.opentelemetry.api.trace.Span
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The serial names match the claim keys read in toAndroidTerminalConfiguration, so JSON and JWT
 * share one key set; gid is the only nullable field.
 */
@Serializable
data class AndroidTerminalConfiguration(

    @Serializable(with = UUIDSerializer::class)
    @SerialName("pid")
    val partnerId: UUID,

    @Serializable(UUIDSerializer::class)
    @SerialName("mid")
    val merchantId: UUID,

    @SerialName("emv")
    val emvConfig: String,

    @SerialName("cid")
    val clientId: String,

    @SerialName("sec")
    val clientSecret: String,

    @SerialName("scp")
    val scope: String,

    @SerialName("ept")
    val endpoint: MppEndpoint,

    @Serializable(UUIDSerializer::class)
    @SerialName("gid")
    val gatewayId: UUID?,
)

/**
 * emvConfig and clientSecret are not recorded, and gateway_id is set only when present.
 */
fun Span.setAttributes(cfg: AndroidTerminalConfiguration) {
    setAttribute("partner_id", cfg.partnerId.toString())
    setAttribute("merchant_id", cfg.merchantId.toString())
    setAttribute("client_id", cfg.clientId)
    setAttribute("terminal_config.scope", cfg.scope)
    setAttribute("mpp_endpoint", cfg.endpoint.toString())
    cfg.gatewayId?.let { setAttribute("gateway_id", it.toString()) }
}

fun JWTClaimsSet.toAndroidTerminalConfiguration(): AndroidTerminalConfiguration {
    // A missing gid claim gives null, but a present value that is not a UUID makes fromString
    // throw IllegalArgumentException.
    val gatewayId = getStringClaim("gid")?.let { UUID.fromString(it) }
    return AndroidTerminalConfiguration(
        partnerId = UUID.fromString(getStringClaim("pid")),
        merchantId = UUID.fromString(getStringClaim("mid")),
        emvConfig = getStringClaim("emv"),
        clientId = getStringClaim("cid"),
        clientSecret = getStringClaim("sec"),
        scope = getStringClaim("scp"),
        // The claim holds the bare enum name; quote it so it parses as a JSON string.
        endpoint = Json.decodeFromString<MppEndpoint>("\"" + getStringClaim("ept") + "\""),
        gatewayId = gatewayId,
    )
}
