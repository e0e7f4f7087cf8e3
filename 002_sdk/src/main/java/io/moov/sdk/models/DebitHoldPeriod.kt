package io.moov.sdk.models

import kotlinx.serialization.Serializable

/**
 * How long an ACH debit is held before the funds are released, serialized using each constant's
 * name.
 */
@Serializable
enum class DebitHoldPeriod {
    NO_HOLD,
    ONE_DAY,
    TWO_DAY
}
