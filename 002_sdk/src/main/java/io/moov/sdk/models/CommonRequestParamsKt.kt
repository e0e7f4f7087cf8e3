/*
 * Applies shared request parameters to a Ktor request builder: custom headers first, then a Bearer
 * token.
 */
@file:JvmName("CommonRequestParamsKt")

package io.moov.sdk.models

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

fun CommonRequestParams.build(builder: HttpRequestBuilder) {
    headers.forEach {
        builder.header(it.key, it.value)
    }
    // This is set after the header loop, so a non-null token replaces any Authorization value
    // taken from headers.
    accessToken?.let {
        builder.headers[HttpHeaders.Authorization] = "Bearer $it"
    }
}
