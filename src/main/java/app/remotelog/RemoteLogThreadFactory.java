/*
 * Makes daemon threads named PZ-RemoteLog-flush, so a running flush does not keep the JVM alive.
 */
package app.remotelog;

import java.util.concurrent.ThreadFactory;

public final class RemoteLogThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "PZ-RemoteLog-flush");
        thread.setDaemon(true);
        return thread;
    }
}
