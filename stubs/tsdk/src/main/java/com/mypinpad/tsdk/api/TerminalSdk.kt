// Stand-in for the terminal SDK com.mypinpad.tsdk (the phone's card reader and its service), which no
// registry serves: only the members that io.moov.sdk calls.
package com.mypinpad.tsdk.api

import android.app.Application
import android.content.Context
import com.mypinpad.tsdk.api.callbacks.TerminalCreationFailure
import com.mypinpad.tsdk.api.callbacks.TerminalCreationFailureCause
import com.mypinpad.tsdk.api.callbacks.TerminalLogger
import com.mypinpad.tsdk.api.models.Endpoint
import com.mypinpad.tsdk.api.models.PinPadConfiguration
import com.mypinpad.tsdk.api.models.authorization.AuthorizationGrant
import com.mypinpad.tsdk.api.models.authorization.ClientCredentialsGrant
import java.util.UUID
import kotlin.concurrent.thread

object TsdkManualInitializer {
    @Volatile
    internal var initialized = false

    @JvmStatic
    fun applicationCreated(application: Application) {
        TerminalSdk.log("application created: ${application.packageName}")
    }

    /** Must run before [TerminalSdk.createTerminal]. */
    @JvmStatic
    fun init(context: Context) {
        initialized = true
        TerminalSdk.log("initialized for ${context.packageName}")
    }
}

object TerminalSdk {
    class Configuration(val pinPadConfiguration: PinPadConfiguration)

    @Volatile
    private var logger: TerminalLogger? = null

    @Volatile
    private var redactedLogger: TerminalLogger? = null

    /** The stand-in has no isolated service process: it always runs in the application's own. */
    @JvmStatic
    fun isApplicationInitAllowed(): Boolean = true

    @JvmStatic
    fun setLogger(logger: TerminalLogger) {
        this.logger = logger
    }

    @JvmStatic
    fun setRedactedLogger(logger: TerminalLogger) {
        redactedLogger = logger
    }

    /** The full line goes to the logger; the redacted logger gets the line without client details. */
    internal fun log(line: String, redacted: String = line) {
        logger?.log(line)
        redactedLogger?.log(redacted)
    }

    /**
     * Answers through [callback], off the caller's thread, with a terminal that has a new
     * installation ID, or with why none could be made.
     */
    @JvmStatic
    fun createTerminal(
        context: Context,
        config: Configuration,
        endpoint: Endpoint,
        authorizationGrant: AuthorizationGrant,
        callback: (Terminal?, TerminalCreationFailure?) -> Unit,
    ) {
        val failure = StandInControl.creationFailures.poll() ?: when {
            !TsdkManualInitializer.initialized -> TerminalCreationFailureCause.TERMINAL_NOT_INITIALISED_YET
            authorizationGrant !is ClientCredentialsGrant -> TerminalCreationFailureCause.INTERNAL_ERROR
            else -> null
        }
        thread(name = "tsdk-create-terminal") {
            if (failure != null) {
                log("createTerminal failed: $failure")
                callback(null, TerminalCreationFailure(failure))
            } else {
                val terminal = Terminal(UUID.randomUUID().toString())
                val clientId = (authorizationGrant as ClientCredentialsGrant).clientId
                log(
                    "terminal ${terminal.installationId} created on $endpoint for client $clientId, scope ${authorizationGrant.scope}",
                    "terminal ${terminal.installationId} created on $endpoint",
                )
                callback(terminal, null)
            }
        }
    }
}
