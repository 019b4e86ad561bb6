/*
 * When called, always turns debug logging on through SwitchFlow.
 */
package app.serverlist

import app.remotelog.SwitchFlow

internal suspend fun ProfileFragment.syncDebugLogFlag() {
    SwitchFlow.setDebugLogEnabled(true)
}
