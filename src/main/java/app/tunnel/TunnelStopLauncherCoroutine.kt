package app.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs tunnelStop on the IO dispatcher.
internal suspend fun tunnelStopLauncher() = withContext(Dispatchers.IO) { tunnelStop() }
