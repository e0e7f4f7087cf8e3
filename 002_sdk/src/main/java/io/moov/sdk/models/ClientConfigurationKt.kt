/*
 * Builds an HTTP Basic Authorization header value by Base64-encoding the UTF-8 bytes of
 * "publicKey:secretKey".
 */
@file:JvmName("ClientConfigurationKt")

package io.moov.sdk.models

import java.util.Base64
import kotlin.text.Charsets

fun ClientConfiguration.asBasicAuthString(): String {
    return "Basic ${Base64.getEncoder().encodeToString("$publicKey:$secretKey".toByteArray(Charsets.UTF_8))}"
}
