package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

/** Информация об инвайте */
data class InviteInfo(
    val id: Int,
    val code: String,

    @SerializedName("created_for_name")
    val createdForName: String?,

    val used: Boolean,

    @SerializedName("expires_at")
    val expiresAt: String?,

    @SerializedName("created_at")
    val createdAt: String?
)
