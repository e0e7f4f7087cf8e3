// Stand-in for the terminal SDK com.mypinpad.tsdk (the phone's card reader and its service), which no
// registry serves: only the members that io.moov.sdk calls.
package com.mypinpad.tsdk.api

import com.mypinpad.tsdk.api.callbacks.SessionActivationFailure
import com.mypinpad.tsdk.api.callbacks.SessionActivationFailureCause
import com.mypinpad.tsdk.api.callbacks.TerminalCreationFailureCause
import com.mypinpad.tsdk.api.callbacks.TransactionApproved
import com.mypinpad.tsdk.api.callbacks.TransactionCancelReason
import com.mypinpad.tsdk.api.callbacks.TransactionCancelled
import com.mypinpad.tsdk.api.callbacks.TransactionCompleted
import com.mypinpad.tsdk.api.callbacks.TransactionResult
import com.mypinpad.tsdk.api.callbacks.UiMessage
import com.mypinpad.tsdk.api.callbacks.UiMessageId
import com.mypinpad.tsdk.api.models.TransactionParameters
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

private const val SESSION_SECONDS = 3600L

/** The card reader, once the terminal service has let it in. */
class Terminal internal constructor(val installationId: String?) {
    @Volatile
    internal var disposed = false

    /** Answers [onSessionActivate], off the caller's thread, with a session valid for an hour. */
    fun activateSession(
        merchantId: UUID,
        emvConfiguration: ByteArray,
        onSessionActivate: (TerminalSession?, SessionActivationFailure?) -> Unit,
        onSessionTimeout: () -> Unit,
    ) {
        val failure = StandInControl.activationFailures.poll() ?: when {
            disposed -> SessionActivationFailureCause.DEACTIVATED
            emvConfiguration.isEmpty() -> SessionActivationFailureCause.CONFIGURATION_VALIDATION_HASH_FAILURE
            else -> null
        }
        thread(name = "tsdk-activate-session") {
            if (failure != null) {
                TerminalSdk.log("activateSession failed: $failure")
                onSessionActivate(null, SessionActivationFailure(failure))
            } else {
                TerminalSdk.log("session activated for merchant $merchantId on terminal $installationId")
                onSessionActivate(TerminalSession(this, System.currentTimeMillis() / 1000 + SESSION_SECONDS), null)
            }
        }
    }

    fun dispose() {
        disposed = true
        TerminalSdk.log("terminal $installationId disposed")
    }
}

class TerminalSession internal constructor(private val terminal: Terminal, val validUntil: Long) {
    @Volatile
    private var active = true

    /**
     * Off the caller's thread, sends the UI messages of a card tap, then one result: an approval
     * whose metadata is a token made for this transaction.
     */
    fun startTransaction(
        parameters: TransactionParameters,
        onUiMessage: (UiMessage) -> Unit,
        onCardScanned: (() -> Unit)?,
        onResult: (TransactionResult) -> Unit,
    ) {
        val cancelled = when {
            terminal.disposed -> TransactionCancelReason.TERMINAL_DISPOSED
            !active -> TransactionCancelReason.SESSION_DEACTIVATED
            else -> null
        }
        val messages = StandInControl.uiMessages.poll() ?: listOf(
            UiMessageId.PRESENT_CARD, UiMessageId.CARD_READ_OK_PLEASE_REMOVE, UiMessageId.AUTHORISING_PLEASE_WAIT,
        )
        val result = StandInControl.transactionResults.poll()
        thread(name = "tsdk-transaction") {
            if (cancelled != null) {
                onResult(TransactionCancelled(cancelled))
                return@thread
            }
            messages.forEach { onUiMessage(UiMessage(it)) }
            onCardScanned?.invoke()
            val token = "tap_${parameters.currency.numericCode}_${parameters.amount}_${UUID.randomUUID()}"
            TerminalSdk.log(
                "transaction ${parameters.transactionReferenceNumber} for ${parameters.amount} with ${parameters.metadata.size} bytes of metadata",
                "transaction ${parameters.transactionReferenceNumber}",
            )
            onResult(result ?: TransactionCompleted(TransactionApproved, token.toByteArray()))
        }
    }

    fun deactivate() {
        active = false
    }
}

/**
 * Not part of the terminal SDK: only a test's own call fills these, to set what the next terminal
 * creations, session activations and transactions give instead of success. Each entry is used
 * once, in order.
 */
object StandInControl {
    val creationFailures = ConcurrentLinkedQueue<TerminalCreationFailureCause>()
    val activationFailures = ConcurrentLinkedQueue<SessionActivationFailureCause>()
    val uiMessages = ConcurrentLinkedQueue<List<UiMessageId>>()
    val transactionResults = ConcurrentLinkedQueue<TransactionResult>()
}
