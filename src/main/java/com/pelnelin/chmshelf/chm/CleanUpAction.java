/*
 * Shrinks a data folder whose total size, counted recursively, is above a threshold. It does this
 * by deleting aged files inside the folder's first-level subfolders; files lying directly in the
 * folder are never touched. A first pass removes files older than the longest age limit. While the
 * folder stays above a size bound that steps down from the upper value toward the lower one, each
 * further pass applies an age limit that steps down in the same way. Subfolders left empty are
 * removed. The folder lives in a static field that the constructor sets and the static
 * cleanupNeeded reads, so cleanupNeeded reports false until an instance exists.
 */
package com.pelnelin.chmshelf.chm;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public final class CleanUpAction implements Runnable {
    /**
     * Upper size bound of 40,000,000 bytes; cleanup starts only when the folder is strictly larger
     * than this.
     */
    private static final long TRASHOLD1 = 40 * 1000000l;
    /**
     * Lower size bound of 10,000,000 bytes; the loop never reaches it exactly, since t stops at 9.
     */
    private static final long TRASHOLD2 = 10 * 1000000l;
    /**
     * 28 days in milliseconds, 2,419,200,000. The int product 28*24*3600 fits in an int, and the
     * final long factor keeps the total from overflowing.
     */
    private static final long TIME_INTERVAL1 = 28 * 24 * 3600 * 1000l;
    /**
     * 30 minutes in milliseconds, 1,800,000.
     */
    private static final long TIME_INTERVAL2 = 30 * 60 * 1000l;
    private static final int NUM_INTERVALS = 10;

    /**
     * Accepts every path that is not a regular file, in practice subdirectories.
     */
    private static final FileFilter sieveDirs = new FileFilter() {
        @Override public boolean accept(File pathname) {
            return !pathname.isFile();
        }
    };

    private static final FileFilter sieveFiles = new FileFilter() {
        @Override public boolean accept(File pathname) {
            return pathname.isFile();
        }
    };

    /**
     * Linear step from x1 to x2 with integer division, returning the endpoints exactly. For
     * example, t=1 gives a size bound of 40,000,000 + (-30,000,000)/10 = 37,000,000 and an age
     * limit of 2,419,200,000 - 241,740,000 = 2,177,460,000 ms. The last pass, t=9, gives
     * 13,000,000 bytes and 243,540,000 ms.
     */
    private static final long interpolate(long x1, long x2, int param,
            int intervals) {
        if ( param == 0 )
            return x1;
        if ( param == intervals )
            return x2;
        return x1 + ((x2-x1) * param)/intervals;
    }

    /**
     * Shared by all instances and by the static size checks.
     */
    private static File dataFolder;

    /**
     * Overwrites the shared folder for every instance, not only this one.
     */
    public CleanUpAction( File dataFolder ) {
        CleanUpAction.dataFolder = dataFolder;
    }

    @Override public void run() {
        try {
            if ( !cleanupNeeded() )
                return;

            // listFiles returns null when the path is not a readable directory, in which case
            // nothing is done.
            File[] listFiles = dataFolder.listFiles(sieveDirs);
            if ( listFiles == null )
                return;
            for ( File file : listFiles ) {
                // First pass, which removes files older than 28 days.
                deleteFiles(file);
            }
            // progressively lower the size threshold and the file age until the folder is small enough
            for ( int t = 1; t < NUM_INTERVALS
                    && cleanupNeeded(interpolate(TRASHOLD1, TRASHOLD2, t, NUM_INTERVALS)); ++t) {
                // The folder is listed again because the previous pass may have deleted subfolders
                // that it emptied.
                listFiles = dataFolder.listFiles(sieveDirs);
                if (listFiles == null)
                    return;
                for (File file : listFiles) {
                    deleteFiles(file,
                            interpolate(TIME_INTERVAL1, TIME_INTERVAL2, t,
                                    NUM_INTERVALS));
                }
            }
        } catch ( Throwable tl ) {
            // Every failure, errors included, is printed and swallowed so that the runnable
            // returns normally.
            tl.printStackTrace();
        }
    }

    /**
     * Recursive sum of file lengths. An unreadable directory makes listFiles return null, and the
     * resulting exception is absorbed by cleanupNeeded, which then reports false.
     */
    private static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }
    public static boolean cleanupNeeded() {
        return cleanupNeeded(TRASHOLD1);
    }

    /**
     * Returns false when the folder is unset, when it is at or below the bound, or when measuring
     * it throws an Exception.
     */
    private static boolean cleanupNeeded(long trashold) {
        boolean b = false;
        try {
            if ( dataFolder != null ) {
            long size = folderSize(dataFolder);
             if (size > trashold) b = true;
            }
        } catch ( Exception e ) {
        }
     return b;
    }

    private void deleteFiles(File directory) {
        deleteFiles(directory, TIME_INTERVAL1);
    }
    /**
     * Deletes only the regular files directly inside the directory and does not descend into
     * nested folders. The directory itself is removed afterward if nothing is left in it.
     */
    private void deleteFiles(File directory, long timeInterval) {
        try {
        File [] listFiles = directory.listFiles(sieveFiles);
        if ( listFiles == null )
            return;
        long now = System.currentTimeMillis();
        for ( int i = 0; i < listFiles.length; ++i )
        {
            File file = listFiles[i];
            // Math.abs means that files stamped in the future by more than the interval are
            // deleted too.
            if (Math.abs(now - file.lastModified()) > timeInterval) {
                file.delete();
            }
        }
        } catch ( Throwable t ) {t.printStackTrace(); }
        try {
        // This runs only after the deletions above, and it removes the directory only when no
        // entries at all remain, nested folders included.
        if ( directory.listFiles().length == 0 )
            directory.delete();
        } catch ( Throwable t ) {t.printStackTrace();}
    }

    @SuppressWarnings("unused")
    private void deleteFiles_oldAlgo(File directory) {
        Vector<File> flist = new Vector<File>();
        try {
        File [] listFiles = directory.listFiles(sieveFiles);
        if ( listFiles == null )
            return;
        for ( File file : listFiles ) {
            flist.add(file);
        }
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
        Comparator<File> comparator0 = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        };
        Collections.sort(flist, comparator0);
        int len = Math.min(Math.max(flist.size()/2, 1), flist.size());
        for ( int i = 0; i < len; ++i ) {
            try {
                flist.get(i).delete();
            } catch ( Throwable t ) {
                t.printStackTrace();
            }
        }
        Collections.shuffle(flist);
        len = Math.min(Math.max(flist.size()/3, 1), flist.size());
        for ( int i = 0; i < len; ++i ) {
            try {
                flist.get(i).delete();
            } catch ( Throwable t ) {
                t.printStackTrace();
            }
        }
        try {
        File [] listFiles = directory.listFiles(sieveDirs);
        for ( File file : listFiles ) {
            deleteFiles(file);
        }
        } catch ( Throwable t ) { t.printStackTrace();}
        try {
        if ( directory.listFiles().length == 0 )
            directory.delete();
        } catch ( Throwable t ) {t.printStackTrace();}
    }
}
