/*
 * Fetches the profile once, binds it while still added, and ignores any exception.
 */
package app.serverlist

import org.amnezia.awg.api.ProfileRepository

suspend fun ProfileFragment.profileFetchCoroutine() {
    try {
        val profile = ProfileRepository.get(requireContext())
        if (isAdded) bindSubscription(profile)
    } catch (_: Exception) {}
}
