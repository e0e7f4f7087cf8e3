package io.moov.example

import io.moov.sdk.MoovSDK
import io.moov.sdk.models.ClientConfiguration
import io.moov.sdk.models.CreateTapTransferParams
import io.moov.sdk.models.TapAuthorizationParams
import io.moov.sdk.models.TerminalCreationResult
import io.moov.stubs.api.ApiServer
import io.moov.stubs.api.ServerData
import java.util.Currency
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The account and the payment method to credit, from the stand-in API's data. */
private val ACCOUNT = UUID.fromString("ab524217-d73e-40d1-a4b6-ed8325f73d34")
private val PAYMENT_METHOD = UUID.fromString("ce334556-ef8d-4e49-99fb-8ac1c8d8ef87")

/**
 * Starts the stand-in payments API on loopback, then the app under Robolectric, the Android host
 * here, which JUnit starts.
 */
fun main() {
    val server = ApiServer(ServerData.load()).start()
    System.setProperty("example.api", server.baseUrl)
    val result = JUnitCore().run(ExampleApp::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The app's part: set up the SDK, make a terminal, take a tap for a transfer, dispose. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test // How JUnit enters the Robolectric host: this is the app, not a test.
    fun run() = runBlocking {
        val application = RuntimeEnvironment.getApplication()
        MoovSDK.onApplicationCreated(application, { println("log: $it") })
        val created = MoovSDK.createTerminal(
            application,
            ClientConfiguration(System.getProperty("example.api"), "pk_stand_in", "sk_stand_in"),
            ACCOUNT,
        )
        println("terminal: $created")
        val terminal = (created as? TerminalCreationResult.Created)?.terminal ?: return@runBlocking
        val tap = TapAuthorizationParams(
            System.getProperty("example.amount").toULong(),
            Currency.getInstance(System.getProperty("example.currency")),
        )
        println("tap transfer: ${tap.amount} ${tap.currency} (minor units) to payment method $PAYMENT_METHOD")
        terminal.createTapTransfer(CreateTapTransferParams(tap, ACCOUNT, ACCOUNT, PAYMENT_METHOD, description = "example"))
            .collect { println("event: $it") }
        terminal.dispose()
        println("terminal disposed")
    }
}
