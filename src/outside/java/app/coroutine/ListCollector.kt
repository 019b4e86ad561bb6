/*
 * Suspending wrapper that hands the list and value to ItemCollector.collect.
 */
package app.coroutine

import app.util.reflect.ItemCollector

internal suspend fun ListCollector(list: List<Any?>, value: Any?) {
    ItemCollector.collect(list, value)
}
