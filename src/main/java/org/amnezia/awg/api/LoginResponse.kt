/*
 * Pairs the token from a login response with the user's details.
 */
package org.amnezia.awg.api

data class LoginResponse(
    val token: String,
    val user: UserInfo
)
