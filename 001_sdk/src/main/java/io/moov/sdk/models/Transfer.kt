/*
 * Records a transfer request on a span as string attributes, first passing the nested
 * authorization params to another setAttributes overload.
 */
package io.moov.sdk.models

import io.opentelemetry.api.trace.Span

fun Span.setAttributes(params: CreateTapTransferParams) {
	setAttributes(params.tapAuthorizationParams)
	setAttribute("partner_account_id", params.partnerAccountId.toString())
	setAttribute("merchant_account_id", params.merchantAccountId.toString())
	setAttribute("destination_payment_method_id", params.destinationPaymentMethodId.toString())
	// Null optional fields are skipped, not recorded.
	params.description?.let { setAttribute("transfer_description", it) }
	params.dynamicDescriptor?.let { setAttribute("dynamic_descriptor", it) }
}
