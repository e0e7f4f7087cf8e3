/*
 * Records a tap authorization's amount, currency code and optional customer fields as span
 * attributes, skipping any optional field that is null.
 */
package io.moov.sdk.models

import io.opentelemetry.api.trace.Span

fun Span.setAttributes(params: TapAuthorizationParams) {
    setAttribute("amount_cents", params.amount.toLong())
    setAttribute("currency", params.currency.currencyCode)
    params.customerAccountId?.let { setAttribute("customer_account_id", it.toString()) }
    params.customerReferenceNumber?.let { setAttribute("customer_reference_number", it) }
}
