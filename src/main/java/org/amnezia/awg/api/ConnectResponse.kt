/*
 * Connect reply holding a required config string plus an optional client IP, fallback ports,
 * interface name, port and alternate interfaces, all nullable.
 */
package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

data class ConnectResponse(
        val config: String,
        @SerializedName("client_ip") val clientIp: String?,
        @SerializedName("fallback_ports") val fallbackPorts: List<Int>? = null,
        @SerializedName("interface") val interfaceName: String? = null,
        val port: Int? = null,
        val alternates: List<AlternateInterface>? = null
)
