/*
 * Suspend block that asks DownloadManager for one download's status column and returns it boxed as
 * an Integer. It returns -1 when there is no cursor, no row or no status column, or when any error
 * occurs.
 */
package app.remotelog;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.app.DownloadManager;
import android.database.Cursor;

public final class QueryDownloadStatus extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DownloadManager $downloadManager;
    public final long $downloadId;

    public QueryDownloadStatus(DownloadManager $downloadManager, long $downloadId, Continuation $super) {
        // The 2 is the lambda's arity, matching its Function2 type.
        super(2, $super);
        this.$downloadManager = $downloadManager;
        this.$downloadId = $downloadId;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each call gets a fresh instance bound to the same manager and id; the incoming scope
        // value is not kept.
        return new QueryDownloadStatus(this.$downloadManager, this.$downloadId, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument is cast to CoroutineScope, so callers must pass one; the body never
        // suspends and returns its result directly.
        return ((QueryDownloadStatus) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Filtering by a single id yields at most one row; moveToFirst fails for an unknown or
        // removed download.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(this.$downloadId);
        int code = -1;
        try {
            Cursor cursor = this.$downloadManager.query(query);
            if (cursor != null) {
                int status;
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex("status");
                        if (columnIndex >= 0) {
                            status = cursor.getInt(columnIndex);
                        } else {
                            status = -1;
                        }
                    } else {
                        status = -1;
                    }
                } catch (Throwable th) {
                    // On an error the cursor is closed with that error attached, then the error is
                    // rethrown into the outer catch, which maps it to -1.
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
                code = status;
            }
        } catch (Throwable th) {
            // any failure while querying reports status -1
        }
        return new Integer(code);
    }
}
