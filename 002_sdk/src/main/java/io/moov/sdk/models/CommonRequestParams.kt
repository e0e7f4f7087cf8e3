package io.moov.sdk.models

/**
 * Parameters that are shared across multiple types of requests.
 *
 * @property headers Custom HTTP headers to add to the request for tracking
 * @property accessToken For Oauth, the access token used for the request.
 */
data class CommonRequestParams(
    val accessToken: String? = null,
    val headers: Map<String, String> = HashMap()
)
