/*
 * Carries the user's info, a password string and a warning that may be null.
 */
package org.amnezia.awg.api

data class RegisterResponse(
    val user: UserInfo,
    val password: String,
    val warning: String?
)
