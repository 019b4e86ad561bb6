package app.serverlist

import app.remotelog.BooleanEmitter

suspend fun appStartCoroutine(manual: Boolean) {
    // manual is passed unchanged into BooleanEmitter. This function adds no logic.
    n2.f_2.l(e2.y_2.Q(), BooleanEmitter(manual))
}
