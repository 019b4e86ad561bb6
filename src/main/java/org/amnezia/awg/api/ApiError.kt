/*
 * Error body with one nullable message field, so callers must handle null.
 */
package org.amnezia.awg.api

data class ApiError(
        val error: String?
)
