/*
 * Holds the username and password sent as a login request body.
 */
package org.amnezia.awg.api

data class LoginRequest(
    val username: String,
    val password: String
)
