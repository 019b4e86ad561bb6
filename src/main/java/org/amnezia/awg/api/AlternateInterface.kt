/*
 * Gson-mapped alternate interface entry: a name under the JSON key "interface", a config string
 * and optional ports.
 */
package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

data class AlternateInterface(
        @SerializedName("interface") val interfaceName: String,
        val config: String,
        @SerializedName("fallback_ports") val fallbackPorts: List<Int>? = null,
        val port: Int? = null
)
