/*
 * Passes the manual flag, wrapped in BooleanEmitter, to RootChecker.edit.
 */
package app.serverlist

import app.remotelog.BooleanEmitter
import app.remotelog.RootChecker

suspend fun appStartCoroutine(manual: Boolean) {
    RootChecker.edit(BooleanEmitter(manual, null))
}
