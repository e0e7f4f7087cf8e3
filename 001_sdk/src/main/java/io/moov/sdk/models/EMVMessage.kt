/*
 * Constants naming EMV card-reading prompts and results, such as ENTER_PIN or APPROVED; none
 * carries display text.
 */
package io.moov.sdk.models

enum class EMVMessage {
    APPROVED,
    NOT_AUTHORIZED,
    ENTER_PIN,
    PROCESSING_ERROR,
    REMOVE_CARD,
    WELCOME,
    PRESENT_CARD,
    PROCESSING,
    CARD_READ_OK,
    INSERT_OR_SWIPE,
    PRESENT_ONE_CARD_ONLY,
    APPROVED_SIGN,
    AUTHORIZING,
    TRY_ANOTHER_CARD,
    INSERT_CARD,
    CLEAR_DISPLAY,
    SEE_PHONE,
    PRESENT_CARD_AGAIN
}
