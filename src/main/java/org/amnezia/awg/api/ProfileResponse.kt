package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

/** Информация о текущем клиенте */
data class ProfileResponse(
    val id: Int,
    val username: String,
    val status: String,

    @SerializedName("free_forever")
    val freeForever: Boolean?,

    @SerializedName("created_at")
    val createdAt: String?,

    @SerializedName("subscription_end")
    val subscriptionEnd: String?
)
