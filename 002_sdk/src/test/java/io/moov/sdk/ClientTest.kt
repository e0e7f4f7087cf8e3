/*
 * Tests Client's API wrappers for ping, access tokens, terminal applications, terminal
 * configuration and transfers against one ApiServer, loaded from ServerData and shared by the
 * whole class. client() builds a new Client on each call. Tests vary its secret to provoke
 * unauthorized answers, or its host to aim it at a FixedResponseServer. The last test sets that
 * server's status and body by hand to reach mappings the ApiServer data does not produce, such as
 * undecodable bodies on success statuses ending as Failure.
 */
package io.moov.sdk

import com.nimbusds.jwt.SignedJWT
import io.moov.sdk.models.AccessTokenRequest
import io.moov.sdk.models.AccessTokenResponse
import io.moov.sdk.models.Amount
import io.moov.sdk.models.ClientConfiguration
import io.moov.sdk.models.CommonRequestParams
import io.moov.sdk.models.CreateTransfer
import io.moov.sdk.models.CreateTransferDestination
import io.moov.sdk.models.CreateTransferParams
import io.moov.sdk.models.CreateTransferResponse
import io.moov.sdk.models.CreateTransferSource
import io.moov.sdk.models.GrantType
import io.moov.sdk.models.ListTerminalApplicationsResponse
import io.moov.sdk.models.PingResponse
import io.moov.sdk.models.TerminalConfigurationResponse
import io.moov.stubs.api.ApiServer
import io.moov.stubs.api.FixedResponseServer
import io.moov.stubs.api.ServerData
import java.util.Currency
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class ClientTest {
    companion object {
        val account: UUID = UUID.fromString("ab524217-d73e-40d1-a4b6-ed8325f73d34")
        val paymentMethod: UUID = UUID.fromString("ce334556-ef8d-4e49-99fb-8ac1c8d8ef87")
        /**
         * Must be listed under package io.moov.example and accepted with account when a
         * configuration is fetched, as two tests assert.
         */
        val exampleApp: UUID = UUID.fromString("50168af1-a2d4-43e7-8639-7d7b997bcb95")
        lateinit var server: ApiServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = ApiServer(ServerData.load()).start()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * A wrong secret is how tests get NotAuthorized from ping, the application list and transfers.
     */
    private fun client(secret: String = "sk_stand_in", host: String = server.baseUrl) =
        Client(ClientConfiguration(host, "pk_stand_in", secret))

    /**
     * The defaults form a transfer the server accepts, and each parameter is varied by one test to
     * get one error. A fresh idempotency key on each call keeps separate transfers from clashing.
     */
    private fun transfer(
        amount: Long = 1250,
        accountId: UUID = account,
        idempotencyKey: UUID = UUID.randomUUID(),
        async: Boolean = true,
    ) = CreateTransferParams(
        async, idempotencyKey, accountId,
        CreateTransfer(
            source = CreateTransferSource(paymentToken = "tap-token"),
            destination = CreateTransferDestination(paymentMethodId = paymentMethod),
            amount = Amount(Currency.getInstance("USD"), amount),
            description = "coffee",
        ),
    )

    @Test
    fun ping() = runBlocking {
        assertEquals(PingResponse.Success, client().PingApi().ping())
        assertEquals(PingResponse.NotAuthorized, client(secret = "wrong").PingApi().ping())
    }

    @Test
    fun accessTokenIsIssuedForTheGrantAndAuthorizesRequests() = runBlocking {
        val api = client().AccessTokenApi()
        val resp = api.createAccessToken(
            request = AccessTokenRequest(GrantType.CLIENT_CREDENTIALS, "pk_stand_in", "sk_stand_in", scopes = listOf("transfers.write", "ping")),
        ) as AccessTokenResponse.Success
        assertEquals(listOf("transfers.write", "ping"), resp.token.scopes)
        // expires_in is a lifetime: the stand-in's hour from now.
        assertTrue(resp.token.expires.isAfter(java.time.Instant.now().plusSeconds(3500)))

        val withToken = CommonRequestParams(accessToken = resp.token.accessToken)
        // Succeeds although the client's secret is wrong, so the issued access token alone
        // authorizes the request.
        assertTrue(client(secret = "wrong").TransfersApi().createTransfer(withToken, transfer()) is CreateTransferResponse.Success)
        // A token the server never issued is refused, even with the right secret.
        assertEquals(PingResponse.NotAuthorized, client().PingApi().ping(CommonRequestParams(accessToken = "not-issued")))

        // A refresh grant yields a token with the same scopes as the first one.
        val refreshed = api.createAccessToken(request = AccessTokenRequest(GrantType.REFRESH_TOKEN, refreshToken = resp.token.refreshToken))
        assertEquals(listOf("transfers.write", "ping"), (refreshed as AccessTokenResponse.Success).token.scopes)
        // A refresh token is good once.
        val again = api.createAccessToken(request = AccessTokenRequest(GrantType.REFRESH_TOKEN, refreshToken = resp.token.refreshToken))
        assertTrue(again is AccessTokenResponse.BadRequest)
        // A client-credentials grant with a wrong secret is refused.
        assertEquals(
            AccessTokenResponse.NotAuthorized,
            api.createAccessToken(request = AccessTokenRequest(GrantType.CLIENT_CREDENTIALS, "pk_stand_in", "wrong")),
        )
    }

    @Test
    fun listTerminalApplications() = runBlocking {
        val resp = client().TerminalApplicationApi().listTerminalApplications() as ListTerminalApplicationsResponse.Success
        // single() fails unless exactly one listed app has this package name.
        assertEquals(exampleApp, resp.apps.single { it.packageName == "io.moov.example" }.terminalApplicationId)
        assertEquals(ListTerminalApplicationsResponse.NotAuthorized, client(secret = "wrong").TerminalApplicationApi().listTerminalApplications())
    }

    @Test
    fun terminalConfigurationIsASignedJwtOfTheAccountsClaims() = runBlocking {
        val api = client().TerminalConfigurationApi()
        val resp = api.getTerminalConfiguration(accountId = account, terminalApplicationId = exampleApp)
        // The configuration arrives as a compact JWT string inside the response, so it is parsed
        // here to read its header and claims.
        val jwt = SignedJWT.parse((resp as TerminalConfigurationResponse.Success).configuration.configuration)
        assertEquals("api-stand-in-1", jwt.header.keyID)
        assertEquals(account.toString(), jwt.jwtClaimsSet.getStringClaim("pid"))
        assertEquals("integration", jwt.jwtClaimsSet.getStringClaim("ept"))
        // An unknown account and an unknown app id each give NotFound.
        assertEquals(TerminalConfigurationResponse.NotFound, api.getTerminalConfiguration(accountId = UUID.randomUUID(), terminalApplicationId = exampleApp))
        assertEquals(TerminalConfigurationResponse.NotFound, api.getTerminalConfiguration(accountId = account, terminalApplicationId = UUID.randomUUID()))
    }

    @Test
    fun createTransfer() = runBlocking {
        val api = client().TransfersApi()
        val key = UUID.randomUUID()
        val first = api.createTransfer(createTransferParams = transfer(idempotencyKey = key)) as CreateTransferResponse.Success
        // A second transfer with its own key is a new transfer with its own id.
        val second = api.createTransfer(createTransferParams = transfer()) as CreateTransferResponse.Success
        assertTrue(first.transfer.transferId != second.transfer.transferId)
        // Reusing the first key gives DuplicateTransfer instead of a second transfer.
        assertEquals(CreateTransferResponse.DuplicateTransfer, api.createTransfer(createTransferParams = transfer(idempotencyKey = key)))
    }

    @Test
    fun transferErrorsFromTheServer() = runBlocking {
        val api = client().TransfersApi()
        // A zero amount gives a 422 whose fields name only amount.
        val invalid = api.createTransfer(createTransferParams = transfer(amount = 0)) as CreateTransferResponse.UnprocessableEntity
        assertEquals(setOf("amount"), invalid.error.fields.keys)
        // An unknown account gives NotFound.
        assertEquals(CreateTransferResponse.NotFound, api.createTransfer(createTransferParams = transfer(accountId = UUID.randomUUID())))
        assertEquals(CreateTransferResponse.NotAuthorized, client(secret = "wrong").TransfersApi().createTransfer(createTransferParams = transfer()))
        // Synchronous creation is refused before any request.
        assertTrue(api.createTransfer(createTransferParams = transfer(async = false)) is CreateTransferResponse.Failure)
    }

    @Test
    fun statusesAndBodiesTheStandInNeverSends() = runBlocking {
        val fixed = FixedResponseServer().start()
        try {
            val c = client(host = fixed.baseUrl)
            suspend fun transferWith(s: Int, b: String = ""): CreateTransferResponse {
                fixed.status = s; fixed.body = b
                return c.TransfersApi().createTransfer(createTransferParams = transfer())
            }
            assertEquals(CreateTransferResponse.GatewayTimeout, transferWith(504))
            // Unlike 504, a 502 has no case of its own and ends as InternalServerError.
            assertEquals(CreateTransferResponse.InternalServerError, transferWith(502))
            assertEquals(CreateTransferResponse.RateLimited, transferWith(429))
            // The text of the 400 body is carried in BadRequest.
            assertEquals(CreateTransferResponse.BadRequest("bad"), transferWith(400, "bad"))
            // Bodies that do not decode into the expected shape end as Failure, even on a 2xx or a
            // 422.
            assertTrue(transferWith(200, "{\"nope\":1}") is CreateTransferResponse.Failure)
            assertTrue(transferWith(201, "{}") is CreateTransferResponse.Failure)
            assertTrue(transferWith(422, "[]") is CreateTransferResponse.Failure)

            fixed.status = 200; fixed.body = "{\"unexpected\":true}"
            // The list API expects an array, so decoding this object throws inside the 2xx branch,
            // and that branch returns the exception as Failure.
            assertTrue(c.TerminalApplicationApi().listTerminalApplications() is ListTerminalApplicationsResponse.Failure)
            assertTrue(c.TerminalConfigurationApi().getTerminalConfiguration(accountId = account, terminalApplicationId = exampleApp) is TerminalConfigurationResponse.Failure)
            assertTrue(c.AccessTokenApi().createAccessToken(request = AccessTokenRequest(GrantType.CLIENT_CREDENTIALS)) is AccessTokenResponse.Failure)
            fixed.status = 302; fixed.body = ""
            assertTrue(c.PingApi().ping() is PingResponse.Failure)
            fixed.status = 503
            // 503 falls in the 500..599 range that toListTerminalApplicationsResponse maps to
            // InternalServerError.
            assertEquals(ListTerminalApplicationsResponse.InternalServerError, c.TerminalApplicationApi().listTerminalApplications())
        } finally {
            // Stops the fixed server even when an assertion above throws.
            fixed.stop()
        }
    }
}
