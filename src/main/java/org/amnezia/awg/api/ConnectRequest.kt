/*
 * Connect request body; Gson writes its three strings under snake_case JSON keys.
 */
package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

data class ConnectRequest(
        @SerializedName("split_mode") val splitMode: String,
        @SerializedName("device_id") val deviceId: String,
        @SerializedName("device_name") val deviceName: String
)
