/*
 * Holds one server record parsed by Gson, mapping snake_case JSON keys through SerializedName;
 * port and fallbackPorts default to null when absent.
 */
package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

data class ServerInfo(
    val id: Int,
    val name: String,
    val country: String,
    @SerializedName("country_code") val countryCode: String,
    val status: String,
    val port: Int? = null,
    @SerializedName("fallback_ports") val fallbackPorts: List<Int>? = null,
)
