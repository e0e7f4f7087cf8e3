// Stand-in for the terminal SDK com.mypinpad.tsdk (the phone's card reader and its service), which no
// registry serves: only the members that io.moov.sdk calls.
package com.mypinpad.tsdk.api.callbacks

/** Receives the terminal SDK's log lines. */
interface TerminalLogger {
    fun log(out: String)
}

data class UiMessage(val id: UiMessageId)

data class TerminalCreationFailure(val cause: TerminalCreationFailureCause)

data class SessionActivationFailure(val cause: SessionActivationFailureCause)

/** How a transaction ended: one of these reaches onResult, once. */
sealed interface TransactionResult

class TransactionCompleted(val processingResult: ProcessingResult, val metadata: ByteArray?) : TransactionResult

data class TransactionCancelled(val reason: TransactionCancelReason) : TransactionResult

data class TransactionFailed(val error: TransactionErrorCause, val exception: Throwable? = null) : TransactionResult

sealed interface ProcessingResult

data object TransactionApproved : ProcessingResult

data object TransactionNotAuthorised : ProcessingResult

enum class UiMessageId {
    PRESENT_CARD, PRESENT_CARD_AGAIN, HOLD_STILL, CARD_READ_OK_PLEASE_REMOVE, AUTHORISING_PLEASE_WAIT,
    TRY_ANOTHER_CARD, PROCESSING_ERROR, CONTACTLESS_DISABLED, CLEAR_DISPLAY, SEE_PHONE, PLEASE_ENTER_PIN,
    INCORRECT_PIN, APPROVED_PLEASE_SIGN,
}

enum class TransactionCancelReason {
    USER_CANCELLED_PIN_PAD, TRANSACTION_WAS_TERMINATED, DEVICE_STATE_FAILURE, TIME_CHECK_ERROR,
    SESSION_DEACTIVATED, TERMINAL_DISPOSED, CARD_READER_DISCONNECTED, CARD_READ_FAILURE,
    ISOLATED_PROCESS_EXCEPTION,
}

enum class TransactionErrorCause {
    NO_INTERNET_ACCESS, NETWORK_CONNECTION_ERROR, MICROPHONE_USAGE_DETECTED, CAMERA_USAGE_DETECTED,
    EXTERNAL_CAMERA_DETECTED, NFC_ERROR, APP_IN_BACKGROUND, TOTAL_ELAPSED_TIMEOUT, DISCOVERY_TIMEOUT,
    ON_CARD_SCANNED_HOOK_TIMEOUT, AUTHORIZATION_IN_PROGRESS_TIMEOUT, HOST_CALLBACK_ERROR,
    MANUAL_PAN_ENTRY_TIMEOUT, PIN_ENTRY_ACCUMULATED_TIMEOUT, PIN_ENTRY_TIMEOUT, PIN_PAD_OBSCURED_ERROR,
    PIN_PAD_DETACHED_ERROR, PIN_PAD_LAUNCH_TIMEOUT, INTERNAL_ERROR, UNSUPPORTED_NFC_TAG,
    INTERNAL_AUTHENTICATION_ERROR,
}

enum class TerminalCreationFailureCause {
    NETWORK_CONNECTION_ERROR, DEVICE_STATE_FAILURE, UNSUPPORTED_ANDROID_OS_VERSION, INTERNAL_ERROR,
    TERMINAL_NOT_INITIALISED_YET, READER_CONNECTION_FAILURE, READER_PERMISSION_REQUIRED,
    READER_CONFIGURATION_ERROR, NO_INTERNET_ACCESS, ISOLATED_PROCESS_EXCEPTION,
}

enum class SessionActivationFailureCause {
    NETWORK_CONNECTION_ERROR, DEVICE_STATE_FAILURE, CARD_READER_DISCONNECTED, NFC_ERROR,
    CONFIGURATION_VALIDATION_HASH_FAILURE, DEACTIVATED, ISOLATED_PROCESS_EXCEPTION, NO_INTERNET_ACCESS,
    LOCATION_PERMISSION_MISSING, LOCATION_DISABLED, INTERNAL_ERROR,
}
