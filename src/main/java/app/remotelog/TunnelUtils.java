/*
 * Static helpers for logging task events, formatting durations and reaching the application's
 * coroutine scope.
 */
package app.remotelog;

import java.util.Arrays;
import java.util.logging.Logger;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import org.amnezia.awg.Application;

public abstract class TunnelUtils {
    /**
     * Log output
     */
    public static final void logLine(Logger logger, Task task, TaskQueue queue, String methodName) {
        String queueName = queue.toString();
        // Left-aligns the method name in 22 columns so the task names line up in the FINE log.
        String name = String.format("%-22s", Arrays.copyOf(new Object[]{methodName}, 1));
        logger.fine(queueName + " " + name + ": " + task.getName());
    }

    /**
     * Formats a duration in nanoseconds as a fixed-width string.
     */
    public static final String formatDuration(long l) {
        String duration;
        // Rounds half away from zero to the nearest unit. The cut-offs sit at 999.5 units so
        // rounding never shows 1000 µs or 1000 ms: 999_500 ns becomes 1 ms, and -1_500 ns becomes
        // -2 µs.
        if (l <= -999500000)           duration = ((l - 500000000) / 1000000000) + " s ";
        else if (l <= -999500)         duration = ((l - 500000) / 1000000) + " ms";
        else if (l <= 0)               duration = ((l - 500) / 1000) + " µs";
        else if (l < 999500)           duration = ((l + 500) / 1000) + " µs";
        else if (l < 999500000)        duration = ((l + 500000) / 1000000) + " ms";
        else                           duration = ((l + 500000000) / 1000000000) + " s ";
        // Right-aligned in 6 columns. " s " carries a trailing space to match the width of the
        // two-letter units.
        return String.format("%6s", Arrays.copyOf(new Object[]{duration}, 1));
    }

    public static final CoroutineScope appScopeOf(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        // The receiver is only null-checked, and every call returns the same application scope.
        return Application.get().getAppScope();
    }
}
