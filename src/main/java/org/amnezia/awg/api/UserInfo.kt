/*
 * Holds one user record parsed by Gson; freeForever and createdAt are nullable because the JSON
 * may omit them.
 */
package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

data class UserInfo(
    val id: Int,
    val username: String,
    val status: String,
    @SerializedName("free_forever") val freeForever: Boolean?,
    @SerializedName("created_at") val createdAt: String?,
)
