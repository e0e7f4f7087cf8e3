package io.moov.sdk.models

/**
 * The configuration for the Moov client.
 *
 * @property host The host for the client.
 * @property publicKey The public key for Basic Auth
 * @property secretKey The secret key for Basic Auth
 */
data class ClientConfiguration(val host: String,
                          val publicKey: String,
                          val secretKey: String,
                          val headers: Map<String, String> = hashMapOf())
