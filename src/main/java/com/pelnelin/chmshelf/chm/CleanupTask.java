/*
 * Runs the folder cleanup off the main thread and, once that finishes, posts the status-check
 * runnable to the handler after a delay of 11 minutes. The cleanup runs under
 * ReaderContentProvider.data's runFullySynchronized, and only when the size check passes and that
 * object exists.
 */
package com.pelnelin.chmshelf.chm;

import android.os.AsyncTask;
import android.os.Handler;

import com.pelnelin.chmshelf.contentprovider.ReaderContentProvider;

import java.io.File;

public final  class CleanupTask extends AsyncTask<File, Void, Void> {
    /**
     * 11 minutes in milliseconds, 660,000.
     */
    public static   final int DELAY_MILLIS = 11*60000;
    private final Handler mHandler;

    private final Runnable mStatusChecker;

    public CleanupTask(Handler handler, Runnable statusChecker) {
        super();
        mHandler = handler;
        mStatusChecker = statusChecker;
    }

    /**
     * AsyncTask calls this on the main thread after doInBackground, and it reschedules the status
     * check whether or not any cleanup ran.
     */
    @Override protected void onPostExecute(Void v) {
        mHandler.postDelayed(mStatusChecker, DELAY_MILLIS);
    }

    CleanUpAction r;
    @Override
    protected Void doInBackground(File... params) {
             // The action must be built before the check below, because its constructor sets the
             // static folder that cleanupNeeded measures.
             if ( r == null )
              r = new CleanUpAction(params[0]);
             if ( CleanUpAction.cleanupNeeded() && ReaderContentProvider.data != null ) {
                 ReaderContentProvider.data.runFullySynchronized(r);
             }
        return null;
    }
}
