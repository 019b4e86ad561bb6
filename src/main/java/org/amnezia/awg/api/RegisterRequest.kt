/*
 * Carries an invite code, serialized under the key invite_code, plus a username.
 */
package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("invite_code")
    val inviteCode: String,
    val username: String
)
