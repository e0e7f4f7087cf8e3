/*
 * Copies authorization metadata onto an OpenTelemetry span as string attributes.
 */
package io.moov.sdk.models

import io.opentelemetry.api.trace.Span

fun Span.setAttributes(metadata: AuthorizationMetadata) {
  this.setAttribute("idempotency_key", metadata.idempotencyKey.toString())
  this.setAttribute("partner_account_id", metadata.partnerAccountId.toString())
  // When the customer account ID is null, no attribute is written.
  metadata.customerAccountId?.let { this.setAttribute("customer_account_id", it.toString()) }
  this.setAttributes(metadata.versionInfo)
}
