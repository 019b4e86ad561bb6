/*
 * Suspends on ApiClient.connect with the given context and mode.
 */
package app.remotelog

import android.content.Context
import org.amnezia.awg.api.ApiClient

suspend fun ApiConnector(ctx: Context, mode: Int) = ApiClient.connect(ctx, mode)
