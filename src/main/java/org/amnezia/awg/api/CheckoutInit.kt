/*
 * Pairs a token with a URL, both required non-null strings.
 */
package org.amnezia.awg.api

data class CheckoutInit(
    val token: String,
    val url: String    
)
