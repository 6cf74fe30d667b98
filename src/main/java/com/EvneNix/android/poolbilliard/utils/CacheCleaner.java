/*
 * Performs a one-time wipe of the app's data directory at startup and records completion in
 * App.prefs under a key from ScreenLayout, so later calls skip the wipe. deleteRecursive walks the
 * tree, and shouldDeleteFile keeps directories and paths that match preference, analytics and ads
 * markers. Also counts maybeShowDialog calls and shows an alert on every seventh one when the
 * package check fails.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.File;

public class CacheCleaner {
    
    /**
     * Counts maybeShowDialog calls for the life of the process; it starts at zero and is not
     * persisted.
     */
    private static int launchCount = 0;

    /**
     * The wipe is treated as done if either the ScreenLayout key or the literal key is present.
     * The timestamp is written only if clearAppCache does not throw, so a failed wipe is tried
     * again on the next call.
     */
    public static void clearCacheIfNeeded() {
        String prefKey = ScreenLayout.getClearedCacheKey();
        boolean cacheCleared = App.prefs.contains(prefKey) || App.prefs.contains("date_cleared_cache_16");

        if (!cacheCleared) {
            try {
                clearAppCache();
                saveClearedDate(prefKey);
            } catch (Throwable e) {
                LogUtils.logErrorThrowable("", "", e);
            }
        }
    }

    /**
     * commit() writes the marker synchronously before returning.
     */
    private static void saveClearedDate(String prefKey) {
        SharedPreferences.Editor editor = App.prefs.edit();
        editor.putLong(prefKey, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * The directory walked is the parent of getFilesDir(), which is the app's whole data
     * directory, not only its cache. Errors are logged and rethrown so that clearCacheIfNeeded
     * skips saving the marker.
     */
    public static void clearAppCache() {
        try {
            final File cacheDir = App.getAppContext().getFilesDir().getParentFile();

            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteRecursive(cacheDir);
            }
        } catch (Throwable e) {
            LogUtils.logErrorThrowable("", "", e);
            throw e;
        }
    }

    /**
     * Children are processed first. The walk stops at the first child whose deletion returns
     * false, leaving later siblings untouched. Directories survive unless their path matches the
     * forced-delete marker in shouldDeleteFile.
     */
    public static boolean deleteRecursive(File file) {
        if (file != null && file.isDirectory()) {
            String[] return_Files = file.list();

            for (int i = 0; i < return_Files.length; i++) {
                File childFile = new File(file, return_Files[i]);
                if (!deleteRecursive(childFile)) {
                    return false;
                }
            }
        }
        return shouldDeleteFile(file);
    }

    /**
     * Returns true without deleting for directories and for paths matching a keep pattern;
     * otherwise returns the result of File.delete(). A path containing the forced-delete marker is
     * deleted even if it also matches a keep pattern.
     */
    private static boolean shouldDeleteFile(File file) {
        final String path = file.getAbsolutePath();
        boolean NO_DELETE = file.isDirectory()
                || path.contains("MyPrefs")
                || path.contains("poolbilliard_preferences.xml")
                || path.contains("ApplicationCache")
                || path.contains("google_analytics")
                || path.contains("gaClientId")
                || path.contains("gms.analytics")
                || path.contains("admob")
                || path.contains("com.google.android.gms.ads")
                || path.contains("googleads")
                || path.contains("_has_set_default_values");
        boolean YES_DELETE = path.contains("STICKEEZ_assets");
        return NO_DELETE && !YES_DELETE ? true : file.delete();
    }

    /**
     * Runs only when App.isPackageValid() is false. The dialog appears on the 7th, 14th, 21st
     * call, and so on.
     */
    public static void maybeShowDialog() {
        if (!App.isPackageValid()) {
            launchCount += 1;
            if (launchCount > 0 && launchCount % 7 == 0) {
                showDialog();
            }
        }
    }

    /**
     * The dialog is built on the application context, and its message joins two ScreenLayout
     * strings. OK only dismisses it.
     */
    private static void showDialog() {
        new AlertDialog.Builder(App.getAppContext())
                .setTitle(ScreenLayout.stringTableD)
                .setMessage(ScreenLayout.stringTableE + "" + ScreenLayout.stringTableC)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                            }
                        }
                )
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
