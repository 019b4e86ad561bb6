package app.remotelog;

import android.app.DownloadManager;
import android.database.Cursor;

public final class QueryDownloadStatus extends w4.g_2 implements c5.p_2 {
    public final DownloadManager $downloadManager;
    public final long $downloadId;

    public QueryDownloadStatus(DownloadManager $downloadManager, long $downloadId, u4.d_2 $super) {
        super(2, $super);
        this.$downloadManager = $downloadManager;
        this.$downloadId = $downloadId;
    }

    @Override
    public final u4.d_2 create(Object value, u4.d_2 completion) {
        return new QueryDownloadStatus(this.$downloadManager, this.$downloadId, completion);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((QueryDownloadStatus) create((m5.a0_2) obj, (u4.d_2) obj2)).invokeSuspend(q4.g_2.a);
    }

    /**
     * Returns the DownloadManager status column for this download id. It returns -1 when there is
     * no cursor, no first row or no status column.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        a.a_2.Z(obj);
        UpdateChecker repository = UpdateChecker.INSTANCE;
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
                    // The cursor is closed before the rethrow, and the outer catch then reports
                    // -1.
                    e2.y_2.g(cursor, th);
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
