/*
 * Calls the suspending block with the given non-null value and returns its result unchanged.
 */
package app.coroutine

import kotlinx.coroutines.CoroutineScope

internal suspend fun <T : Any> CoroutineScope.blockWithValue(
    block: suspend (T) -> Any?,
    value: T
): Any? {
    return block(value)
}
