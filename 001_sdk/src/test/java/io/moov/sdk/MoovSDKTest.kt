/*
 * Drives MoovSDK under Robolectric from terminal creation through tap authorization and tap
 * transfer, and checks how each failure maps to a result or error type. One ApiServer, built from
 * ServerData, serves the whole class. Its signing key and the sdkApp configuration claims feed
 * signed(), so the JWTs made here verify against that server unless a test swaps the key or the
 * claims. Failures are injected by queuing values on StandInControl's lists before a call, and
 * each queued value is used by one attempt. setUp registers the log sink before every test, and
 * run() limits each test to 30 seconds.
 */
package io.moov.sdk

import android.app.Application
import com.mypinpad.tsdk.api.StandInControl
import com.mypinpad.tsdk.api.callbacks.SessionActivationFailureCause
import com.mypinpad.tsdk.api.callbacks.TerminalCreationFailureCause
import com.mypinpad.tsdk.api.callbacks.TransactionApproved
import com.mypinpad.tsdk.api.callbacks.TransactionCancelReason
import com.mypinpad.tsdk.api.callbacks.TransactionCancelled
import com.mypinpad.tsdk.api.callbacks.TransactionCompleted
import com.mypinpad.tsdk.api.callbacks.TransactionErrorCause
import com.mypinpad.tsdk.api.callbacks.TransactionFailed
import com.mypinpad.tsdk.api.callbacks.TransactionNotAuthorised
import com.mypinpad.tsdk.api.callbacks.TransactionResult
import com.mypinpad.tsdk.api.callbacks.UiMessageId
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import io.moov.sdk.models.AuthorizationResultEvent
import io.moov.sdk.models.ClientConfiguration
import io.moov.sdk.models.CreateTapTransferEvent
import io.moov.sdk.models.CreateTapTransferParams
import io.moov.sdk.models.CreateTransferEvent
import io.moov.sdk.models.TapAuthorizationError
import io.moov.sdk.models.TapAuthorizationParams
import io.moov.sdk.models.TerminalCreationResult
import io.moov.sdk.models.UiMessageEvent
import io.moov.sdk.models.VerificationMethod
import io.moov.stubs.api.ApiServer
import io.moov.stubs.api.FixedResponseServer
import io.moov.stubs.api.ServerData
import java.util.Currency
import java.util.UUID
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric provides the Application that RuntimeEnvironment.getApplication returns, and every
 * MoovSDK call here takes it as its context.
 */
@RunWith(RobolectricTestRunner::class)
class MoovSDKTest {
    /**
     * Members here belong to the class, not to an instance, so every test shares one server.
     */
    companion object {
        val account: UUID = UUID.fromString("ab524217-d73e-40d1-a4b6-ed8325f73d34")
        val paymentMethod: UUID = UUID.fromString("ce334556-ef8d-4e49-99fb-8ac1c8d8ef87")
        val sdkApp: UUID = UUID.fromString("13ba5256-8410-44a5-a954-610d31a1fc44")
        private val data = ServerData.load()
        /**
         * single() throws unless ServerData holds exactly one account. getValue throws
         * NoSuchElementException if that account has no configuration keyed by sdkApp's string
         * form. The map it returns is the default claim set that signed() puts into every JWT.
         */
        private val claims = data.accounts.single().configurations.getValue(sdkApp.toString())
        /**
         * The key keeps its keyID, which signed() writes into the JWT header. It must also hold
         * the private part, because ECDSASigner cannot sign with a public key alone.
         */
        private val signingKey = ECKey.parse(data.signingKey.toString())
        lateinit var server: ApiServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = ApiServer(data).start()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    private val context: Application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list. Writes
     * and reads both lock on the list, so a line logged from another thread cannot race the check
     * in the first test.
     */
    private val logLines = mutableListOf<String>()
    private val tap = TapAuthorizationParams(1250u, Currency.getInstance("USD"))
    /**
     * The UI messages a tap yields, in this order, before its result when nothing is queued on
     * StandInControl.uiMessages.
     */
    private val cardTap = listOf(UiMessageEvent.PresentCard, UiMessageEvent.RemoveCard, UiMessageEvent.Authorizing)

    @Before
    fun setUp() {
        // Runs before every test, so MoovSDK has the application and this test's logger before any
        // terminal is created.
        MoovSDK.onApplicationCreated(context, { synchronized(logLines) { logLines += it } })
    }

    /**
     * Fails the test with TimeoutCancellationException after 30 seconds instead of hanging on a
     * flow that never ends. Tests use it as an expression body, so the block's last expression
     * must be Unit; otherwise the test method would not be void, which JUnit 4 requires.
     */
    private fun <T> run(block: suspend () -> T): T = runBlocking { withTimeout(30_000) { block() } }

    /**
     * The default host is read at call time, so startServer must already have run. The apiFailures
     * test passes the fixed server's URL instead.
     */
    private fun config(host: String = server.baseUrl) = ClientConfiguration(host, "pk_stand_in", "sk_stand_in")

    /**
     * Builds an ES256 JWS whose header names the key by keyID and whose claim set holds each map
     * entry as a string claim, then signs it and returns the compact form. Companion.claims is
     * written out because the parameter with the same name hides the field.
     */
    private fun signed(claims: Map<String, String> = Companion.claims, key: ECKey = signingKey): String =
        SignedJWT(
            JWSHeader.Builder(JWSAlgorithm.ES256).keyID(key.keyID).build(),
            JWTClaimsSet.Builder().apply { claims.forEach { (name, value) -> claim(name, value) } }.build(),
        ).apply { sign(ECDSASigner(key)) }.serialize()

    /**
     * The cast throws ClassCastException for any result other than Created, so this helper suits
     * only paths that are expected to succeed.
     */
    private suspend fun jwtTerminal(jwt: String = signed()) =
        (MoovSDK.createTerminal(context, jwt) as TerminalCreationResult.Created).terminal

    /**
     * Makes the terminal from API credentials and the account, with no app id passed.
     */
    private suspend fun apiTerminal() =
        (MoovSDK.createTerminal(context, config(), account) as TerminalCreationResult.Created).terminal

    /**
     * The third argument is a new random UUID on each call, so no two transfers here share it. A
     * destination other than paymentMethod gets the transfer refused, as the last test checks.
     */
    private fun transfer(destination: UUID = paymentMethod) =
        CreateTapTransferParams(tap, account, UUID.randomUUID(), destination, description = "coffee")

    /**
     * A result of any other type fails with ClassCastException rather than an assertion message.
     */
    private fun assertAuthorized(event: Any) =
        assertTrue((event as AuthorizationResultEvent.TransactionAuthorized).token.startsWith("tap_840_1250_"))

    @Test
    fun applicationCreatedSetsUpTheTerminalSdkAndItsLoggers() = run {
        assertTrue(MoovSDK.isApplicationProcess())
        jwtTerminal()
        // A terminal must log a line of the form "terminal … created on IntegrationEndpoint". The
        // lock matches the one the logger takes.
        assertTrue(synchronized(logLines) { logLines.any { it.startsWith("terminal ") && it.endsWith("created on IntegrationEndpoint") } })
    }

    @Test
    fun createTerminalFromASignedConfiguration() = run {
        val events = jwtTerminal().createTapAuthorization(tap).toList()
        // dropLast(1) leaves exactly the UI messages, which must equal cardTap in order.
        assertEquals(cardTap, events.dropLast(1))
        assertAuthorized(events.last())
    }

    @Test
    fun createTerminalThroughTheApiFindsThisAppsConfiguration() = run {
        assertAuthorized(apiTerminal().createTapAuthorization(tap).toList().last())
    }

    @Test
    fun tapTransferSendsTheAuthorizedTokenToTheApi() = run {
        val events = apiTerminal().createTapTransfer(transfer()).toList()
        // Exactly five events are expected: three UI messages, the authorization at index 3 and
        // the transfer's Success at index 4.
        assertEquals(cardTap, events.take(3))
        assertAuthorized(events[3])
        assertTrue(events[4] is CreateTransferEvent.Success)
        assertEquals(5, events.size)
    }

    @Test
    fun disposedTerminalCannotStartASession() = run {
        val terminal = jwtTerminal()
        terminal.dispose()
        // The flow still completes, with a single NetworkConnectionFailed and no UI messages.
        assertEquals(listOf(TapAuthorizationError.NetworkConnectionFailed), terminal.createTapAuthorization(tap).toList())
    }

    @Test
    fun configurationMustBeSignedByAKnownKeyAndHoldEveryClaim() = run {
        // Same keyID as the server's key but new key material. The key is found, but the signature
        // check fails, and that case has its own message below.
        val otherKey = ECKeyGenerator(Curve.P_256).keyID(signingKey.keyID).generate()
        // No key on the server carries this keyID.
        val unknownKey = ECKeyGenerator(Curve.P_256).keyID("other").generate()
        assertEquals(
            TerminalCreationResult.TerminalConfigurationError("cannot validate terminal configuration signature"),
            MoovSDK.createTerminal(context, signed(key = otherKey)),
        )
        // Besides the unknown key, this covers a claim set missing mid, a pid that is not a UUID,
        // and a string that is not a JWT at all. Each must give a configuration error, whatever
        // its message.
        for (jwt in listOf(signed(key = unknownKey), signed(claims - "mid"), signed(claims + ("pid" to "not-a-uuid")), "not a jwt")) {
            // The JWT is the assertion message, so a failure names the case.
            assertTrue(jwt, MoovSDK.createTerminal(context, jwt) is TerminalCreationResult.TerminalConfigurationError)
        }
    }

    @Test
    fun apiFailuresOnTheApplicationLookupAndTheConfigurationFetch() = run {
        // Answers every request with whatever status and body are set on it at that moment.
        val fixed = FixedResponseServer().start()
        try {
            val host = config(fixed.baseUrl)
            val answers = mapOf(
                401 to "not authorized", 403 to "forbidden", 404 to "not found",
                429 to "too many requests", 500 to "internal server error",
            )
            // Without an app id, the SDK must first look up the terminal application, so the error
            // comes from that request. With sdkApp, the error comes from the configuration fetch.
            // Both must map statuses to the same reasons.
            for (appId in listOf(null, sdkApp)) {
                for ((s, reason) in answers) {
                    fixed.status = s
                    assertEquals(TerminalCreationResult.TerminalConfigurationError(reason), MoovSDK.createTerminal(context, host, account, appId))
                }
                // A 200 carrying a truncated JSON object cannot be decoded, and must still end as
                // a configuration error with some reason.
                fixed.status = 200; fixed.body = "{"
                val garbled = MoovSDK.createTerminal(context, host, account, appId) as TerminalCreationResult.TerminalConfigurationError
                assertTrue(garbled.reason != null)
                fixed.body = ""
            }
            // An empty application list means this app is not among them.
            fixed.status = 200; fixed.body = "[]"
            assertEquals(TerminalCreationResult.TerminalConfigurationError("terminal application not found"), MoovSDK.createTerminal(context, host, account))
            // A configuration signed under keyID "other", a key the SDK cannot find.
            fixed.body = "{\"configuration\":\"${signed(key = ECKeyGenerator(Curve.P_256).keyID("other").generate())}\"}"
            assertEquals(TerminalCreationResult.TerminalConfigurationError("cannot find key other"), MoovSDK.createTerminal(context, host, account, sdkApp))
        } finally {
            // Stops the fixed server even when an assertion above throws.
            fixed.stop()
        }
    }

    @Test
    fun terminalCreationFailuresAndRetries() = run {
        // Queues the causes, creates one terminal, then checks both the result and that every
        // queued cause was used. A leftover cause means too few attempts. An attempt beyond the
        // queue would succeed and return Created instead of the expected result.
        fun expect(expected: TerminalCreationResult, vararg causes: TerminalCreationFailureCause) {
            StandInControl.creationFailures.addAll(causes)
            // A nested runBlocking, because this local function is not suspend while
            // createTerminal is.
            val result = runBlocking { MoovSDK.createTerminal(context, signed()) }
            assertEquals(causes.toList().toString(), expected, result)
            assertTrue(StandInControl.creationFailures.isEmpty())
        }
        // With one cause queued, any retry would succeed. So each single cause below must end
        // creation at once with its own result.
        expect(TerminalCreationResult.DeviceAttestationFailed, TerminalCreationFailureCause.DEVICE_STATE_FAILURE)
        expect(TerminalCreationResult.UnsupportedAndroidVersion, TerminalCreationFailureCause.UNSUPPORTED_ANDROID_OS_VERSION)
        expect(TerminalCreationResult.NfcReaderConnectionFailure, TerminalCreationFailureCause.READER_CONNECTION_FAILURE)
        expect(TerminalCreationResult.NfcReaderPermissionRequired, TerminalCreationFailureCause.READER_PERMISSION_REQUIRED)
        expect(TerminalCreationResult.TerminalConfigurationError("NFC Reader Configuration Error"), TerminalCreationFailureCause.READER_CONFIGURATION_ERROR)
        expect(TerminalCreationResult.UnknownError(), TerminalCreationFailureCause.ISOLATED_PROCESS_EXCEPTION)
        // An SDK error without a cause is tried twice in all; a network error up to four times.
        expect(TerminalCreationResult.UnknownError(), TerminalCreationFailureCause.INTERNAL_ERROR, TerminalCreationFailureCause.TERMINAL_NOT_INITIALISED_YET)
        // Four network failures use up every attempt, so the queue empties and the result is
        // NetworkConnectionFailed.
        expect(TerminalCreationResult.NetworkConnectionFailed, *Array(4) { TerminalCreationFailureCause.NO_INTERNET_ACCESS })
        // The first attempt meets INTERNAL_ERROR and the retry meets NETWORK_CONNECTION_ERROR. The
        // next attempt finds the queue empty and succeeds.
        StandInControl.creationFailures.addAll(listOf(TerminalCreationFailureCause.INTERNAL_ERROR, TerminalCreationFailureCause.NETWORK_CONNECTION_ERROR))
        assertTrue(MoovSDK.createTerminal(context, signed()) is TerminalCreationResult.Created)
    }

    @Test
    fun sessionActivationFailures() = run {
        // One terminal serves every case, so a failed activation must leave it usable for the next
        // session.
        val terminal = jwtTerminal()
        // ISOLATED_PROCESS_EXCEPTION is the one cause here that maps to a result event instead of
        // a TapAuthorizationError.
        val expected = mapOf(
            SessionActivationFailureCause.DEVICE_STATE_FAILURE to TapAuthorizationError.HardwareAttestationFailure(),
            SessionActivationFailureCause.CARD_READER_DISCONNECTED to TapAuthorizationError.NfcReaderFailure,
            SessionActivationFailureCause.LOCATION_DISABLED to TapAuthorizationError.LocationPermissionDenied,
            SessionActivationFailureCause.ISOLATED_PROCESS_EXCEPTION to AuthorizationResultEvent.AuthorizationFailed,
            SessionActivationFailureCause.INTERNAL_ERROR to TapAuthorizationError.UnknownFailure(),
        )
        for ((cause, event) in expected) {
            // One cause per pass. The flow must hold only the mapped event, with no UI messages
            // before it.
            StandInControl.activationFailures.add(cause)
            assertEquals(cause.name, listOf(event), terminal.createTapAuthorization(tap).toList())
        }
        // A network failure is retried, so the next activation goes through.
        StandInControl.activationFailures.add(SessionActivationFailureCause.CONFIGURATION_VALIDATION_HASH_FAILURE)
        assertAuthorized(terminal.createTapAuthorization(tap).toList().last())
    }

    @Test
    fun uiMessagesAndTransactionResultsReachTheCaller() = run {
        val terminal = jwtTerminal()
        // This one queued list takes the place of cardTap's messages for the next session.
        StandInControl.uiMessages.add(listOf(UiMessageId.PLEASE_ENTER_PIN, UiMessageId.SEE_PHONE, UiMessageId.HOLD_STILL, UiMessageId.CLEAR_DISPLAY, UiMessageId.PRESENT_CARD_AGAIN, UiMessageId.TRY_ANOTHER_CARD))
        val events = terminal.createTapAuthorization(tap).toList()
        // PLEASE_ENTER_PIN becomes an UnsupportedVerificationMethod error inside the flow. The
        // flow still goes on with the later messages and ends with one more event.
        assertEquals(
            listOf(
                TapAuthorizationError.UnsupportedVerificationMethod(VerificationMethod.PIN), UiMessageEvent.SeeCardholderPhone,
                UiMessageEvent.HoldCardStill, UiMessageEvent.ClearDisplay, UiMessageEvent.PresentCardAgain, UiMessageEvent.TryAnotherCard,
            ),
            events.dropLast(1),
        )

        // Queues an empty message list and one transaction result, then expects the flow to hold a
        // single event: the mapped result.
        fun last(result: TransactionResult) = runBlocking {
            StandInControl.uiMessages.add(emptyList())
            StandInControl.transactionResults.add(result)
            terminal.createTapAuthorization(tap).toList().single()
        }
        assertEquals(AuthorizationResultEvent.TransactionNotAuthorized, last(TransactionCompleted(TransactionNotAuthorised, null)))
        // An approval whose second value is null is not an authorization.
        assertEquals(TapAuthorizationError.UnknownFailure(), last(TransactionCompleted(TransactionApproved, null)))
        assertEquals(AuthorizationResultEvent.TransactionCancelled, last(TransactionCancelled(TransactionCancelReason.USER_CANCELLED_PIN_PAD)))
        assertEquals(
            TapAuthorizationError.HardwareAttestationFailure("Device time not synchronized"),
            last(TransactionCancelled(TransactionCancelReason.TIME_CHECK_ERROR)),
        )
        assertEquals(TapAuthorizationError.UnknownFailure(), last(TransactionCancelled(TransactionCancelReason.TERMINAL_DISPOSED)))
        // Only the type is checked here.
        assertTrue(last(TransactionCancelled(TransactionCancelReason.CARD_READ_FAILURE)) is TapAuthorizationError.UnknownFailure)
        // Moving the app to the background counts as a cancellation, not a failure.
        assertEquals(AuthorizationResultEvent.TransactionCancelled, last(TransactionFailed(TransactionErrorCause.APP_IN_BACKGROUND)))
        assertEquals(AuthorizationResultEvent.TransactionTimedOut, last(TransactionFailed(TransactionErrorCause.DISCOVERY_TIMEOUT)))
        assertEquals(TapAuthorizationError.NetworkConnectionFailed, last(TransactionFailed(TransactionErrorCause.NO_INTERNET_ACCESS)))
        assertEquals(TapAuthorizationError.NfcReaderFailure, last(TransactionFailed(TransactionErrorCause.NFC_ERROR)))
        assertEquals(
            TapAuthorizationError.HardwareAttestationFailure("Camera usage detected"),
            last(TransactionFailed(TransactionErrorCause.CAMERA_USAGE_DETECTED)),
        )
        // A bad gateway from the processor is a failed authorization, any other internal error unknown.
        val badGateway = RuntimeException("||10069||502 bad gateway")
        assertEquals(AuthorizationResultEvent.AuthorizationFailed, last(TransactionFailed(TransactionErrorCause.INTERNAL_ERROR, badGateway)))
        val other = RuntimeException("boom")
        // The throwable passed to TransactionFailed comes back inside UnknownFailure and is
        // compared by equality.
        assertEquals(TapAuthorizationError.UnknownFailure(other), last(TransactionFailed(TransactionErrorCause.PIN_PAD_LAUNCH_TIMEOUT, other)))
    }

    @Test
    fun invalidTapInputsEndTheFlowBeforeASession() = run {
        val terminal = jwtTerminal()
        for (rrn in listOf("1234567890123", "ref-12")) {
            // Each of these reference numbers is rejected before any session starts, so the flow
            // holds only the InvalidConfiguration error.
            val event = terminal.createTapAuthorization(tap.copy(customerReferenceNumber = rrn)).toList().single()
            assertTrue(rrn, event is TapAuthorizationError.InvalidConfiguration)
        }
        // REF12, together with a customer account id, must pass and reach authorization.
        assertAuthorized(terminal.createTapAuthorization(tap.copy(customerReferenceNumber = "REF12", customerAccountId = UUID.randomUUID())).toList().last())
        // Creation still succeeds with this emv claim, but every tap on the terminal ends at once
        // with InvalidConfiguration.
        val badEmv = jwtTerminal(signed(claims + ("emv" to "not base64!")))
        assertTrue(badEmv.createTapAuthorization(tap).toList().single() is TapAuthorizationError.InvalidConfiguration)
    }

    @Test
    fun tapTransferWithoutAClientWithADeclineAndWithARefusedTransfer() = run {
        // A terminal made from a JWT has no API client, so the transfer flow ends with this single
        // error before any card is tapped.
        assertEquals(
            listOf<CreateTapTransferEvent>(TapAuthorizationError.InvalidConfiguration("No Moov API client configured")),
            jwtTerminal().createTapTransfer(transfer()).toList(),
        )
        val terminal = apiTerminal()
        StandInControl.transactionResults.add(TransactionCompleted(TransactionNotAuthorised, null))
        // After a decline, the flow stops at the not-authorized result and no transfer event
        // follows.
        assertEquals(cardTap + AuthorizationResultEvent.TransactionNotAuthorized, terminal.createTapTransfer(transfer()).toList())
        // The tap is authorized, and the API answers the unknown destination with a 422 naming
        // that field.
        val refused = terminal.createTapTransfer(transfer(destination = UUID.randomUUID())).toList().last()
        assertEquals(setOf("destination"), (refused as CreateTransferEvent.UnprocessableEntity).error.fields.keys)
    }
}
