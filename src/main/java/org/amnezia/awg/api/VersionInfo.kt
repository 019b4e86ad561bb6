/*
 * Holds version metadata parsed by Gson, with every field except version nullable.
 */
package org.amnezia.awg.api

import com.google.gson.annotations.SerializedName

data class VersionInfo(
    val version: String,
    val url: String?,
    val sha256: String?,
    @SerializedName("min_supported") val minSupported: String?,
    val changelog: String?,
) {
    /**
     * Returns url unchanged, so it is null whenever url is null.
     */
    val downloadUrl: String? get() = url
}
