/*
 * Holds a single token string, the whole content of this response.
 */
package org.amnezia.awg.api

data class RefreshResponse(
    val token: String
)
