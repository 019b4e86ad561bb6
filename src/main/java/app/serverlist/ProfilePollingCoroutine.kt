/*
 * Every 30 seconds, while the scope is active, refetches the profile with the extra true argument
 * and binds it if still added.
 */
package app.serverlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.amnezia.awg.api.ProfileRepository

suspend fun ProfileFragment.profilePollingCoroutine(scope: CoroutineScope) {
    while (scope.isActive) {
        // Waiting comes first, so the first refresh comes 30 seconds after start.
        delay(30_000)
        try {
            val profile = ProfileRepository.get(requireContext(), true)
            if (isAdded) bindSubscription(profile)
        } catch (_: Exception) {}
    }
}
