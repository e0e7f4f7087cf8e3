package io.moov.sdk.models

import kotlinx.serialization.Serializable

/**
 * Why a card transaction is initiated, serialized using each constant's name.
 */
@Serializable
enum class TransactionSource {
    FIRST_RECURRING,
    RECURRING,
    UNSCHEDULED
}
