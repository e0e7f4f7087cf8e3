// Stand-in for the terminal SDK com.mypinpad.tsdk (the phone's card reader and its service), which no
// registry serves: only the members that io.moov.sdk calls.
package com.mypinpad.tsdk.api.models.authorization

/** How a terminal proves to the terminal service who it is. */
interface AuthorizationGrant {
    val scope: String
}

class ClientCredentialsGrant(
    override val scope: String,
    val clientId: String,
    val clientSecret: String,
) : AuthorizationGrant
