/*
 * Invite request carrying a name; accepted_policy is sent as true unless the caller overrides it.
 */
package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

data class CreateInviteRequest(
    val name: String,
    @SerializedName("accepted_policy")
    val acceptedPolicy: Boolean = true
)
